/*
 * Stand-in for OnImageChangeListener of StfalconImageViewer (com.stfalcon.imageviewer), which no
 * registry here serves, written from the app's calls alone: told the position of the page that
 * the viewer now shows.
 */
package com.stfalcon.imageviewer.listeners;

public interface OnImageChangeListener {
    void onImageChange(int position);
}
