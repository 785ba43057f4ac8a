/*
 * Lists the bead templates for one maker and lets the user pick several to add to their inventory
 * at once. The maker and any preselected items arrive in the arguments, and the templates are
 * fetched from the embellishment_template class into an adapter that tracks the selection. On
 * save, each selected template becomes a new EmbellishmentModel with a count of 1, owned by the
 * current user. All of them are saved in one batch, and when that batch ends the user's
 * embellishmentCount is recounted. An info dialog appears right away, and its OK button pops two
 * back-stack entries.
 */
package com.bellara.xstitchplus.fragments.inventory.beads;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.bellara.xstitchplus.adapter.EmblishhmentAddAdapter;
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentTemplateModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class FragBeadAddTemplate extends Fragment {
    private MainActivity mMainActivity;
    /**
     * Holds the fetched templates and the user's selection (selectedItems); performSaveAction
     * builds one item per selected template.
     */
    private EmblishhmentAddAdapter mAdapter;      // custom adapter
    /**
     * Maker to list; it is null only when no arguments were given, and in that case getData
     * fetches nothing.
     */
    private String mMaker;

    /**
     * Items from the arguments, passed to the adapter; null when the key is absent.
     */
    private EmbellishmentModel[] mEmbellishmentModels;

    //Progress bar
    private ProgressBar pbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset by onPause, so the header is set up again on every resume, with the add button
        // acting as save.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.select_items);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSaveAction();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    public FragBeadAddTemplate() {
    }

    /**
     * Both parameters are ignored and the arguments bundle stays empty.
     */
    public static FragBeadAddTemplate newInstance(String param1, String param2) {
        FragBeadAddTemplate fragment = new FragBeadAddTemplate();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Retrieve selected embellishments from payload; restored from saved state they come
            // back as a Parcelable[], so they are copied into a typed array
            Parcelable[] models = args.getParcelableArray("KEY_EMBELLISHMEMT");
            // If any element is not an EmbellishmentModel, Arrays.copyOf throws
            // ArrayStoreException.
            mEmbellishmentModels = models == null ? null : Arrays.copyOf(models, models.length, EmbellishmentModel[].class);
            // Defaults to an empty string when the key is missing, so mMaker is non-null whenever
            // arguments exist.
            mMaker = args.getString("KEY_MAKER", "");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_thread_type_list, container, false);
        pbar = view.findViewById(R.id.pbar);
        TextView emptyTextView = view.findViewById(R.id.emptyTextView);
        emptyTextView.setText(mMaker);

        // Starts with an empty list; getData fills it in once the query returns.
        mAdapter = new EmblishhmentAddAdapter(new ArrayList<>(), mEmbellishmentModels, getActivity());

        ListView listView = view.findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);

        // Get data for list
        getData();
        return view;
    }

    /**
     * Fetch data for list view and display
     */
    private void getData() {
        if (mMaker != null) {
            // Rows for this maker, sorted by itemNumber and then by name, up to 1000.
            // NETWORK_ELSE_CACHE falls back to cached results when the network call fails.
            ParseQuery<EmbellishmentTemplateModel> query = ParseQuery.getQuery("embellishment_template");

            query.whereEqualTo("maker", mMaker);
            query.orderByAscending("itemNumber");
            query.addAscendingOrder("name");
            query.setLimit(1000);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            pbar.setVisibility(View.VISIBLE);

            query.findInBackground(new FindCallback<EmbellishmentTemplateModel>() {
                public void done(List<EmbellishmentTemplateModel> objects, ParseException e) {
                    if (e == null) {
                        // update list with objects to display
                        updateListView(objects);
                    } else {
                        // Something went wrong.
                        System.out.print("Error getting embellishment templates: " + e.getLocalizedMessage());
                        mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                    }
                    // The progress bar is hidden on both success and failure. Only on failure does
                    // the list keep its previous contents, and the error is shown.
                    pbar.setVisibility(View.GONE);
                }
            });
        }
    }

    //Update listview
    private void updateListView(List<EmbellishmentTemplateModel> objects) {
        // Replaces the adapter's list with the query results and then tells the ListView to
        // redraw.
        mAdapter.updateNewList(objects);
        mAdapter.notifyDataSetChanged();
    }

    // Perform save action
    private void performSaveAction() {
        // With no selection or no logged-in user, tapping save does nothing and shows no message.
        if (mAdapter.selectedItems.size() > 0) {
            // Verify userID exists
            final ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                pbar.setVisibility(View.VISIBLE);
                List<EmbellishmentModel> items = new ArrayList<>();
                // Only name, maker, item number and type are copied from the template. Each new
                // item starts with a count of 1 and no notes or photos.
                for (EmbellishmentTemplateModel template : mAdapter.selectedItems) {
                    // Set object Data
                    final EmbellishmentModel item = new EmbellishmentModel();
                    item.setName(template.getName());
                    item.setMaker(template.getMaker());
                    item.setItemNumber(template.getItemNumber());
                    item.setType(template.getType());
                    item.setCount(1);
                    item.setOwner(user);
                    items.add(item);
                }

                // The dialog below warns that items may take a moment to appear. The count waits
                // for the saves, or it can miss the new items; a failed save is shown.
                ParseObject.saveAllInBackground(items, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                        }
                        // The recount runs after the batch whether or not it failed, so the total
                        // reflects whatever rows were actually stored.
                        updateUserCounts();
                    }
                });

                // Shown at once, without waiting for the batch save, which is why its message
                // warns of a delay.
                final PrettyDialog pDialog = new PrettyDialog(mMainActivity);
                pDialog.setTitle("Info")
                        .setTitleColor(R.color.colorBlack)
                        .setMessage("Saving " + mAdapter.selectedItems.size() + " embellishments. It may take a few moments for these to appear in your inventory.")
                        .setMessageColor(R.color.pdlg_color_black)
                        .addButton(
                                "OK",                    // button text
                                R.color.pdlg_color_white,        // button text color
                                R.color.pdlg_color_blue,        // button background color
                                new PrettyDialogCallback() {    // button OnClick listener
                                    @Override
                                    public void onClick() {
                                        pDialog.dismiss();
                                        // pop back two screens
                                        mMainActivity.getSupportFragmentManager().popBackStack();
                                        mMainActivity.getSupportFragmentManager().popBackStack();
                                    }
                                }).setAnimationEnabled(true)
                        .setIcon(
                                R.drawable.pdlg_icon_info,      // icon resource
                                R.color.pdlg_color_blue,      // icon tint
                                new PrettyDialogCallback() {  // icon OnClick listener
                                    @Override
                                    public void onClick() {
                                    }
                                })
                        .show();
            }
        }
    }

    /**
     * Recounts the user's embellishment rows and stores the total as embellishmentCount. Unlike
     * FragAddBeads, it may fall back to the cache, and a failed count is ignored.
     */
    private void updateUserCounts() {
        final ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            ParseQuery query = ParseQuery.getQuery("embellishment");
            query.whereEqualTo("owner", user);
            query.setLimit(2000);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.countInBackground(new CountCallback() {
                public void done(int count, ParseException e) {
                    if (e == null) {
                        user.put("embellishmentCount", count);
                        user.saveInBackground();
                    }
                }
            });
            // Hidden as soon as the count query is started, not when it returns.
            pbar.setVisibility(View.GONE);
        }
    }
}
