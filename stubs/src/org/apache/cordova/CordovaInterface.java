// Stand-in for Apache Cordova 3.x org.apache.cordova.CordovaInterface (only the members this app calls).
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

/**
 * What a plugin may ask of the activity that hosts the Cordova WebView.
 */
public interface CordovaInterface {
    public Activity getActivity();
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
