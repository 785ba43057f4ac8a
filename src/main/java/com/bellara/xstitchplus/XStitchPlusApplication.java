/*
 * Sets up the Parse client once per process: onCreate registers each ParseObject subclass the app
 * uses, then initializes Parse with the application id, client key and server URL read from string
 * resources. Registration comes before initialize, so queries and fetches hand back the typed
 * models rather than plain ParseObject instances.
 */
package com.bellara.xstitchplus;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;
import com.bellara.xstitchplus.parseclasses.DesignerModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentMakerModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentPhotoModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentTemplateModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentTypeModel;
import com.bellara.xstitchplus.parseclasses.LinenMakerModel;
import com.bellara.xstitchplus.parseclasses.LinenModel;
import com.bellara.xstitchplus.parseclasses.LinenPhotoModel;
import com.bellara.xstitchplus.parseclasses.ShoppingListModel;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryCustomModel;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryModel;
import com.bellara.xstitchplus.parseclasses.ThreadMakerModel;
import com.bellara.xstitchplus.parseclasses.ThreadModel;

/**
 * Connects the app to its Parse back end. The local datastore stays off: the queries use cache
 * policies, which throw when it is on.
 */
public class XStitchPlusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Each registration ties a class's @ParseClassName to its Java type; a model left out here
        // would come back from queries as a plain ParseObject, and casts to it, such as
        // ThreadInventoryModel.getThread, would fail.
        ParseObject.registerSubclass(ThreadMakerModel.class);
        ParseObject.registerSubclass(ThreadModel.class);
        ParseObject.registerSubclass(ThreadInventoryModel.class);
        ParseObject.registerSubclass(ThreadInventoryCustomModel.class);
        ParseObject.registerSubclass(ShoppingListModel.class);
        ParseObject.registerSubclass(DesignerModel.class);
        ParseObject.registerSubclass(LinenModel.class);
        ParseObject.registerSubclass(LinenMakerModel.class);
        ParseObject.registerSubclass(LinenPhotoModel.class);
        ParseObject.registerSubclass(EmbellishmentModel.class);
        ParseObject.registerSubclass(EmbellishmentMakerModel.class);
        ParseObject.registerSubclass(EmbellishmentTypeModel.class);
        ParseObject.registerSubclass(EmbellishmentTemplateModel.class);
        ParseObject.registerSubclass(EmbellishmentPhotoModel.class);
        // The id, key and server come from string resources, so another back end needs only other
        // resources. This runs in Application.onCreate, before any activity can query.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
