/*
 * Shows the distinct thread types offered by one maker and opens the thread list for the type the
 * user taps. getData fetches that maker's "thread_maker" rows and keeps one row per type, ignoring
 * case. It stores the type in each kept row's name and hands the list to the adapter. The
 * adapter's click callback reads that name back, and changeThreadFragment swaps in FragThreadVC
 * with the maker and type.
 */
package com.bellara.xstitchplus.fragments.inventory.threads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.CommonListAdapter;
import com.bellara.xstitchplus.parseclasses.ThreadMakerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragThreadChooseTypeList extends Fragment {

    private MainActivity mMainActivity;
    private ProgressBar pbar;
    private CommonListAdapter mAdapter;
    private String mMaker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException on attach.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets only the back button and heading; the add button is not touched here.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.choose_type);
    }

    @Override
    public void onPause() {
        super.onPause();

        mMainActivity.mLeftButton.setVisibility(View.GONE);
    }

    public FragThreadChooseTypeList() {}

    /**
     * Only the maker is stored; the type parameter is not put in the arguments.
     */
    public static FragThreadChooseTypeList newInstance(String maker, String type) {
        FragThreadChooseTypeList fragment = new FragThreadChooseTypeList();
        Bundle args = new Bundle();
        args.putString("KEY_MAKER", maker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Falls back to an empty maker, so the query then matches name "".
            mMaker = args.getString("KEY_MAKER", "");
        } else {
            mMaker = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_thread_type_list, container, false);

        pbar = view.findViewById(R.id.pbar);

        TextView empty = view.findViewById(R.id.emptyTextView);
        // Shows the maker name alone above the list.
        empty.setText(mMaker);


        ListView lv = view.findViewById(R.id.listView1);
        lv.setAdapter(mAdapter = new CommonListAdapter(new ArrayList<>(), getActivity(), new CommonListAdapter.onClick() {
            @Override
            public void onItemClick(ThreadMakerModel threadMakerModel) {
                // name holds the type here, because getData overwrote it before the list reached
                // the adapter.
                changeThreadFragment(threadMakerModel.getString("name"));
            }
        }));

        getData();
        return view;
    }

    private void getData() {

        ParseQuery<ThreadMakerModel> query = ParseQuery.getQuery("thread_maker");
        query.whereEqualTo("name", mMaker);
        // The server orders rows by type, so when two types differ only in case, the first one in
        // that order is kept. The query reads up to 500 rows, from the network first, then from
        // the cache.
        query.orderByAscending("thread_type");
        query.setLimit(500);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);

        query.findInBackground(new FindCallback<ThreadMakerModel>() {
            @Override
            public void done(List<ThreadMakerModel> objects, ParseException e) {
                if (e == null) {
                    // Access the array of results here

                    List<ThreadMakerModel> fixedThreadList = new ArrayList<>();

                    for (ThreadMakerModel makerModel : objects) {
                        String type = makerModel.getThreadType();
                        // Rows with no type are dropped, so every row in fixedThreadList has a
                        // non-null type for the equalsIgnoreCase call below.
                        if (type != null) {
                            boolean isFound = false;
                            for (ThreadMakerModel threadMakerModel : fixedThreadList) {
                                // A linear scan for a case-insensitive match. For example, types
                                // "Cotton", "cotton" and "Silk" keep two rows, "Cotton" and
                                // "Silk".
                                if (threadMakerModel.getThreadType().equalsIgnoreCase(type)) {
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound) {
                                // Overwrites name on the fetched object with its type, so the sort
                                // below and the click handler read the type through name; nothing
                                // here saves the object.
                                makerModel.put("name", type);
                                fixedThreadList.add(makerModel);
                            }
                        }
                    }

                    Collections.sort(fixedThreadList, new Comparator<ThreadMakerModel>() {
                        public int compare(ThreadMakerModel t1, ThreadMakerModel t2) {
                            // Compares the types, now held in name, with case-sensitive
                            // String.compareTo, so uppercase types order before lowercase ones.
                            return t1.getName().compareTo(t2.getName());
                        }
                    });
                    updateListView(fixedThreadList);
                } else {
                    System.out.print("Error getting thread makers: " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // Runs on both paths, so the progress bar is hidden whether the query succeeded or
                // failed.
                pbar.setVisibility(View.GONE);

            }
        });

    }

    private void updateListView(List<ThreadMakerModel> threadMakerModels) {
        mAdapter.updateNewList(threadMakerModels);
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Builds FragThreadVC by hand with the same two keys the add screens read, e.g. maker "Maker
     * A" and type "Pearl". addToBackStack means Back returns to this type list.
     */
    private void changeThreadFragment(String type) {
        Bundle vcArgs = new Bundle();
        vcArgs.putString("KEY_MAKER", mMaker);
        vcArgs.putString("KEY_MAKER_TYPE", type);
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
        Fragment fragment = new FragThreadVC();
        fragment.setArguments(vcArgs);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

}
