/*
 * Entry menu for charts with two tappable rows and the shared header add button. The first row
 * opens FragChart for all of the user's charts. The second opens FragSearchChartList to pick a
 * designer first. The add button opens FragAddChat. Every target replaces content_frame and goes
 * on the back stack, so Back returns to this menu.
 */
package com.bellara.xstitchplus.fragments.inventory.charts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

public class FragChartsMain extends Fragment implements View.OnClickListener {

    private MainActivity mMainActivity;

    public FragChartsMain() {
        // Required empty public constructor
    }

    /**
     * Factory method that creates a new instance of this fragment
     * with an empty argument bundle. The parameters are not used.
     *
     * @return A new instance of fragment FragChartsMain.
     */
    public static FragChartsMain newInstance(String param1, String param2) {
        FragChartsMain fragment = new FragChartsMain();
        Bundle arg = new Bundle();

        fragment.setArguments(arg);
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

        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.charts);

        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        // The listener is attached on every resume and removed in onPause, because the add button
        // belongs to MainActivity and later screens attach their own.
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAddChartFragment();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_charts_main, container, false);

        LinearLayout chartListRow = v.findViewById(R.id.line1);
        LinearLayout designerListRow = v.findViewById(R.id.line2);

        chartListRow.setOnClickListener(this);
        designerListRow.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Both rows share this handler and are told apart by view id. Clicks from any other view
        // are ignored.
        if (v.getId() == R.id.line1){
            changeSearchFragment();
        }
        else if (v.getId() == R.id.line2){
            changeSearchDesignerFragment();
        }
    }

    private void changeSearchFragment(){

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        // No arguments are set, so FragChart's designer stays null and it lists every chart of the
        // user.
        Fragment newFragment = new FragChart();
        fm.beginTransaction()
                .replace(R.id.content_frame, newFragment) // Add fragment on layout R.id.content_frame
                .addToBackStack(null)     // back button will remove this fragment
                .commit();
    }

    private void changeSearchDesignerFragment(){
        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        Fragment newFragment = new FragSearchChartList();
        fm.beginTransaction()
                .replace(R.id.content_frame, newFragment) // Add fragment on layout R.id.content_frame
                .addToBackStack(null)     // back button will remove this fragment
                .commit();
    }
    private void changeAddChartFragment(){

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        // No designer bundle is passed here, unlike the add action in a designer-filtered
        // FragChart.
        Fragment newFragment = new FragAddChat();
        fm.beginTransaction()
                .replace(R.id.content_frame, newFragment) // Add fragment on layout R.id.content_frame
                .addToBackStack(null)     // back button will remove this fragment
                .commit();
    }
}
