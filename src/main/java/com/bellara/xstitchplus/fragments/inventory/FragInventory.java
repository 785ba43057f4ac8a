/*
 * Shows four inventory category icons and opens the matching category screen in the activity's
 * content frame when one is tapped. onCreate reads an index from the arguments under KEY_FROMHOME,
 * and onCreateView replays it as a simulated click so the screen can jump straight to a category:
 * 1 for charts, 2 for threads, 3 for linens and 4 for beads.
 */
package com.bellara.xstitchplus.fragments.inventory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.fragments.inventory.beads.FragBeads;
import com.bellara.xstitchplus.fragments.inventory.charts.FragChartsMain;
import com.bellara.xstitchplus.fragments.inventory.linens.FragLinensMain;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadMakerList;

public class FragInventory extends Fragment implements View.OnClickListener {

    private MainActivity mMainActivity;
    /**
     * -1 means no category is preselected; any value outside 1 to 4 also opens nothing.
     */
    private int isFromHomeIndex = -1;

    public static FragInventory newInstance(String param1, String param2) {
        FragInventory fragment = new FragInventory();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mHeadingText.setText(R.string.inventory);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, which matches no category, so
            // arguments without KEY_FROMHOME act as no preselection.
            isFromHomeIndex = bundle.getInt("KEY_FROMHOME");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_inventory, container, false);
        ImageView chart = view.findViewById(R.id.chart);
        ImageView thread = view.findViewById(R.id.thread);
        ImageView linens = view.findViewById(R.id.linens);
        ImageView beads = view.findViewById(R.id.beads);

        chart.setOnClickListener(this);
        thread.setOnClickListener(this);
        linens.setOnClickListener(this);
        beads.setOnClickListener(this);

        // The listeners must be set before these performClick calls, or the simulated tap would do
        // nothing.
        if(isFromHomeIndex == 1){
            chart.performClick();
        } else if(isFromHomeIndex == 2){
            thread.performClick();
        } else if(isFromHomeIndex == 3){
            linens.performClick();
        } else if(isFromHomeIndex == 4){
            beads.performClick();
        }

        // Reset here so that recreating the view, for example after Back, shows the icons instead
        // of opening the category again.
        isFromHomeIndex = -1;
        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.chart) {
            showView(new FragChartsMain());
        } else if (v.getId() == R.id.thread) {
            showView(new FragThreadMakerList());
        } else if (v.getId() == R.id.linens) {
            showView(new FragLinensMain());
        } else if (v.getId() == R.id.beads) {
            showView(new FragBeads());
        }
    }

    /**
     * Each tap replaces the content frame with a new fragment and adds the transaction to the back
     * stack, so Back returns to this category screen.
     */
    private void showView(Fragment fragment) {
        mMainActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }
}
