// Stand-in for Apache Cordova 3.x org.apache.cordova.CordovaPlugin (only the members this app calls).
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the native plugins. The host sets {@link #cordova} and {@link #webView} through
 * {@link #initialize} and calls {@link #execute} for each JS call.
 */
public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Returns whether the action is known; unknown actions answer false.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /**
     * Called with the result of an activity started through CordovaInterface.startActivityForResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
