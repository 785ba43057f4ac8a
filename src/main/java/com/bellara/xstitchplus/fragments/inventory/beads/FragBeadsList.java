package com.bellara.xstitchplus.fragments.inventory.beads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.AllBeadTypeListAdapter;
import com.bellara.xstitchplus.parseclasses.EmbellishmentTypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all embellishment types so one can be picked. The choice goes back through
 * FragmentCallBacks, and then this fragment pops itself off the back stack.
 */
public class FragBeadsList extends Fragment {


    /** Called when this fragment is first attached */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    /** Called when this fragment becomes visible */
    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText("");
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
    }

    /** Called when this fragment becomes invisible */
    @Override
    public void onPause() {
        super.onPause();
        // The heading set by the previous screen is restored from KEY_NAME, which is null if it
        // was not passed. The grid and list buttons come back only when KEY_NEW was false, while
        // the add button always comes back.
        mMainActivity.mHeadingText.setText(mName);
        if (!isNew) {
            mMainActivity.mGridButton.setVisibility(View.VISIBLE);
            mMainActivity.mListButton.setVisibility(View.VISIBLE);
        }
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
    }

    // Properties
    private String mName;
    private MainActivity mMainActivity;
    /**
     * This must be set through setFragmentCallBacks before a row is tapped. It is not kept in the
     * arguments, so an instance recreated from saved state starts with it unset.
     */
    private FragmentCallBacks fragmentCallBacks;
    private ProgressBar pbar;
    private AllBeadTypeListAdapter mAdapter;
    private boolean isNew;

    public void setFragmentCallBacks(FragmentCallBacks fragmentCallBacks) {
        this.fragmentCallBacks = fragmentCallBacks;
    }

    /**
     * Method to initialization of this fragment
     */
    public static FragBeadsList newInstance(String item, String param2) {
        FragBeadsList fragment = new FragBeadsList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragBeadsList() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_designer_list, container, false);

        pbar = view.findViewById(R.id.pbar);

        // Hide the search layout
        RelativeLayout layout = view.findViewById(R.id.searchLayout);
        layout.setVisibility(View.GONE);

        // Hide the empty text
        TextView emptyText = view.findViewById(R.id.emptyTextView);
        emptyText.setVisibility(View.GONE);

        // Read the argument
        String selectedType = "";
        Bundle bundle = getArguments();
        if(bundle != null) {
            // This is null if the bundle lacks the key. The adapter receives it as the currently
            // selected type.
            selectedType = bundle.getString("KEY_SELECTED_OBJECTID");
            isNew = bundle.getBoolean("KEY_NEW");
            mName = bundle.getString("KEY_NAME");
        }

        // ListView
        ListView listView = view.findViewById(R.id.listView1);
        mAdapter = new AllBeadTypeListAdapter(new ArrayList<EmbellishmentTypeModel>(),
                getActivity(), selectedType,
                new AllBeadTypeListAdapter.onClick() {
                    @Override
                    public void onItemClick(EmbellishmentTypeModel item) {
                        // The caller gets the choice before the back stack is popped. popBackStack
                        // runs asynchronously, after this click returns. On an instance recreated
                        // from saved state fragmentCallBacks is unset; the tap then only closes
                        // the list.
                        if (fragmentCallBacks != null) fragmentCallBacks.onCallBackForDesigner(item);
                        mMainActivity.getSupportFragmentManager().popBackStack();

                    }
                });

        listView.setAdapter(mAdapter);

        // Search box
        final EditText searchbox = view.findViewById(R.id.editText1);
        final ImageView ivCancel = view.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");
        ivCancel.setVisibility(View.INVISIBLE);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchbox.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });

        getData();

        return view;
    }

    /**
     * Get the all bead types
     */
    private void getData() {
        // Load the embellishment types
        ParseQuery<EmbellishmentTypeModel> query =
                ParseQuery.getQuery("embellishment_type");
        query.orderByAscending("name");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);   // show the progress bar
        query.findInBackground(new FindCallback<EmbellishmentTypeModel>() {
            public void done(final List<EmbellishmentTypeModel> list, ParseException e) {
                if (e == null) {
                    // update the listview with the retrieved data
                    updateListView(list);
                } else {
                    System.out.print("Error getting project status info: " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // hide the progress bar
                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This method is called to update the listview with the bead type data.
     * @param list the bead types
     */
    private void updateListView(List<EmbellishmentTypeModel> list) {
        mAdapter.updateNewList(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fragments callback interface
     */
    public interface FragmentCallBacks {
        /**
         * Receives the embellishment type the user picked from this list.
         */
        public void onCallBackForDesigner(EmbellishmentTypeModel item);
    }


}
