/*
 * Registers itself on construction for connectivity broadcasts and logs, on each one, whether an
 * active connected network exists.
 */
package com.tortarix.mobile.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Watches the network the app reaches its server through and logs when it comes or goes.
 */
public class ServerMonitor extends BroadcastReceiver {

    public static String TAG = "ServerMonitor";

    public ServerMonitor(Context context) {
        // Registering on the application context ties the receiver to the app rather than to the
        // context passed in.
        context.getApplicationContext().registerReceiver(this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is logged the same as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        Log.i(TAG, info != null && info.isConnected() ? "server reachable" : "server unreachable: no network");
    }
}
