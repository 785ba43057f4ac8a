/*
 * Stand-in for SliderView of the smarteist auto image slider (com.smarteist.autoimageslider),
 * which no registry here serves, written from the app's calls alone: an androidx ViewPager over a
 * SliderViewAdapter with a row of page dots in the chosen colours. The app never starts the
 * automatic cycling, so the scroll time is not used.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class SliderView extends FrameLayout {

    private final ViewPager mPager;
    private final LinearLayout mIndicator;
    private int mSelectedColor = 0xFFFFFFFF;
    private int mUnselectedColor = 0x88FFFFFF;

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new LinearLayout(context);
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        mPager.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateIndicator();
            }
        });
        updateIndicator();
    }

    public void setIndicatorSelectedColor(int color) {
        mSelectedColor = color;
        updateIndicator();
    }

    public void setIndicatorUnselectedColor(int color) {
        mUnselectedColor = color;
        updateIndicator();
    }

    public void setScrollTimeInSec(int seconds) {
        // Only used by automatic cycling, which the app never starts.
    }

    public void setCurrentPagePosition(int position) {
        mPager.setCurrentItem(position, false);
        updateIndicator();
    }

    public int getCurrentPagePosition() {
        return mPager.getCurrentItem();
    }

    private void updateIndicator() {
        mIndicator.removeAllViews();
        int count = mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == mPager.getCurrentItem() ? mSelectedColor : mUnselectedColor);
            View view = new View(getContext());
            view.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            mIndicator.addView(view, params);
        }
    }
}
