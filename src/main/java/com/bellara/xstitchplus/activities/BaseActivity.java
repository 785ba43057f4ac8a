/*
 * Base for the app's activities: onCreate builds the PrefManager that subclasses read through
 * mPrefs, and the three dialog methods all end in the same single-button AlertDialog. pbar is left
 * for each subclass to assign from its own layout.
 */
package com.bellara.xstitchplus.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bellara.xstitchplus.PrefManager;

/**
 * What every screen shares: the progress bar, the stored preferences, message dialogs and hiding
 * the keyboard.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Each subclass must assign this from its own layout after setContentView, before showing or
     * hiding it.
     */
    public ProgressBar pbar;
    public PrefManager mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can use mPrefs only after their call to super.onCreate.
        mPrefs = new PrefManager(this);
    }

    public void errorDialog(String title, String message, String button) {
        showDialog(title, message, button);
    }

    public void sucessDialog(String title, String message, String button) {
        showDialog(title, message, button);
    }

    public void infoDialog(String title, String message, String button) {
        showDialog(title, message, button);
    }

    /**
     * The button gets no listener, so tapping it only dismisses the dialog.
     */
    private void showDialog(String title, String message, String button) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass to the input manager, so nothing
        // is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
