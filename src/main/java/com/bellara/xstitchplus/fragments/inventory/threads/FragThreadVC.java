/*
 * Shows the signed-in user's thread inventory for one maker and fiber type, and lets them filter
 * it, open one entry for editing, add threads, or go to the cart. Maker and type come in through
 * the fragment arguments, and onCreateView builds the list and starts the first load. Each load
 * goes through getData, which queries Parse in the background. Only the reply to the most recent
 * query is sorted by the digits in each name and pushed into the adapter. The host activity's
 * action-bar buttons are wired in onResume and unwired in onPause, so they only act while this
 * screen is in front.
 */
package com.bellara.xstitchplus.fragments.inventory.threads;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.ThreadListAdapter;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragThreadVC extends Fragment {

    /**
     * Set in onAttach. The cast throws ClassCastException if the host activity is not a
     * MainActivity.
     */
    private MainActivity mMainActivity;
    private String mMaker;
    private String mType;
    /**
     * Raw text of the filter box. It starts as "" so getData can call length() before the user
     * types.
     */
    private String mSearchText;
    private ParseUser mUser;
    private ThreadListAdapter mAdapter;
    private ProgressBar pbar;
    private TextView mEmptyText;
    /**
     * The last query handed to findInBackground. Older callbacks compare their own query against
     * it and discard their results.
     */
    private ParseQuery<ThreadInventoryModel> mQuery;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity)context;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Configure Main Activity Action Bar
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        // Shows the add and cart buttons and points them at this fragment. This runs again on each
        // return from the back stack, because onPause takes it all down.
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mGridButton.setImageResource(R.mipmap.shoppingbasket);
        mMainActivity.mHeadingText.setText(R.string.thread);

        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAddTheadFragment();
            }
        });

        mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAddToCartFragment();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mGridButton.setVisibility(View.GONE);
        // Clearing the listeners stops the shared buttons from calling into this fragment while
        // another screen is showing.
        mMainActivity.mAddButton.setOnClickListener(null);
        mMainActivity.mGridButton.setOnClickListener(null);
    }

    /**
     * The keys written here must match the ones onCreate and the navigation helpers use.
     */
    public static FragThreadVC newInstance(String maker, String type) {
        FragThreadVC fragment = new FragThreadVC();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_MAKER", maker);
        bundle.putString("KEY_MAKER_TYPE", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // Bundle.getString with a default returns that default for a missing or null value. After
        // this block mMaker and mType are never null, so getData's null check always holds.
        if(bundle != null) {
            mMaker = bundle.getString("KEY_MAKER","");
            mType = bundle.getString("KEY_MAKER_TYPE","");
        }
        else {
            mMaker = "";
            mType = "";
        }

        mSearchText = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.frag_thread_vc, container, false);

        // Create progress bar
        pbar = rootview.findViewById(R.id.pbar);

        // Create empty textview
        mEmptyText = rootview.findViewById(R.id.emptyText);

        TextView emptyTextViewHeading = rootview.findViewById(R.id.emptyTextView);
        // Heading text, e.g. a maker "DMC" and type "Cotton" give "DMC | Cotton".
        emptyTextViewHeading.setText(mMaker + " | " + mType);

        final EditText myFilter = rootview.findViewById(R.id.editText1);

        final ImageView ivCancel = rootview.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");
        ivCancel.setVisibility(View.INVISIBLE);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text to "" fires onTextChanged, which hides this icon again and
                // reloads with no filter.
                myFilter.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });

        // Create listview
        ListView listView = rootview.findViewById(R.id.listView1);

        // Create adapter
        ArrayList<ThreadInventoryModel> list = new ArrayList<>();
        // The adapter starts empty. Row taps open the edit screen, and onSearchResult lets the
        // adapter toggle the empty-state text after its own filtering.
        mAdapter = new ThreadListAdapter(list, getActivity(),new ThreadListAdapter.onClick() {
            @Override
            public void onItemClick(ThreadInventoryModel parseObject) {
                changeEditTheadFragment(parseObject);
            }

            @Override
            public void onSearchResult(boolean isEmpty) {
                if(!isEmpty){
                    mEmptyText.setVisibility(View.GONE);
                }else {
                    mEmptyText.setVisibility(View.VISIBLE);
                }
            }
        });
        listView.setAdapter(mAdapter);

        // With no signed-in user no query runs here, so the list stays empty.
        mUser = ParseUser.getCurrentUser();
        if(mUser!=null){
            getData();
        }

        myFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear icon is visible only while the box has text.
                if (myFilter.getText().toString().length() > 0) {
                    ivCancel.setVisibility(View.VISIBLE);
                } else {
                    ivCancel.setVisibility(View.INVISIBLE);
                }
                mSearchText = s.toString();
                // Every change to the filter text sends a new query, and only the latest query's
                // reply is shown.
                getData();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootview;
    }


    private void getData(){
        // Builds one query per call and does not reuse it, so each call can be told apart by
        // identity in the callback.
        ParseQuery<ThreadInventoryModel> query = ParseQuery.getQuery("thread_inventory");
        query.whereEqualTo("owner", mUser);

        if((mMaker != null) && (mType != null)) {
            // Inventory rows are matched through their "thread" pointer against thread rows with
            // this maker and fiber. The inner limit of 5000 caps how many thread rows the match
            // can draw from.
            ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("thread");
            innerQuery.whereEqualTo("maker", mMaker);
            innerQuery.whereEqualTo("fiber", mType );
            innerQuery.setLimit(5000);
            query.whereMatchesQuery("thread", innerQuery);
        }

        // Fetches the pointed-to thread objects in the same reply, so the list does not need
        // another round trip per row.
        query.include("thread");
        query.orderByAscending("name");
        // Tries the network first and falls back to the local cache if that request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setLimit(2000);
        // The filter is lowercased and split on single spaces, e.g. "DMC 310" gives ["dmc",
        // "310"]. That list is the set of accepted values for searchText.
        if(mSearchText.length() > 0)
            query.whereContainedIn("searchText", Arrays.asList(mSearchText.toLowerCase().split(" ")));


        pbar.setVisibility(View.VISIBLE);

        // Assigned before the request starts, so a reply can never arrive before mQuery names its
        // query.
        mQuery = query;
        query.findInBackground(new FindCallback<ThreadInventoryModel>() {
            @Override
            public void done(List<ThreadInventoryModel> objects, ParseException e)
            {
                // A reply to an older query is dropped before it touches the list or the spinner.
                if (query != mQuery) return;
                if (e == null && objects != null ) {

                    // Re-sorts by the number in each name. Collections.sort is stable, so names
                    // with equal numbers keep the server's alphabetical order.
                    Collections.sort(objects, new Comparator<ThreadInventoryModel>() {
                        @Override
                        public int compare(ThreadInventoryModel object1, ThreadInventoryModel object2) {
                            return extractInt(object1.getName()).compareTo(extractInt(object2.getName()));
                        }

                        // Keeps only the digits, e.g. "3865-1" gives 38651 and "Ecru" gives 0, so
                        // it sorts first. BigInteger avoids overflow on long digit runs.
                        BigInteger extractInt(String s) {
                            String num = s.replaceAll("\\D", "");

                            // return 0 if no digits found
                            return num.isEmpty() ? BigInteger.ZERO : new BigInteger(num);
                        }

                    });

                    updateListView(objects);

                } else {
                    // something went wrong
                    System.out.print("Error getting thread makers: " + e.getLocalizedMessage());
                    // Shows the failure to the user through the host activity's dialog.
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }

                // Hidden after both success and failure, so the spinner never stays visible once the
                // latest query's response arrives.
                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Toggles the empty-state text from the size of the new list, then hands the list to the
     * adapter.
     */
    private void updateListView(List<ThreadInventoryModel> objects) {
        if(objects.size() >0){
            mEmptyText.setVisibility(View.GONE);
        }else {
            mEmptyText.setVisibility(View.VISIBLE);
        }

        mAdapter.updateNewList(objects);
        // Refreshes the ListView after the adapter's data is swapped.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the cart screen for the same maker and type. addToBackStack lets Back return here, and
     * onResume then rewires the buttons.
     */
    private void changeAddToCartFragment(){

        // Create bundle
        Bundle args = new Bundle();
        args.putString("KEY_MAKER", mMaker);
        args.putString("KEY_MAKER_TYPE", mType);

        // Create the new fragment and add the bundle arguments
        FragmentManager myFragmentManager = mMainActivity.getSupportFragmentManager();

        FragThreadAddToCart myFragment = new FragThreadAddToCart();
        myFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = myFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, myFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void changeAddTheadFragment(){
        // Copies whatever the adapter holds right now into an array, because putParcelableArray
        // needs an array and not a List.
        List<ThreadInventoryModel> threadList = mAdapter.items;
        ThreadInventoryModel[] threadArray = new ThreadInventoryModel[threadList.size()];
        for (int i = 0; i < threadList.size(); i++) {
            threadArray[i] = threadList.get(i);
        }

        // Create bundle
        Bundle args = new Bundle();
        args.putString("KEY_MAKER", mMaker);
        args.putString("KEY_MAKER_TYPE", mType);
        args.putParcelableArray("KEY_THREADS",threadArray);

        // Create the new fragment and add the bundle arguments
        FragmentManager myFragmentManager = mMainActivity.getSupportFragmentManager();

        FragThreadAdd myFragment = new FragThreadAdd();
        myFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = myFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, myFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Passes the tapped inventory object as a Parcelable to the edit screen. Back returns to this
     * list, which reloads in onCreateView.
     */
    private void changeEditTheadFragment(ThreadInventoryModel thObj) {
        // Create bundle
        Bundle args = new Bundle();
        args.putParcelable("KEY_UPDATE_THREAD", thObj);

        // Create the new fragment and add the bundle arguments
        FragmentManager myFragmentManager = mMainActivity.getSupportFragmentManager();

        FragThreadEdit myFragment = new FragThreadEdit();
        myFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = myFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, myFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
