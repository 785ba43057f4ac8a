package com.bellara.xstitchplus;

import android.app.Application;

import com.parse.Parse;

/**
 * Connects the app to its Parse back end. The local datastore stays off: the queries use cache
 * policies, which throw when it is on.
 */
public class XStitchPlusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
