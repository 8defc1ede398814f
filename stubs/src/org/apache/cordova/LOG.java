// Stand-in for Apache Cordova 3.x org.apache.cordova.LOG (only the members this app calls).
package org.apache.cordova;

import android.util.Log;

/**
 * Logging helper of the Cordova host.
 */
public class LOG {
    public static void e(String tag, String s) {
        Log.e(tag, s);
    }
}
