/*
 * Stand-in for ImageLoader of StfalconImageViewer (com.stfalcon.imageviewer), which no registry
 * here serves, written from the app's calls alone: puts one item of the viewer's list into the
 * ImageView of its page.
 */
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
