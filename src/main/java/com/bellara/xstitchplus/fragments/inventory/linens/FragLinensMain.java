/*
 * A menu screen for the linen inventory. One row opens the full linen list, the other opens a list
 * of makers taken from the user's linens, and the activity's shared add button opens the add-linen
 * form. While it is resumed it takes over the host MainActivity's header widgets and the add
 * button's click. Each navigation replaces the content_frame container and is added to the back
 * stack, so going back returns here and onResume sets the header up again.
 */
package com.bellara.xstitchplus.fragments.inventory.linens;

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

public class FragLinensMain extends Fragment implements View.OnClickListener {

    private MainActivity mMainActivity;

    public static FragLinensMain newInstance(String param1, String param2) {
        FragLinensMain fragment = new FragLinensMain();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragLinensMain() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast only succeeds when the host is MainActivity; any other host throws
        // ClassCastException here. Every later step reaches the header widgets through this
        // reference.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.linen);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);

        // The icon and listener are set again on every resume because onPause clears the listener
        // and other screens use the same shared button.
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLinen();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.mAddButton.setVisibility(View.GONE);
        // Clearing the listener stops a later tap on the shared button from calling addLinen once
        // this screen is no longer in front.
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_linens_main, container, false);

        LinearLayout linenListRow = v.findViewById(R.id.line1);
        LinearLayout makerListRow = v.findViewById(R.id.line2);
        // Both rows share this fragment as their listener, and onClick tells them apart by view
        // id.
        linenListRow.setOnClickListener(this);
        makerListRow.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.line1) {
            changeSearchFragment();
        } else if (view.getId() == R.id.line2) {
            changeSearchMakerFragment();
        }
    }

    private void changeSearchFragment() {
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();

        // Opened with no arguments. The maker path through FragSearchLinenList opens the same
        // fragment with KEY_SELECTED_MAKER set.
        FragLinen fragLinen = new FragLinen();
        // addToBackStack(null) lets back undo this replace and bring the menu back, which runs
        // onResume again.
        fragmentManager.beginTransaction().replace
                (R.id.content_frame, fragLinen)
                .addToBackStack(null).commit();
    }

    private void changeSearchMakerFragment() {
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();

        FragSearchLinenList fragLinenMakerList = new FragSearchLinenList();
        fragmentManager.beginTransaction().replace
                (R.id.content_frame, fragLinenMakerList)
                .addToBackStack(null).commit();
    }

    private void addLinen() {
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();

        FragAddLinen fragAddLinen = new FragAddLinen();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragAddLinen)
                .addToBackStack(null).commit();
    }
}
