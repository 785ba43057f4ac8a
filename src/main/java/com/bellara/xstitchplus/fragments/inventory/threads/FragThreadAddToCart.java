/*
 * Lists the threads of one maker and fiber type and adds the ones the user picks to their shopping
 * list. The maker and type arrive through the arguments, onCreateView builds an empty adapter, and
 * getData fills it in the background from the "thread" class. The activity's save button is wired
 * in onResume and cleared in onPause. A tap runs performSaveAction, which creates and saves one
 * shopping list entry per selected thread, then shows a dialog whose OK button returns to the
 * previous screen.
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

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.ThreadAddCartAdapter;
import com.bellara.xstitchplus.parseclasses.ShoppingListModel;
import com.bellara.xstitchplus.parseclasses.ThreadModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class FragThreadAddToCart extends Fragment {

    private MainActivity mMainActivity;
    private ProgressBar pbar;
    private ThreadAddCartAdapter mAdapter;
    private String mMaker;
    private String mType;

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

        // Reapplied on every resume so this screen's heading and save action take over the shared
        // header again.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.add_to_shopping_cart);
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

        mMainActivity.mLeftButton.setVisibility(View.GONE);
        // Only the listener is removed; the button stays visible, so a tap while paused does
        // nothing.
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    public FragThreadAddToCart() {}

    public static FragThreadAddToCart newInstance(String maker, String type) {
        FragThreadAddToCart fragment = new FragThreadAddToCart();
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
            // Missing keys fall back to an empty string, so the query then matches maker "" and
            // fiber "".
            mMaker = args.getString("KEY_MAKER", "");
            mType = args.getString("KEY_MAKER_TYPE", "");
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
        // Shows the context as maker, a bar and type, e.g. "Maker A | Pearl".
        empty.setText(mMaker + " | " + mType);


        ListView lv = view.findViewById(R.id.listView1);
        lv.setAdapter(mAdapter = new ThreadAddCartAdapter(new ArrayList<>(), mMainActivity));

        // Runs only after the adapter and pbar exist, since the query callback writes to both.
        getData();
        return view;
    }


    private void getData() {

        ParseQuery<ThreadModel> query = ParseQuery.getQuery("thread");
        query.whereEqualTo("maker", mMaker);
        query.whereEqualTo("fiber", mType);
        // Caps the result at 5000 threads. NETWORK_ELSE_CACHE reads from the network first and
        // falls back to the local query cache when that fails.
        query.setLimit(5000);
        query.orderByAscending("name");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);

        query.findInBackground(new FindCallback<ThreadModel>() {
            @Override
            public void done(List<ThreadModel> objects, ParseException e) {
                if (e == null) {
                    // Access the array of results here

                    Collections.sort(objects, new Comparator<ThreadModel>() {
                        public int compare(ThreadModel t1, ThreadModel t2) {
                            // Client-side sort with case-sensitive String.compareTo, so uppercase
                            // names order before lowercase ones.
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
        mAdapter.updateNewList(threadModels);
        mAdapter.notifyDataSetChanged();
    }

    private void performSaveAction() {
        // With nothing selected, or with no logged-in user, the tap does nothing and no dialog
        // appears.
        if (mAdapter.selectedItems.size() > 0) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                pbar.setVisibility(View.VISIBLE);
                for (ThreadModel threadModel : mAdapter.selectedItems) {
                    ShoppingListModel shoppingListModel = new ShoppingListModel();
                    // The entry holds only a readable name and no pointer to the thread. For
                    // example, maker "Maker A", type "Pearl" and thread "310" give "Thread: Maker
                    // A Pearl 310".
                    shoppingListModel.setName("Thread: " + mMaker + " " + mType + " " + threadModel.getName());
                    shoppingListModel.setOwner(user);

                    // Each entry is saved on its own in the background with no callback, so the
                    // loop goes on without waiting for any result.
                    shoppingListModel.saveInBackground();

                }

                // Hidden right after the saves have started, not when they complete.
                pbar.setVisibility(View.GONE);

                final PrettyDialog dialog = new PrettyDialog(mMainActivity);
                dialog
                        .setTitle("Info")
                        .setTitleColor(R.color.colorBlack)
                        .setMessage("Adding " + mAdapter.selectedItems.size() + " threads to shopping cart. It may take a few moments for these to appear.")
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


}
