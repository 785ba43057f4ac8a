/*
 * Shows the signed-in user's charts from the Parse "chart" class, either as a list with a search
 * box or as a grid, optionally narrowed to one designer passed in the arguments. Each search
 * keystroke, mode switch and the first view creation calls getData, which fires a background
 * query. Its reply goes through updateListView into whichever of the two adapters matches
 * mSelectedType. Tapping a chart opens FragUpdateChart, and the header add button opens
 * FragAddChat. The header buttons are shared with MainActivity, so they are bound in onResume and
 * unbound in onPause.
 */
package com.bellara.xstitchplus.fragments.inventory.charts;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.CommonCollectionAdapter;
import com.bellara.xstitchplus.adapter.MyChartItemsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragChart extends Fragment {

    private ProgressBar pbar;

    private MainActivity mMainActivity;

    private String mSearchText;

    private ParseUser mUser;

    private ListView mList;

    private GridView mGrid;

    private RelativeLayout mSearchLayout;

    private MyChartItemsAdapter mAdapter;

    private CommonCollectionAdapter mCollectionAdapter;
    /**
     * Designer received under KEY_SELECTED_DESIGNER. When set, getData only returns that
     * designer's charts and addChart passes it on; when null, all of the user's charts are listed.
     */
    private ParseObject mDesignerObject;

    private int mSelectedType; // 0 = list, 1 = Grid

    private TextView mEmptyText;

    /**
     * The latest chart query. A reply to an older one, e.g. for shorter search text, is dropped.
     */
    private ParseQuery mQuery;

    public FragChart() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header buttons belong to MainActivity and other screens use them too, so this screen
        // shows them and attaches its own listeners on every resume.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);
        mMainActivity.mListButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.charts);

        mMainActivity.mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is recorded before refetching because updateListView reads
                // mSelectedType when the reply arrives to decide which adapter and view get the
                // rows.
                mSelectedType = 0;
                mSearchLayout.setVisibility(View.VISIBLE);
                mGrid.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                getData();
            }
        });
        mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grid mode hides the search box, but mSearchText is kept, so the refetch is still
                // narrowed by the last typed text.
                mSelectedType = 1;
                mSearchLayout.setVisibility(View.GONE);
                mGrid.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                mCollectionAdapter.notifyDataSetChanged();
                getData();
            }
        });
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChart();
            }
        });
        // mSelectedType survives a pause, so the search box visibility is restored to match the
        // mode that was active before.
        if (mSelectedType == 0){
            mSearchLayout.setVisibility(View.VISIBLE);
        }
        else{
            mSearchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the three buttons bound in onResume are hidden and unbound, so their clicks cannot
        // reach this fragment while another screen is shown.
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);

        mMainActivity.mGridButton.setOnClickListener(null);
        mMainActivity.mListButton.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
    }
    /**
     * Factory method that creates a new instance of this fragment
     * with an empty argument bundle. The parameters are not used.
     *
     * @return A new instance of fragment FragChart.
     */
    public static FragChart newInstance(String param1, String param2) {
        FragChart fragment = new FragChart();
        Bundle arg = new Bundle();

        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting in list mode with an empty search text makes the first getData fetch every
        // chart of the user.
        mSelectedType = 0;
        mSearchText = "";
        Bundle arguments = getArguments();
        if (arguments != null) {

                // FragSearchChartList puts the designer under this key. The bundle from
                // newInstance or FragChartsMain lacks it, so getParcelable gives null and the list
                // stays unfiltered.
                mDesignerObject = arguments.getParcelable("KEY_SELECTED_DESIGNER");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_chart, container, false);

        pbar = v.findViewById(R.id.pbar);
        mSearchLayout = v.findViewById(R.id.searchLayout);

        mEmptyText = v.findViewById(R.id.emptyText);

        EditText searchbox = v.findViewById(R.id.editText1);
        ImageView ivCancel = v.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");

        ivCancel.setVisibility(View.INVISIBLE);

        // Clearing the box fires the text watcher below, which empties mSearchText and reloads the
        // unfiltered list.
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchbox.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });


        mList = v.findViewById(R.id.list_journal);
        mGrid = v.findViewById(R.id.list_grid);
        // Both adapters start empty and are filled only by updateListView. A tap in either view
        // opens the same edit screen for the tapped chart.
        mAdapter = new MyChartItemsAdapter(new ArrayList<>(), mMainActivity, new MyChartItemsAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject chart) {
                updateChart(chart);
            }
        });
        mList.setAdapter(mAdapter);

        mCollectionAdapter = new CommonCollectionAdapter(new ArrayList<>(), mMainActivity, new CommonCollectionAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject chart) {
                updateChart(chart);
            }
        });
        mGrid.setAdapter(mCollectionAdapter);
        mGrid.setVisibility(View.GONE);

        mUser = ParseUser.getCurrentUser();

        // With no logged-in user, no initial query runs. getData later uses a null owner when the
        // user types or switches mode.
        if (mUser != null) {
            getData();
        }

        searchbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change starts a new query. Typing "ro" then "rose" quickly sends two
                // queries, and mQuery makes the late "ro" reply get dropped so it cannot replace
                // the "rose" results.
                if (searchbox.getText().toString().length() > 0) {

                    ivCancel.setVisibility(View.VISIBLE);
                } else {

                    ivCancel.setVisibility(View.INVISIBLE);
                }
                mSearchText = s.toString();
                getData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        return v;
    }


    private void getData(){

        // Queries the user's charts sorted by name, with the designer pointer included.
        // NETWORK_ELSE_CACHE falls back to the cached result of the same query when the network
        // request fails.
        ParseQuery query = ParseQuery.getQuery("chart");
        query.whereEqualTo("owner", mUser);
        query.include("designer");
        query.orderByAscending("name");
        query.setLimit(10000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        if (mSearchText.length() > 0)
        {
            // The text is lowercased and split on single spaces, so "Red Rose" becomes ["red",
            // "rose"] and a chart matches when its searchText fits one of these values. A double
            // space adds an empty word to the list.
            query.whereContainedIn("searchText", Arrays.asList(mSearchText.toLowerCase().split(" ")));
        }

        if (mDesignerObject != null){
            query.whereEqualTo("designer", mDesignerObject );
        }

        pbar.setVisibility(View.VISIBLE);
        // mQuery must be assigned before the request starts, so the callback of any earlier query
        // sees a mismatch and returns.
        mQuery = query;
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> itemlist, ParseException e) {
                // Only the latest query's reply is shown, and its callback hides the progress bar.
                if (query != mQuery) return;
                if (e == null) {
                    updateListView(itemlist);
                }
                else{
                    System.out.print("Error gettings journal items:  " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // The progress bar is hidden after both success and failure. On failure the
                // previous list stays on screen and the error is shown.
                pbar.setVisibility(View.GONE);
            }
        });
    }

    private void updateListView(final List<ParseObject> itemlist){

        // The rows go to the adapter of the current mode only. Switching mode later triggers a new
        // fetch rather than reusing these rows.
        if (mSelectedType == 0)
        {
            mGrid.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            mAdapter.updateNewList(itemlist);
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            mGrid.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mCollectionAdapter.updateNewList(itemlist);
            mCollectionAdapter.notifyDataSetChanged();
        }

        // The empty text depends only on this reply, so a search with zero matches shows it even
        // when the user has charts.
        if (itemlist.size() > 0){
            mEmptyText.setVisibility(View.GONE);
        }
        else{
            System.out.print("No chart items found.  ");
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    private void addChart(){

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        // Only a designer-filtered screen forwards its designer under the same key. From the
        // unfiltered list, FragAddChat gets no arguments.
        Fragment frag = new FragAddChat();
        if (mDesignerObject != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_SELECTED_DESIGNER", mDesignerObject);
            frag.setArguments(bundle);
        }
        fm.beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
    }

    private void updateChart(ParseObject item){

        Bundle bundle = new Bundle();

        // The tapped chart goes under KEY_UPDATE_CHART, and KEY_NEW is set to false for the edit
        // screen.
        bundle.putParcelable("KEY_UPDATE_CHART", item);
        bundle.putBoolean("KEY_NEW", false);

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        Fragment frag = new FragUpdateChart();
        frag.setArguments(bundle);
        fm.beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
    }
}
