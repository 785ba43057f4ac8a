/*
 * Shows the current Parse user's linen records in either a list or a grid, optionally limited to
 * one maker passed in the arguments and to words typed in a search box. Every change of mode or
 * search text runs getData, which builds a query and applies only the newest reply through
 * updateListView to the adapter of the active mode. The activity's shared header buttons are wired
 * in onResume and released in onPause. Tapping an item reloads it and opens FragUpdateLinen, while
 * the add button opens FragAddLinen with the maker filter carried over.
 */
package com.bellara.xstitchplus.fragments.inventory.linens;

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
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.CommonCollectionAdapter;
import com.bellara.xstitchplus.adapter.MyLinenItemsAdapter;
import com.bellara.xstitchplus.parseclasses.LinenModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragLinen extends Fragment {

    /**
     * The owner used in every query. It is read once, in onCreateView.
     */
    private ParseUser mUser;
    private MainActivity mMainActivity;
    private ListView mList;
    private ProgressBar pbar;
    private GridView mGrid;
    private CommonCollectionAdapter mCollectionAdapter;
    private MyLinenItemsAdapter mAdapter;
    // 0 = list view, 1 = grid view
    private int mSelectedType = 0;
    /**
     * The maker filter from the arguments; null lists all makers.
     */
    private ParseObject mLinenMakerObject;
    /**
     * The latest search text; empty means no search filter. It is kept across mode switches, so
     * the grid shows the same filtered items even though its search bar is hidden.
     */
    private String mSearchText = "";
    /**
     * The newest query started by getData; replies from any other query are ignored.
     */
    private ParseQuery<ParseObject> mQuery;
    private TextView mEmptyText;
    private RelativeLayout mSearchLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);
        mMainActivity.mListButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mGridButton.setImageResource(R.mipmap.gridicon);
        mMainActivity.mListButton.setImageResource(R.mipmap.listicon);
        mMainActivity.mHeadingText.setText(R.string.linen);
        mMainActivity.mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedType = 0;
                mSearchLayout.setVisibility(View.VISIBLE);
                mGrid.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                // Until the new query answers, this redraws whatever the list adapter last held,
                // because updateListView only feeds the adapter of the mode active when a reply
                // arrives.
                mAdapter.notifyDataSetChanged();
                getData();
            }
        });
        mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                addLinen();
            }
        });

        // Restores the search bar to match the mode kept from before the pause.
        if (mSelectedType == 0){
            mSearchLayout.setVisibility(View.VISIBLE);
        } else {
            mSearchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        // Clearing these listeners keeps taps on the shared header buttons from reaching this
        // fragment once another one owns the header.
        mMainActivity.mGridButton.setOnClickListener(null);
        mMainActivity.mListButton.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    public static FragLinen newInstance(String param1, String param2) {
        FragLinen fragment = new FragLinen();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode and search text are reset whenever the fragment is created, so a new instance
        // starts in list mode with no search filter.
        mSelectedType = 0;
        mSearchText = "";
        Bundle args = getArguments();
        if (args != null) {
            mLinenMakerObject = args.getParcelable("KEY_SELECTED_MAKER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_chart, container, false);
        pbar = view.findViewById(R.id.pbar);
        mSearchLayout = view.findViewById(R.id.searchLayout);
        mEmptyText = view.findViewById(R.id.emptyText);
        mEmptyText.setText("No linen found in your inventory. Use + button to add.");
        final EditText searchbox = view.findViewById(R.id.editText1);
        final ImageView ivCancel = view.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");
        ivCancel.setVisibility(View.INVISIBLE);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which reruns getData without a search
                // filter.
                searchbox.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });

        mList = view.findViewById(R.id.list_journal);
        mGrid = view.findViewById(R.id.list_grid);
        // Both adapters start empty, and a tap in either one goes through the same
        // reload-then-edit path.
        mAdapter = new MyLinenItemsAdapter(new ArrayList<ParseObject>(), mMainActivity, new MyLinenItemsAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject parseObject) {
                updateLinen(parseObject);
            }
        });
        mList.setAdapter(mAdapter);

        mCollectionAdapter = new CommonCollectionAdapter(new ArrayList<ParseObject>(), mMainActivity, new CommonCollectionAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject parseObject) {
                updateLinen(parseObject);
            }
        });
        mGrid.setAdapter(mCollectionAdapter);
        mGrid.setVisibility(View.GONE);
        mUser =  ParseUser.getCurrentUser();
        // Without a logged-in user, no query runs at start and both views stay empty.
        if (mUser != null){
            getData();
        }
        // The watcher is added after the first getData, so only later text changes start new
        // queries.
        searchbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchbox.getText().toString().length() > 0) {
                    ivCancel.setVisibility(View.VISIBLE);
                } else
                    ivCancel.setVisibility(View.INVISIBLE);
                mSearchText = s.toString();
                // Every keystroke starts a new query, and only the latest one's result is applied.
                getData();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    private void getData() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("linen");
        query.whereEqualTo("owner", mUser);
        // Including maker brings each record's maker object along with it, so the adapters can
        // read it without another fetch.
        query.include("maker");
        query.orderByAscending("name");
        query.setLimit(2000);
        // NETWORK_ELSE_CACHE falls back to cached results when the network query fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        String text = mSearchText;
        // The lowercased text is split on single spaces, and records match when their searchText
        // is one of the words. For example, Blue Aida becomes blue and aida.
        if (text.length()>0) {
            text = text.toLowerCase();
            List<String> searchList = Arrays.asList(text.split(" "));
            query.whereContainedIn("searchText", searchList);
        }
        if (mLinenMakerObject != null){
            query.whereEqualTo("maker", mLinenMakerObject);
        }
        // Hidden in the callback of the latest query on both success and failure; an older
        // query's reply arriving later is dropped.
        pbar.setVisibility(View.VISIBLE);
        mQuery = query;
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> linenList, ParseException e) {
                if (query != mQuery) return;
                if (e == null) {
                    updateListView(linenList);
                } else {
                    // On failure the views keep their previous contents, and the error is shown.
                    System.out.print("Error gettings journal items:  " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                pbar.setVisibility(View.GONE);
            }
        });
    }

    private void updateListView(List<ParseObject> linenList) {

        // Only the adapter of the active mode gets the new list. The other keeps its older list
        // until a mode switch queries again.
        if (mSelectedType == 0){
            mGrid.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            mAdapter.updateNewList(linenList);
            mAdapter.notifyDataSetChanged();
        } else{
            mGrid.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mCollectionAdapter.updateNewList(linenList);
            mCollectionAdapter.notifyDataSetChanged();
        }

        // The empty message depends only on this reply, so it also appears when a search or maker
        // filter matches nothing.
        if (linenList.size() > 0){
            mEmptyText.setVisibility(View.GONE);
        } else {
            System.out.print("No chart items found.  ");
            mEmptyText.setVisibility(View.VISIBLE);
        }

    }

    private void addLinen() {
        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        // Arguments are set only when there is a maker filter. Without one, the new item starts
        // with no maker, and one must be picked before it can be saved.
        Fragment selectedFragment = new FragAddLinen();
        if (mLinenMakerObject != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_SELECTED_MAKER", mLinenMakerObject);
            selectedFragment.setArguments(bundle);
        }
        // replace swaps this fragment out. Going back recreates its view, and onCreateView then
        // queries again.
        fm.beginTransaction().replace(R.id.content_frame, selectedFragment).addToBackStack(null).commit();
    }

    /**
     * The item is reloaded from the network by objectId, with its maker, before the edit screen
     * opens. On failure, including no match, it shows the error and stays here.
     */
    private void updateLinen(ParseObject parseObject) {
        ParseQuery<LinenModel> query = ParseQuery.getQuery("linen");
        query.whereEqualTo("objectId", parseObject.getObjectId());
        query.include("maker");
        // NETWORK_ONLY skips the cache, so the edit screen gets the stored copy rather than the
        // one the list is showing.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        pbar.setVisibility(View.VISIBLE);
        query.getFirstInBackground(new GetCallback<LinenModel>() {
            @Override
            public void done(LinenModel linen, ParseException e) {
                if (e == null) {
                    Bundle bundle = new Bundle();
                    // The record is passed to FragUpdateLinen under KEY_SELECTED_LINEN, with its
                    // maker already included.
                    bundle.putParcelable("KEY_SELECTED_LINEN", linen);
                    FragmentManager fm = mMainActivity.getSupportFragmentManager();
                    Fragment selectedFragment = new FragUpdateLinen();
                    selectedFragment.setArguments(bundle);
                    // The reply may come after the user left the app and the state was saved.
                    fm.beginTransaction().replace(R.id.content_frame, selectedFragment).addToBackStack(null).commitAllowingStateLoss();
                } else {
                    System.out.print("Error gettings journal items:  " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // The progress bar shown above is hidden here on both outcomes.
                pbar.setVisibility(View.GONE);
            }
        });
    }

}
