/*
 * Lists the threads of one maker and fiber type and saves the ones the user picks as new inventory
 * entries. The maker and type come in through the arguments, onCreateView builds an empty adapter,
 * and getData fills it in the background from the "thread" class. The activity's save button is
 * wired up in onResume and cleared in onPause. A tap runs performSaveAction, which builds one
 * entry per selected thread and saves them all. After that, updateUserCounts recomputes the user's
 * threadCount total. The header views belong to the activity and are shared by other screens, so
 * each lifecycle hook sets or resets them.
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

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.ThreadAddAdapter;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryModel;
import com.bellara.xstitchplus.parseclasses.ThreadModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class FragThreadAdd extends Fragment {

    /**
     * Set in onAttach; every handler here reaches the shared header views and the dialogs through
     * it.
     */
    private MainActivity mMainActivity;
    private ProgressBar pbar;
    private ThreadAddAdapter mAdapter;
    private String mMaker;
    private String mType;
    /**
     * Read from the "KEY_THREADS" argument and handed to the adapter; newInstance puts no such
     * key, so it stays null for fragments built that way.
     */
    private ThreadInventoryModel[] mthreadInventoryModels;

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

        // Header setup runs on every resume, so returning from another screen restores the save
        // icon and this fragment's click listener.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.add_threads);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSaveAction();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The add button is left visible but with no listener, so a tap while this fragment is
        // paused does nothing.
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    public FragThreadAdd() {}

    public static FragThreadAdd newInstance(String maker, String type) {
        FragThreadAdd fragment = new FragThreadAdd();
        Bundle args = new Bundle();
        args.putString("KEY_MAKER", maker);
        args.putString("KEY_MAKER_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to an empty string, and with no arguments at all both stay
            // empty. The query then matches maker "" and fiber "" rather than failing.
            mMaker = args.getString("KEY_MAKER", "");
            mType = args.getString("KEY_MAKER_TYPE", "");
            mthreadInventoryModels = (ThreadInventoryModel[]) args.getParcelableArray("KEY_THREADS");
        } else {
            mMaker = "";
            mType = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_thread_type_list, container, false);

        pbar = view.findViewById(R.id.pbar);

        TextView empty = view.findViewById(R.id.emptyTextView);
        // Shows the context as maker, a bar and type, e.g. "Maker A | Stranded".
        empty.setText(mMaker + " | " + mType);


        ListView lv = view.findViewById(R.id.listView1);
        // The adapter starts empty and is filled when the query returns. selectedItems is read
        // from it on save.
        lv.setAdapter(mAdapter = new ThreadAddAdapter(new ArrayList<>(), mthreadInventoryModels, mMainActivity));

        // Runs only after the adapter and pbar exist, since the query callback writes to both.
        getData();
        return view;
    }

    private void getData() {

        ParseQuery<ThreadModel> query = ParseQuery.getQuery("thread");
        query.whereEqualTo("maker", mMaker);
        query.whereEqualTo("fiber", mType);
        // Caps the result at 5000 threads. NETWORK_ELSE_CACHE below reads from the network first
        // and falls back to the local query cache when that fails.
        query.setLimit(5000);
        query.orderByAscending("name");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);

        query.findInBackground(new FindCallback<ThreadModel>() {
            @Override
            public void done(List<ThreadModel> objects, ParseException e) {
                // On error the failure is shown, and the list stays as it was.
                if (e == null) {
                    // Access the array of results here

                    Collections.sort(objects, new Comparator<ThreadModel>() {
                        public int compare(ThreadModel t1, ThreadModel t2) {
                            // Sorts again on the client by name with String.compareTo, which is
                            // case-sensitive: uppercase letters order before lowercase, so "B5200"
                            // comes before "blanc".
                            return t1.getName().compareTo(t2.getName());
                        }
                    });
                    updateListView(objects);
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

    private void updateListView(List<ThreadModel> threadModels) {
        // Hands the new list to the adapter, and notifyDataSetChanged makes the ListView redraw
        // with it.
        mAdapter.updateNewList(threadModels);
        mAdapter.notifyDataSetChanged();
    }

    private void performSaveAction() {
        // With nothing selected, or below with no logged-in user, the tap does nothing and no
        // dialog appears.
        if (mAdapter.selectedItems.size() > 0) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                pbar.setVisibility(View.VISIBLE);
                List<ThreadInventoryModel> newThreads = new ArrayList<>();
                for (ThreadModel threadModel : mAdapter.selectedItems) {
                    ThreadInventoryModel threadInventoryModel = new ThreadInventoryModel();
                    threadInventoryModel.setName(threadModel.getName());
                    threadInventoryModel.setThread(threadModel);
                    threadInventoryModel.setThreadString(threadModel.getObjectId());
                    // Each new entry starts with a count of 1 and keeps both a pointer to the
                    // thread and its objectId as a string; picking three threads gives three
                    // separate entries.
                    threadInventoryModel.setCount(1);
                    threadInventoryModel.setOwner(user);

                    newThreads.add(threadInventoryModel);

                }

                // The dialog below does not wait for the saves, and its wording allows for entries
                // that arrive late. The recount starts once all saves have ended, so it includes them.
                ParseObject.saveAllInBackground(newThreads, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Runs whatever the outcome of the saves, since the exception is not
                        // checked.
                        updateUserCounts();
                    }
                });

                final PrettyDialog dialog = new PrettyDialog(mMainActivity);
                // The count in the message is read when the dialog is built, e.g. three selected
                // threads give "Saving 3 threads".
                dialog
                        .setTitle("Info")
                        .setTitleColor(R.color.colorBlack)
                        .setMessage("Saving " + mAdapter.selectedItems.size() + " threads. It may take a few moments for these to appear in your inventory.")
                        .setMessageColor(R.color.pdlg_color_black)
                        .addButton(
                                "OK",
                                R.color.pdlg_color_white,
                                R.color.pdlg_color_blue,
                                new PrettyDialogCallback() {
                                    @Override
                                    public void onClick() {
                                        dialog.dismiss();
                                        // Closing the dialog also pops this fragment off the back
                                        // stack, returning to the previous screen.
                                        mMainActivity.getSupportFragmentManager().popBackStack();
                                    }
                                })
                        .setAnimationEnabled(true)
                        .setIcon(
                                R.drawable.pdlg_icon_info,
                                R.color.pdlg_color_blue,
                                new PrettyDialogCallback() {
                                    // The icon tap does nothing.
                                    @Override
                                    public void onClick() {}
                                }).show();



            }

        }

    }


    /**
     * Sets the user's threadCount to the number of their "thread_inventory" rows plus their
     * "thread_custom" rows, e.g. 40 plus 3 gives 43. The second count starts only inside the first
     * count's callback, so both numbers are known when the sum is saved. An error in either count
     * leaves threadCount unchanged. NETWORK_ONLY keeps cached results out of the counts.
     */
    private void updateUserCounts() {
        final ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            ParseQuery<ThreadInventoryModel> inventoryQuery = ParseQuery.getQuery("thread_inventory");
            inventoryQuery.whereEqualTo("owner", user);
            inventoryQuery.setLimit(3000);
            inventoryQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            inventoryQuery.countInBackground(new CountCallback() {
                @Override
                public void done(final int inventoryCount, ParseException e) {
                    if (e == null) {
                        ParseQuery<ParseObject> customQuery = ParseQuery.getQuery("thread_custom");
                        customQuery.whereEqualTo("owner", user);
                        customQuery.setLimit(2000);
                        customQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                        customQuery.countInBackground(new CountCallback() {
                            @Override
                            public void done(int customCount, ParseException e) {
                                if (e == null) {
                                    user.put("threadCount", inventoryCount + customCount);
                                    user.saveInBackground();
                                }
                            }
                        });
                    }
                }
            });

            // Runs as soon as the first count has started, not when the counts finish.
            pbar.setVisibility(View.GONE);
        }
    }
}
