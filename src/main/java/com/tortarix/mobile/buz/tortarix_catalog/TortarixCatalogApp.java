/*
 * Starts the catalog as a native app by launching TortarixCatalogAppActivity through the
 * application stack with request code 1, using the global application context to build the intent.
 */
package com.tortarix.mobile.buz.tortarix_catalog;

import android.content.Intent;

import com.tortarix.mobile.native_support.NativeApp;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.widget.JApplication;

import org.json.JSONObject;

public class TortarixCatalogApp extends NativeApp {

    public TortarixCatalogApp(JSONObject args) {
        super(args);
    }

    @Override
    public void startNativeApp() {
        final Intent intent = new Intent(JApplication.globalContext(), TortarixCatalogAppActivity.class);
        ApplicationStack.stack().startActivityForResult(intent, 1);
    }
}
