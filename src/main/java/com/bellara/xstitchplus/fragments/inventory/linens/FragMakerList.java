/*
 * A picker that loads every linen_maker record, sorted by name, and shows them in a list. The
 * tapped maker goes to a callback set by the caller, and then the picker pops itself off the back
 * stack. The arguments KEY_SELECTED_OBJECTID, KEY_NEW and KEY_NAME give the adapter the current
 * choice and tell onPause how to restore the screen underneath. While shown, the picker hides the
 * activity's add and trash buttons. The search row of the shared layout is hidden, so the list is
 * never filtered.
 */
package com.bellara.xstitchplus.fragments.inventory.linens;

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
import com.bellara.xstitchplus.adapter.AllMakerListAdapter;
import com.bellara.xstitchplus.parseclasses.LinenMakerModel;

import java.util.ArrayList;
import java.util.List;

public class FragMakerList extends Fragment {

    /**
     * Comes from KEY_NAME and is written back to the heading in onPause. It stays null when the
     * fragment has no arguments.
     */
    private String mName;
    /**
     * Comes from KEY_NEW and stays false when there are no arguments, in which case onPause shows
     * the trash button again.
     */
    private boolean isNew;
    private ProgressBar pbar;
    private AllMakerListAdapter mAdapter;
    private MainActivity mMainActivity;
    private TextView mEmptyTextView;
    /**
     * Set only through setFragmentCallBacks, never from the arguments.
     */
    private FragmentCallBacks fragmentCallBacks;

    /**
     * The screen that opens the picker implements this. It is called once for each tapped row,
     * from the list's click handling.
     */
    public interface FragmentCallBacks {
        public void onCallBackForDesigner(LinenMakerModel maker);
    }

    /**
     * The item click hands the chosen maker to it. A recreated instance has none until it is set.
     */
    public void setFragmentCallBacks(FragmentCallBacks fragmentCallBacks) {
        this.fragmentCallBacks = fragmentCallBacks;
    }

    public FragMakerList() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.choose_maker);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        // The add and trash buttons are hidden so they cannot act on the screen underneath while
        // the picker is open.
        mMainActivity.mIvTrash.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume replaced the heading, so the underlying item's name from KEY_NAME is put back
        // here.
        mMainActivity.mHeadingText.setText(mName);
        if (!isNew) {
            mMainActivity.mIvTrash.setVisibility(View.VISIBLE);
        }
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
    }

    public static FragMakerList newInstance(String param1, String param2) {
        FragMakerList fragment = new FragMakerList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_designer_list, container, false);

        pbar = v.findViewById(R.id.pbar);
        RelativeLayout searchLayout = v.findViewById(R.id.searchLayout);
        searchLayout.setVisibility(View.GONE);

        mEmptyTextView = v.findViewById(R.id.emptyTextView);
        mEmptyTextView.setText("No makers found");

        // The id stays empty only without arguments. If a bundle is present but lacks the key,
        // Bundle.getString returns null and that null reaches the adapter.
        String id = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("KEY_SELECTED_OBJECTID");
            isNew = bundle.getBoolean("KEY_NEW");
            mName = bundle.getString("KEY_NAME");
        }

        ListView listView = v.findViewById(R.id.listView1);
        mAdapter = new AllMakerListAdapter(new ArrayList<LinenMakerModel>(), getActivity(), id,
                new AllMakerListAdapter.onClick() {
            @Override
            public void onItemClick(LinenMakerModel model) {
                if (fragmentCallBacks != null) fragmentCallBacks.onCallBackForDesigner(model);
                // The callback runs first, so the caller already holds the chosen maker when it
                // comes back to the front. It is unset on an instance recreated from saved state
                // (after a rotation); the tap then only closes the list.
                mMainActivity.getSupportFragmentManager().popBackStack();
            }
        });
        listView.setAdapter(mAdapter);

        final EditText editText = v.findViewById(R.id.editText1);

        final ImageView ivCancel = v.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");
        ivCancel.setVisibility(View.INVISIBLE);
        ivCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                editText.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });

        // Loading starts once the adapter is attached, because the callback fills mAdapter and
        // does not create it.
        getData();

        return v;
    }

    private void getData() {
        ParseQuery<LinenMakerModel> query = ParseQuery.getQuery("linen_maker");
        query.orderByAscending("name");
        // NETWORK_ELSE_CACHE tries the server first and uses the locally cached result of this
        // query only if the network call fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        pbar.setVisibility(View.VISIBLE);

        query.findInBackground(new FindCallback<LinenMakerModel>() {
            public void done(List<LinenMakerModel> results, ParseException e) {

                if (e == null) {
                    updateListView(results);
                } else {
                    // On error the list and the empty text keep their previous state, the
                    // progress bar is hidden and the error is shown.
                    System.out.print("Error getting project status info: "
                            + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }

                // The progress bar is hidden on both paths, after the list or the error dialog has
                // been handled.
                pbar.setVisibility(View.GONE);
            }
        });
    }

    private void updateListView(List<LinenMakerModel> makers) {

        // The empty text is shown only for a result with no rows. A non-empty result hides text
        // left over from an earlier load.
        if (makers.size() > 0) {
            mEmptyTextView.setVisibility(View.GONE);
        } else {
            mEmptyTextView.setVisibility(View.VISIBLE);
        }

        // The adapter takes the new list first, and the notify call then makes the ListView redraw
        // with it.
        mAdapter.updateNewList(makers);
        mAdapter.notifyDataSetChanged();
    }
}
