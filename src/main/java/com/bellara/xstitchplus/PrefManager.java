package com.bellara.xstitchplus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored preferences: whether this device has logged in, and its push device token.
 */
public class PrefManager {

    private final SharedPreferences mPrefs;

    public PrefManager(Context context) {
        mPrefs = context.getSharedPreferences("xstitchplus", Context.MODE_PRIVATE);
    }

    public boolean getHasBeenLogged() {
        return mPrefs.getBoolean("hasBeenLogged", false);
    }

    public void setHasBeenLogged(boolean hasBeenLogged) {
        mPrefs.edit().putBoolean("hasBeenLogged", hasBeenLogged).apply();
    }

    public String getDeviceToken() {
        return mPrefs.getString("deviceToken", null);
    }
}
