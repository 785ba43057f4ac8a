/*
 * Main journal screen: lists the signed-in user's "journal" records, narrowed by one of five
 * status buttons and by typed search words, shown as either a list or a grid. Each change of
 * status button, view mode or search text calls getData. getData builds a new query from the
 * shared fields mUser, mSelectedIndex and mSearchText and records it in mQuery, so that only the
 * newest reply reaches updateListView. updateListView fills whichever adapter mSelectedType
 * selects. Tapping an item opens FragUpdateJournal with that record, and the toolbar's add button
 * opens FragAddJournal. onResume binds the shared toolbar buttons and onPause unbinds them.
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
import com.bellara.xstitchplus.adapter.MyJournalItemsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragJournal extends Fragment implements View.OnClickListener {

    private MainActivity mMainActivity;
    private ParseUser mUser;
    private TextView mAllButton, mWishListButton, mKittedButton, mStartedButton, mFinishedButton, mEmptyText;
    private ListView mList;
    private MyJournalItemsAdapter mAdapter;
    private CommonCollectionAdapter mCollectionAdapter;
    private ProgressBar pbar;
    private GridView mGrid;

    /**
     * Selected status button: 0 All, 1 wish list, 2 kitted, 3 started, 4 finished. It is also the
     * index into segments.
     */
    private int mSelectedIndex;
    /**
     * 0 means list and 1 means grid. Set by the toolbar buttons and read by updateListView and
     * onResume.
     */
    private int mSelectedType;
    private RelativeLayout mSearchLayout;
    /**
     * Raw search box text. getData lowercases it and splits it into words.
     */
    private String mSearchText;
    /**
     * The latest journal query. A reply to an older one, e.g. for shorter search text, is dropped.
     */
    private ParseQuery<ParseObject> mQuery;

    /**
     * project_status objectIds indexed by button. Slot 0 is never read, because index 0 adds no
     * status filter.
     */
    private List<String> segments = new ArrayList<>();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be MainActivity. The toolbar fields used below belong to it.
        mMainActivity = (MainActivity) context;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The listeners are set again on every resume because onPause clears them and other
        // screens use the same buttons.
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);
        mMainActivity.mListButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mGridButton.setImageResource(R.mipmap.gridicon);
        mMainActivity.mListButton.setImageResource(R.mipmap.listicon);
        mMainActivity.mHeadingText.setText(R.string.journal);

        mMainActivity.mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSelectedType is set before getData so that the reply goes to the list adapter.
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
                // Grid mode hides the search bar, but mSearchText keeps its value, so the grid is
                // still narrowed by the last search words.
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
                addJournal();
            }
        });

        // onCreateView never sets the search bar's visibility, so it is chosen here from
        // mSelectedType.
        if (mSelectedType == 0) {
            mSearchLayout.setVisibility(View.VISIBLE);
        } else {
            mSearchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides and unbinds the shared buttons so their clicks cannot reach this fragment while
        // another screen is shown.
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mGridButton.setOnClickListener(null);
        mMainActivity.mListButton.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    public static FragJournal newInstance(String param1, String param2) {
        FragJournal fragment = new FragJournal();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragJournal() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These defaults are set once per fragment instance, not per view. Returning through the
        // back stack rebuilds the view but keeps the last status button and view mode.
        mSelectedType = 0;
        mSelectedIndex = 0;
        mSearchText = "";

        // Clearing first keeps segments at exactly five entries, matching indexes 0 to 4.
        segments.clear();
        segments.add("");// This is for 0 index which belongs to All
        segments.add("QobsVaUlf9");
        segments.add("5vVFWmX3vm");
        segments.add("asxNhFtMQS");
        segments.add("9LwBV6zrNe");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_journal, container, false);

        pbar = view.findViewById(R.id.pbar);
        mSearchLayout = view.findViewById(R.id.searchLayout);
        mAllButton = view.findViewById(R.id.btn_all);
        mWishListButton = view.findViewById(R.id.btn_wishlist);
        mKittedButton = view.findViewById(R.id.btn_kitted);
        mStartedButton = view.findViewById(R.id.btn_started);
        mFinishedButton = view.findViewById(R.id.btn_finished);
        mEmptyText = view.findViewById(R.id.emptyText);


        // All five buttons share onClick below, which switches on the view id.
        mAllButton.setOnClickListener(this);
        mWishListButton.setOnClickListener(this);
        mKittedButton.setOnClickListener(this);
        mStartedButton.setOnClickListener(this);
        mFinishedButton.setOnClickListener(this);

        //Search bar
        final EditText searchbox = view.findViewById(R.id.editText1);
        // The cancel icon stays hidden until the box has text. Clearing the box fires
        // onTextChanged, which reloads with no search words.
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


        mList = view.findViewById(R.id.list_journal);
        mGrid = view.findViewById(R.id.list_grid);

        // Both adapters start empty, and each reply fills only the adapter for the current mode. A
        // tap in either opens the same edit screen.
        mAdapter = new MyJournalItemsAdapter(new ArrayList<ParseObject>(), mMainActivity, new MyJournalItemsAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject object) {
                updateJournal(object);
            }
        });
        mList.setAdapter(mAdapter);

        mCollectionAdapter = new CommonCollectionAdapter(new ArrayList<ParseObject>(), mMainActivity, new CommonCollectionAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject object) {
                updateJournal(object);
            }
        });
        mGrid.setAdapter(mCollectionAdapter);
        // Hidden at first. updateListView later sets both visibilities from mSelectedType, so
        // returning in grid mode shows the grid once data arrives.
        mGrid.setVisibility(View.GONE);

        // With no signed-in user, no button is clicked here and no initial load happens.
        mUser = ParseUser.getCurrentUser();
        if (mUser != null) {
            // performClick replays the remembered button, which highlights it and runs getData.
            // For example, returning with mSelectedIndex 3 selects Started again.
            if (mSelectedIndex == 0) {
                mAllButton.performClick();
            } else if (mSelectedIndex == 1) {
                mWishListButton.performClick();
            } else if (mSelectedIndex == 2) {
                mKittedButton.performClick();
            } else if (mSelectedIndex == 3) {
                mStartedButton.performClick();
            } else if (mSelectedIndex == 4) {
                mFinishedButton.performClick();
            }
        }

        // The watcher is attached after the initial load, so that load does not trigger it. Every
        // keystroke then starts a new query, and replies overtaken by a newer keystroke are
        // dropped through mQuery.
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
                mSearchText = s.toString();
                getData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        return view;
    }


    @Override
    public void onClick(View view) {

        // Each case records its index, gives only its own button the selected background, and
        // reloads.
        switch (view.getId()) {
            case R.id.btn_all:
                mSelectedIndex = 0;
                mAllButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                mWishListButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mKittedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mStartedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mFinishedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                getData();
                break;
            case R.id.btn_wishlist:
                mSelectedIndex = 1;
                mAllButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mWishListButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                mKittedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mStartedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mFinishedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                getData();
                break;
            case R.id.btn_kitted:
                mSelectedIndex = 2;
                mAllButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mWishListButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mKittedButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                mStartedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mFinishedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                getData();
                break;
            case R.id.btn_started:
                mSelectedIndex = 3;
                mAllButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mWishListButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mKittedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mStartedButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                mFinishedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                getData();
                break;
            case R.id.btn_finished:
                mSelectedIndex = 4;
                mAllButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mWishListButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mKittedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mStartedButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mFinishedButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                getData();
                break;
        }

    }


    private void getData() {

        // Filtered by owner, with the designer, status and owner pointers fetched inline so the
        // adapters can read them without extra queries. At most 3000 rows, sorted by name.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("journal");
        query.whereEqualTo("owner", mUser);
        query.include("designer");
        query.include("status");
        query.include("owner");
        query.orderByAscending("name");
        query.setLimit(3000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        // For indexes 1 to 4, a pointer-only project_status object carrying the stored objectId is
        // enough for whereEqualTo. For example, mSelectedIndex 2 matches journals whose status
        // points at segments.get(2).
        if (mSelectedIndex != 0) {
            ParseObject object = new ParseObject("project_status");
            object.setObjectId(segments.get(mSelectedIndex));
            query.whereEqualTo("status", object);
        }

        if (mSearchText.length() > 0) {
            // The text is lowercased and split on single spaces, so "Red Rose" gives ["red",
            // "rose"]. whereContainedIn then keeps records whose searchText is, or for an array
            // field contains, one of those words. Two spaces in a row add an empty string to the
            // list.
            query.whereContainedIn("searchText", Arrays.asList(mSearchText.toLowerCase().split(" ")));
        }
        pbar.setVisibility(View.VISIBLE);
        // Recorded before the request is sent, so the callback's identity check sees this query as
        // the latest.
        mQuery = query;
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Only the latest query's reply is shown, and its callback hides the progress bar.
                if (query != mQuery) return;
                if (e == null) {
                    // On failure the current rows stay and the error is shown. The progress bar is
                    // hidden either way.
                    updateListView(objects);
                } else {
                    String errorDescription = e.getLocalizedMessage();
                    System.out.print("Error gettings journal items:  " + errorDescription);
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                pbar.setVisibility(View.GONE);
            }
        });

    }


    private void updateListView(List<ParseObject> list) {

        // Only the adapter for the current mode receives the rows. Switching modes calls getData
        // again, so the other adapter is refilled then.
        if (mSelectedType == 0) {
            mGrid.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            mAdapter.updateNewList(list);
            mAdapter.notifyDataSetChanged();
        } else {
            mGrid.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mCollectionAdapter.updateNewList(list);
            mCollectionAdapter.notifyDataSetChanged();
        }

        // The empty text follows the size of the newest reply, whichever mode is shown.
        if (list.size() > 0) {
            mEmptyText.setVisibility(View.GONE);
        } else {
            System.out.print("No journal items found.  ");
            mEmptyText.setVisibility(View.VISIBLE);
        }

    }

    private void addJournal() {
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
        Fragment newFragment = new FragAddJournal();
        // Because of replace plus addToBackStack, back returns here. This fragment's view is
        // destroyed, but the instance and its fields remain.
        fragmentManager.beginTransaction().replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
    }

    private void updateJournal(ParseObject object) {
        Bundle bundle = new Bundle();
        // The record is passed as a Parcelable under KEY_UPDATE_JOURNAL, and KEY_NEW false marks
        // it as an existing record.
        bundle.putParcelable("KEY_UPDATE_JOURNAL", object);
        bundle.putBoolean("KEY_NEW", false);
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
        Fragment newFragment = new FragUpdateJournal();
        newFragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
    }

}
