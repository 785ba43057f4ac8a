/*
 * Root screen of the tools tab: it hides MainActivity's back button, sets the heading and makes
 * two rows open the calculator and the shopping list. Those screens replace it in content_frame
 * with a back-stack entry, so MainActivity's left button returns here, and a tab switch clears
 * them along with the rest of the stack.
 */
package com.bellara.xstitchplus.fragments.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

/**
 * Root of the tools tab: line1 opens the fabric calculator, line2 the shopping list.
 */
public class FragTools extends Fragment implements View.OnClickListener {

    private MainActivity mMainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden because this is a tab root; onResume runs again when a pushed screen is popped,
        // so the bar is reset each time this screen comes back.
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mHeadingText.setText(R.string.tools);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_tools, container, false);
        LinearLayout line1 = view.findViewById(R.id.line1);
        LinearLayout line2 = view.findViewById(R.id.line2);
        line1.setOnClickListener(this);
        line2.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.line1) {
            showView(new FragCalculator());
        } else if (v.getId() == R.id.line2) {
            showView(new FragShopping());
        }
    }

    /**
     * The back-stack entry is what the left button's popBackStack undoes to return here; without
     * it there would be nothing to pop.
     */
    private void showView(Fragment fragment) {
        mMainActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }
}
