/*
 * Stand-in for StfalconImageViewer (com.stfalcon.imageviewer), which no registry here serves,
 * written from the app's calls alone: a full-screen dialog with an androidx ViewPager of the
 * list's images, starting at a position, on a background colour, with the overlay view on top,
 * reporting page changes. No zoom gestures or transition animations.
 */
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {

    private final Dialog mDialog;

    private StfalconImageViewer(final Builder<T> builder) {
        Context context = builder.mContext;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(builder.mBackgroundColor);
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.mImages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                container.addView(imageView);
                builder.mImageLoader.loadImage(imageView, builder.mImages.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setCurrentItem(builder.mStartPosition, false);
        if (builder.mImageChangeListener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    builder.mImageChangeListener.onImageChange(position);
                }
            });
        }
        root.addView(pager);
        if (builder.mOverlayView != null) {
            root.addView(builder.mOverlayView);
        }
        // The viewer here closes only on Back or a call to dismiss; the library's viewer also
        // closes when the image is swiped up or down.
        mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(root);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder<T> {
        private final Context mContext;
        private final List<T> mImages;
        private final ImageLoader<T> mImageLoader;
        private int mStartPosition;
        private int mBackgroundColor = 0xFF000000;
        private View mOverlayView;
        private OnImageChangeListener mImageChangeListener;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            mContext = context;
            mImages = images;
            mImageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            mStartPosition = position;
            return this;
        }

        public Builder<T> withBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            mOverlayView = view;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            mImageChangeListener = listener;
            return this;
        }

        public StfalconImageViewer<T> build() {
            return new StfalconImageViewer<>(this);
        }
    }
}
