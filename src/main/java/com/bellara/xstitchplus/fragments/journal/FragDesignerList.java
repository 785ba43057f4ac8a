/*
 * Shows a searchable list of "designer" records, loaded from the server when the view is created
 * and sorted by name, and hands the tapped record to whoever registered a FragmentCallBacks before
 * popping itself off the back stack. The arguments bundle supplies an objectId for the adapter, a
 * KEY_NEW flag and a KEY_NAME heading. onResume puts the host activity's shared toolbar into a
 * picker state, and onPause rebuilds the caller's toolbar from those two values. Typing in the
 * search box filters the loaded rows through the adapter's own filter, and the adapter reports
 * back through onSearchResult whether anything matched.
 */
package com.bellara.xstitchplus.fragments.journal;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.AllDesignerListAdapter;
import com.bellara.xstitchplus.parseclasses.DesignerModel;

import java.util.ArrayList;
import java.util.List;

public class FragDesignerList extends Fragment {

    private MainActivity mMainActivity;
    private ProgressBar pbar;
    private TextView mEmptyTextView;
    private AllDesignerListAdapter mAdapter;
    /**
     * Read from KEY_NEW. When true, onPause leaves the grid and list buttons hidden.
     */
    private boolean isNew;
    /**
     * Heading restored in onPause. It is also compared with "chart" to decide whether the trash
     * icon comes back.
     */
    private String mName;
    /**
     * Set by the caller before this screen is shown. It may be null, and then a tap only pops the
     * screen.
     */
    private FragmentCallBacks fragmentCallBacks;

    public void setFragmentCallBacks(FragmentCallBacks fragmentCallBacks) {
        this.fragmentCallBacks = fragmentCallBacks;
    }

    public interface FragmentCallBacks {
        void onCallBackForDesigner(ParseObject object);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or this cast throws ClassCastException. Every lifecycle
        // method below reaches the toolbar through mMainActivity.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picker state: the back button is shown, the heading is replaced, and grid, list, add and
        // trash are hidden. onPause reverses this.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.select_designer);
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mIvTrash.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mName is null when the arguments carried no KEY_NAME.
        mMainActivity.mHeadingText.setText(mName);
        // Grid and list come back only for an existing-item caller, meaning KEY_NEW is false or
        // absent. Add is shown in both cases.
        if (isNew == false) {
            mMainActivity.mGridButton.setVisibility(View.VISIBLE);
            mMainActivity.mListButton.setVisibility(View.VISIBLE);

            // Calling equalsIgnoreCase on the literal avoids a NullPointerException when mName is
            // null. For example, both "Chart" and "CHART" bring the trash icon back.
            if ("chart".equalsIgnoreCase(mName)) {
                mMainActivity.mIvTrash.setVisibility(View.VISIBLE);
            }
        }
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
    }


    /**
     * Gives the fragment an empty arguments bundle, so onCreateView finds a non-null bundle whose
     * KEY_* lookups return null or false.
     */
    public static FragDesignerList newInstance(String param1, String param2) {
        FragDesignerList fragment = new FragDesignerList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_designer_list, container, false);
        pbar = view.findViewById(R.id.pbar);
        mEmptyTextView = view.findViewById(R.id.emptyTextView);
        // Stays "" only when there are no arguments at all. A bundle without KEY_SELECTED_OBJECTID
        // makes this null instead.
        String objectId = "";

        Bundle bundle = getArguments();
        if (bundle != null) {
            objectId = bundle.getString("KEY_SELECTED_OBJECTID");
            isNew = bundle.getBoolean("KEY_NEW");
            mName = bundle.getString("KEY_NAME");
        }

        ListView listView = view.findViewById(R.id.listView1);
        // The adapter starts empty and is filled by updateListView when the query returns.
        mAdapter = new AllDesignerListAdapter(new ArrayList<DesignerModel>(), getActivity(), objectId, new AllDesignerListAdapter.onClick() {
            @Override
            public void onItemClick(DesignerModel object) {
                // The choice is delivered before the pop, so the caller already has it when it
                // resumes. fragmentCallBacks is not kept when this screen is recreated (after a
                // rotation); the tap then only closes the list.
                if (fragmentCallBacks != null) fragmentCallBacks.onCallBackForDesigner(object);
                mMainActivity.getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onSearchResult(boolean isEmpty) {
                // Shares mEmptyTextView with updateListView, so after a search the filter result
                // decides whether the empty text shows.
                if (isEmpty) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyTextView.setVisibility(View.GONE);
                }
            }
        });
        listView.setAdapter(mAdapter);

        //Search bar
        final EditText searchbox = view.findViewById(R.id.editText1);
        final ImageView ivCancel = view.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");
        // The cancel icon stays hidden until the box has text.
        ivCancel.setVisibility(View.INVISIBLE);

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides the icon again and runs the
                // filter with an empty string.
                searchbox.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });

        searchbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = searchbox.getText().toString();
                if (text.length() > 0)
                    ivCancel.setVisibility(View.VISIBLE);
                else ivCancel.setVisibility(View.INVISIBLE);

                // Filters only the rows already loaded. No new server query is made.
                mAdapter.getFilter().filter(s);
                mAdapter.notifyDataSetChanged();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs after mAdapter is assigned, because the reply writes into it.
        getData();
        return view;
    }


    private void getData() {
        // Up to 2000 designers sorted by name. NETWORK_ELSE_CACHE asks the server first and falls
        // back to the cached result of this query if the network call fails.
        ParseQuery<DesignerModel> query = ParseQuery.getQuery("designer");

        query.orderByAscending("name");
        query.setLimit(2000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);
        query.findInBackground(new FindCallback<DesignerModel>() {
            @Override
            public void done(List<DesignerModel> objects, ParseException e) {
                if (e == null) {
                    updateListView(objects);
                } else {
                    String errorDescription = e.getLocalizedMessage();
                    System.out.print("Error getting project status info: " + errorDescription);
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // Hidden on both success and failure.
                pbar.setVisibility(View.GONE);
            }
        });

    }

    private void updateListView(List<DesignerModel> list) {
        // An empty result shows the empty text. Later searches toggle the same view through
        // onSearchResult.
        if (list.size() > 0) {
            mEmptyTextView.setVisibility(View.GONE);
        } else {
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        mAdapter.updateNewList(list);
        mAdapter.notifyDataSetChanged();
    }
}
