package com.bellara.xstitchplus.fragments.inventory.beads;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.BeadMakerListAdapter;
import com.bellara.xstitchplus.parseclasses.EmbellishmentMakerModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the embellishment makers. Picking "Custom" opens the custom bead form, and any other maker
 * opens the template list. The embellishment array received in the arguments is passed along to
 * that list.
 */
public class FragBeadMakerList extends Fragment {


    /** Called when this fragment is first attached */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws. onResume and the fragment switch
        // below both use its toolbar views and its fragment manager.
        mMainActivity = (MainActivity) context;
    }

    /** Called when this fragment becomes visible */
    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.select_maker);
    }

    /** Called when this fragment becomes invisible */
    @Override
    public void onPause() {
        super.onPause();
    }


    // Properties
    private MainActivity mMainActivity;
    private EmbellishmentModel mEmbellishmentModels[];
    private BeadMakerListAdapter mAdapter;
    private ProgressBar pbar;

    /**
     * Method to initialization of this fragment
     */
    public static FragBeadMakerList newInstance(String item, String param2) {
        FragBeadMakerList fragment = new FragBeadMakerList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragBeadMakerList() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read the embellishment models if passed
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The key spelling must match the one FragBeads writes. The array stays null when no
            // arguments were given, and it is forwarded as is. Arguments restored from saved state
            // come back as a Parcelable[], so the items are copied into a typed array.
            Parcelable[] models = bundle.getParcelableArray("KEY_EMBELLISHMEMT");
            mEmbellishmentModels = models == null ? null : Arrays.copyOf(models, models.length, EmbellishmentModel[].class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_project_status, container, false);

        pbar = view.findViewById(R.id.pbar);

        // ListView
        ListView listView = view.findViewById(R.id.listView1);
        // The adapter starts empty and is only filled when the query below returns.
        mAdapter = new BeadMakerListAdapter(new ArrayList<EmbellishmentMakerModel>(),
                getActivity(),
                new BeadMakerListAdapter.onClick() {
                    @Override
                    public void onItemClick(EmbellishmentMakerModel item) {
                        // Launch fragment to view details
                        changeBeadMakerFragment(item.getName());
                    }
                });
        listView.setAdapter(mAdapter);

        // The query runs on every view creation, so coming back from the back stack reloads the
        // makers.
        getData();

        return view;
    }

    /**
     * Get the embellishment makers from the server
     */
    private void getData() {
        // Load the embellishment makers
        ParseQuery<EmbellishmentMakerModel> query =
                ParseQuery.getQuery("embellishment_maker");
        query.orderByAscending("sort");
        query.addAscendingOrder("name");
        // The network is tried first, and cached results are used only if that fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        pbar.setVisibility(View.VISIBLE);   // show the progress bar
        query.findInBackground(new FindCallback<EmbellishmentMakerModel>() {
            public void done(final List<EmbellishmentMakerModel> list, ParseException e) {
                // On error the list keeps whatever it showed before, which is empty on first load,
                // and the error is shown. The progress bar is hidden in both cases.
                if (e == null) {
                    // update the listview with the retrieved data
                    updateListView(list);
                } else {
                    System.out.print("Error getting thread makers: " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // hide the progress bar
                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This method is called to update the listview
     */
    private void updateListView(List<EmbellishmentMakerModel> list) {
        mAdapter.updateNewList(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * This method is called when a maker is selected from the list
     * and launches the custom bead form or the bead template list
     */
    private void changeBeadMakerFragment(String makerName) {
        // The name is matched ignoring case. Only this maker goes to FragAddBeads, which receives
        // no arguments.
        if (makerName.equalsIgnoreCase("Custom")) {
            FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
            Fragment fragment = new FragAddBeads();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        } else {
            Bundle args = new Bundle();
            args.putString("KEY_MAKER", makerName);
            // The same key is reused, so the template fragment reads the array as it was received
            // here.
            args.putParcelableArray("KEY_EMBELLISHMEMT", mEmbellishmentModels);
            FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
            Fragment fragment = new FragBeadAddTemplate();
            fragment.setArguments(args);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
    }

}
