/*
 * Shows the signed-in user's bead inventory, the "embellishment" records they own, as either a
 * list or a grid, with a search box that re-runs the query on every keystroke. onResume wires the
 * activity's shared grid, list and add buttons to this fragment, and onPause hides and detaches
 * them, so those buttons act only for the resumed fragment. Every reload goes through getData,
 * which fetches the records, sorts them by the digits in itemNumber and passes them to
 * updateListView. That method fills the adapter chosen by mSelectedType. The add button hands the
 * whole inventory to FragBeadMakerList as an array, and tapping an item reloads it by objectId and
 * opens FragUpdateBeads.
 */
package com.bellara.xstitchplus.fragments.inventory.beads;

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
import com.bellara.xstitchplus.adapter.MyEmbellishItemsAdapter;
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragBeads extends Fragment {


    /** Called when this fragment is first attached */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        mMainActivity = (MainActivity) context;
    }

    /** Called when this fragment becomes visible */
    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);
        mMainActivity.mListButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);

        // Handle buttons
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mGridButton.setImageResource(R.mipmap.gridicon);
        mMainActivity.mListButton.setImageResource(R.mipmap.listicon);
        mMainActivity.mHeadingText.setText(R.string.beads);

        // These listeners use mSearchLayout, mGrid, mList and both adapters, which onCreateView
        // sets before onResume runs.
        mMainActivity.mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 means list mode and 1 means grid mode; updateListView reads this when a reply
                // arrives to decide which adapter gets the data.
                mSelectedType = 0;
                mSearchLayout.setVisibility(View.VISIBLE);
                mGrid.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                // This only redraws what the adapter already holds; the fresh records arrive later
                // through getData.
                mAdapter.notifyDataSetChanged();
                // Get data again
                getData();
            }
        });

        mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedType = 1;
                // Grid mode hides the search box but keeps mSearchText, so the grid query is still
                // filtered by the last search typed in list mode.
                mSearchLayout.setVisibility(View.GONE);
                mGrid.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                mCollectionAdapter.notifyDataSetChanged();
                // Get data again
                getData();
            }
        });

        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEmbellishment();
            }
        });

        // mSelectedType lives on the fragment instance, so when the view is rebuilt after
        // returning from another screen, the search layout is matched to the mode chosen earlier.
        if (mSelectedType == 0) {
            mSearchLayout.setVisibility(View.VISIBLE);
        } else {
            mSearchLayout.setVisibility(View.GONE);
        }

    }

    /** Called when this fragment becomes invisible */
    @Override
    public void onPause() {
        super.onPause();
        // Hide the buttons and remove their listeners
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        // The buttons belong to the activity and the next fragment may wire them again, so
        // clearing the listeners keeps a paused fragment from reacting to taps.
        mMainActivity.mGridButton.setOnClickListener(null);
        mMainActivity.mListButton.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    // Properties
    private MainActivity mMainActivity;
    private ProgressBar pbar;
    private ListView mList;
    private TextView mEmptyText;
    private RelativeLayout mSearchLayout;
    private GridView mGrid;
    private MyEmbellishItemsAdapter mAdapter;
    private CommonCollectionAdapter mCollectionAdapter;
    private ParseUser mUser;
    /**
     * 0 is list mode and 1 is grid mode. It is set to 0 in onCreate and changed only by the list
     * and grid buttons.
     */
    private int mSelectedType;
    /**
     * Starts empty in onCreate and is replaced with the box's full text on each change; an empty
     * value means no search filter.
     */
    private String  mSearchText;
    /**
     * Holds the query most recently started by getData; each reply is compared with it to throw
     * away stale results.
     */
    private ParseQuery<ParseObject> mQuery;

    /**
     * Method to initialization of this fragment
     */
    public static FragBeads newInstance(String item, String param2) {
        FragBeads fragment = new FragBeads();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragBeads() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per instance, not on each view rebuild, so the mode and search text
        // survive a trip through the back stack.
        mSelectedType = 0;
        mSearchText = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_chart, container, false);

        pbar = view.findViewById(R.id.pbar);

        // Search layout
        mSearchLayout = view.findViewById(R.id.searchLayout);

        //Set the text when no results found
        mEmptyText = view.findViewById(R.id.emptyText);
        mEmptyText.setText("No embellishments found in your inventory. Use + button to add.");

        // Search box
        final EditText searchbox = view.findViewById(R.id.editText1);
        final ImageView ivCancel = view.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");
        ivCancel.setVisibility(View.INVISIBLE);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text fires onTextChanged, which empties mSearchText and reloads the
                // unfiltered inventory.
                searchbox.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });

        // ListView
        mList = view.findViewById(R.id.list_journal);
        mGrid = view.findViewById(R.id.list_grid);
        mAdapter = new MyEmbellishItemsAdapter(new ArrayList<ParseObject>(),
                mMainActivity,
                new MyEmbellishItemsAdapter.onClick() {
                    @Override
                    public void onItemClick(ParseObject item) {
                        // Launch fragment to view details
                        updateEmbellishment(item);
                    }
                });
        mList.setAdapter(mAdapter);
        mCollectionAdapter = new CommonCollectionAdapter(new ArrayList<ParseObject>(),
                mMainActivity,
                new CommonCollectionAdapter.onClick() {
                    @Override
                    public void onItemClick(ParseObject item) {
                        // Launch fragment to view details
                        updateEmbellishment(item);
                    }
                });
        mGrid.setAdapter(mCollectionAdapter);
        mGrid.setVisibility(View.GONE);
        mUser = ParseUser.getCurrentUser();
        // Only the first load waits for a signed-in user; the search watcher and the mode buttons
        // call getData whether or not mUser is set.
        if (mUser != null) {
            // Load data
            getData();
        }

        // Search
        searchbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show the cancel button
                if (searchbox.getText().toString().length() > 0) {
                    ivCancel.setVisibility(View.VISIBLE);
                } else {
                    ivCancel.setVisibility(View.INVISIBLE);
                }
                // Each keystroke starts its own query, so several can be in flight at once; mQuery
                // decides which reply is shown.
                mSearchText = s.toString();
                getData();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        return view;
    }

    /**
     * Get the embellishment data from the server
     */
    private void getData() {
        // Get the embellishment
        ParseQuery<ParseObject> query =
                ParseQuery.getQuery("embellishment");
        query.whereEqualTo("owner", mUser);
        query.orderByAscending("itemNumber");
        query.addAscendingOrder("name");
        // Records past the 2000th are not fetched.
        query.setLimit(2000);
        // The network is tried first, and the last cached result for this query is used when the
        // network fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        if (mSearchText.length() > 0) {
            // The text is lowercased and split on single spaces, so "Red Seed" becomes the list
            // ["red", "seed"], which is matched against the stored searchText field.
            query.whereContainedIn("searchText", Arrays.asList(mSearchText.toLowerCase().split(" ")));
        }
        pbar.setVisibility(View.VISIBLE);   // show the progress bar
        // Only the latest query's reply is shown; an older one arriving later is dropped, and the
        // newer one hides the progress bar.
        mQuery = query;
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                // query is the local variable this callback captured, so comparing references ties
                // the reply to the getData call that started it.
                if (query != mQuery) return;
                if (e == null) {
                    // sort
                    Collections.sort(list, new Comparator<ParseObject>() {
                        public int compare(ParseObject o1, ParseObject o2) {
                            String item1 = o1.getString("itemNumber");
                            String item2 = o2.getString("itemNumber");
                            BigInteger id1 = extractInt(item1);
                            BigInteger id2 = extractInt(item2);
                            return id1.compareTo(id2);
                        }

                        BigInteger extractInt(String s) {
                            String num = s.replaceAll("\\D", "");
                            // return 0 if no digits found
                            return num.isEmpty() ? BigInteger.ZERO : new BigInteger(num);
                        }
                    });
                    // update the listview with the retrieved data
                    updateListView(list);
                } else {
                    System.out.print("Error gettings embellishment items:  " +
                            e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // hide the progress bar
                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This method is called to update the listview or gridview with the embellishment data.
     * @param items the embellishment items
     */
    private void updateListView(List<ParseObject> items) {
        // The mode at the moment the reply arrives, not when the query was sent, picks the view
        // that gets the data.
        if (mSelectedType == 0) {
            mGrid.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            mAdapter.updateNewList(items);
            mAdapter.notifyDataSetChanged();
        } else {
            mGrid.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            mCollectionAdapter.updateNewList(items);
            mCollectionAdapter.notifyDataSetChanged();
        }

        // Update the empty text
        if (items.size() > 0) {
            mEmptyText.setVisibility(View.GONE);
        } else {
            System.out.print("No embellishments items found.  ");
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Use this method to add a new Embellishment
     */
    private void addEmbellishment() {

        // Get the user's embellishments
        ParseQuery<EmbellishmentModel> query =
                ParseQuery.getQuery("embellishment");
        // Unlike getData, this query uses no search filter, so the maker list always receives the
        // whole inventory.
        query.whereEqualTo("owner", mUser);
        query.orderByAscending("itemNumber");
        query.addAscendingOrder("name");
        query.setLimit(2000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);   // show the progress bar
        query.findInBackground(new FindCallback<EmbellishmentModel>() {
            public void done(List<EmbellishmentModel> list, ParseException e) {
                if (e == null) {

                    // sort
                    Collections.sort(list, new Comparator<ParseObject>() {
                        public int compare(ParseObject o1, ParseObject o2) {
                            String item1 = o1.getString("itemNumber");
                            String item2 = o2.getString("itemNumber");
                            return item1.compareTo(item2);
                        }

                        });

                    // Convert the list to model
                    EmbellishmentModel[] models = new EmbellishmentModel[list.size()];
                    for(int i=0; i<list.size(); i++) {
                        models[i] = list.get(i);
                    }


                    // Change the fragment
                    Bundle args = new Bundle();
                    // FragBeadMakerList reads this key and passes the array on to
                    // FragBeadAddTemplate when a maker other than "Custom" is picked.
                    args.putParcelableArray("KEY_EMBELLISHMEMT", models);
                    FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
                    Fragment fragment = new FragBeadMakerList();
                    fragment.setArguments(args);
                    // The reply may come after the user left the app and the state was saved.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
                } else {
                    System.out.print("Error gettings embellishment items:  " +
                            e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }

                // hide the progress bar
                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This method is called when an embellishment is selected from the list
     * and launches the update fragment
     */
    private void updateEmbellishment(ParseObject item) {
        ParseQuery<EmbellishmentModel> query =
                ParseQuery.getQuery("embellishment");
        // The list holds items typed as ParseObject, while the update screen receives a Parcelable
        // EmbellishmentModel, so the record is fetched again by objectId through the typed query.
        query.whereEqualTo("objectId", item.getObjectId());
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);   // show the progress bar
        // getFirstInBackground reports an error when no record matches, so an item removed on the
        // server leads to the error dialog instead of the update screen.
        query.getFirstInBackground(new GetCallback<EmbellishmentModel>() {
            public void done(EmbellishmentModel item, ParseException e) {
                if (e == null) {
                    Bundle args = new Bundle();
                    args.putParcelable("KEY_UPDATE_EMBELLISHMENT", item);
                    FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
                    Fragment fragment = new FragUpdateBeads();
                    fragment.setArguments(args);
                    // The reply may come after the user left the app and the state was saved.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
                } else {
                    System.out.print("Error gettings journal items:  " +
                            e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // hide the progress bar
                pbar.setVisibility(View.GONE);
            }
        });
    }

}
