/*
 * Lists the selectable "project_status" records in display_order, leaving out the one whose status
 * is "All". It hands the tapped record to a registered FragmentCallBacks and then pops itself off
 * the back stack. The arguments give an objectId for the adapter and a KEY_NEW flag. onResume puts
 * the shared toolbar into picker state, and onPause sets it back to the journal heading, showing
 * grid and list again only when KEY_NEW is false. The list is loaded each time the view is
 * created, and there is no search.
 */
package com.bellara.xstitchplus.fragments.journal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.ProjectStatusAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragProjectStatus extends Fragment {

    private MainActivity mMainActivity;
    private ProjectStatusAdapter mAdapter;
    private ProgressBar pbar;
    private ParseObject mSelectedProjectStatus;

    /**
     * Read from KEY_NEW. When true, onPause keeps the grid and list buttons hidden.
     */
    private boolean isNew;
    /**
     * Set by the caller before this screen is shown. It may be null, and then a tap only closes
     * the list.
     */
    private FragmentCallBacks fragmentCallBacks;

    public void setFragmentCallBacks(FragmentCallBacks fragmentCallBacks) {
        this.fragmentCallBacks = fragmentCallBacks;
    }

    public interface FragmentCallBacks {
        void onCallBack(ParseObject object);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be MainActivity, or this cast throws ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picker state: the back button is shown, the heading is replaced, and grid, list and add
        // are hidden. onPause reverses this.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.project_status);
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The heading always returns to the journal title, whatever screen opened this picker.
        mMainActivity.mHeadingText.setText(R.string.journal);
        // Grid and list come back only when KEY_NEW is false or absent. Add is shown in both
        // cases.
        if(isNew == false) {
            mMainActivity.mGridButton.setVisibility(View.VISIBLE);
            mMainActivity.mListButton.setVisibility(View.VISIBLE);
        }
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
    }


    public static FragProjectStatus newInstance(String param1, String param2) {
        FragProjectStatus fragment = new FragProjectStatus();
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
        View view = inflater.inflate(R.layout.frag_project_status, container, false);
        pbar = view.findViewById(R.id.pbar);

        // Stays "" only when there are no arguments. A bundle without KEY_SELECTED_OBJECTID makes
        // this null.
        String objectId = "";

        Bundle bundle = getArguments();
        if (bundle != null) {
            objectId = bundle.getString("KEY_SELECTED_OBJECTID");
            isNew = bundle.getBoolean("KEY_NEW");
        }

        ListView listView = view.findViewById(R.id.listView1);
        // The adapter starts empty and is filled once the query returns.
        mAdapter = new ProjectStatusAdapter(new ArrayList<ParseObject>(), getActivity(), objectId, new ProjectStatusAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject object) {
                // The result is delivered before the pop. fragmentCallBacks is not kept when this
                // screen is recreated (after a rotation); the tap then only closes the list.
                if (fragmentCallBacks != null) fragmentCallBacks.onCallBack(object);
                mMainActivity.getSupportFragmentManager().popBackStack();
            }
        });
        listView.setAdapter(mAdapter);

        getData();
        return view;
    }


    private void getData() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("project_status");
        // Leaves out the "All" entry so that only the other statuses can be picked. At most 1000
        // rows, ordered by display_order.
        query.whereNotEqualTo("status", "All");
        query.orderByAscending("display_order");
        query.setLimit(1000);

        // Asks the server first and falls back to the cached result of this query if the network
        // call fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // On failure the list keeps its previous rows and the error is shown. The
                    // progress bar is hidden either way.
                    updateListView(objects);
                } else {
                    String errorDescription = e.getLocalizedMessage();
                    System.out.print("Error getting project status info: " + errorDescription);
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                pbar.setVisibility(View.GONE);
            }
        });

    }

    private void updateListView(List<ParseObject> list) {

        // Replaces the adapter's rows with the reply and redraws the list.
        mAdapter.updateNewList(list);
        mAdapter.notifyDataSetChanged();
    }
}
