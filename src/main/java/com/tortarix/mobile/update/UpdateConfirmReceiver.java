/*
 * Detects that the installed version has changed since the last check. checkVersion keeps the last
 * seen versionName in JLocalStorage, and when that name differs from the running one it sends an
 * explicit broadcast to this receiver. The broadcast carries the old and new names as "from" and
 * "to" extras, and onReceive only logs them.
 */
package com.tortarix.mobile.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tortarix.mobile.util.JLocalStorage;

/**
 * Notices an installed update: checkVersion compares the running version with the one seen last
 * and, when it changed, broadcasts ACTION_UPDATED to this receiver, which logs it.
 */
public class UpdateConfirmReceiver extends BroadcastReceiver {
    public static final String ACTION_UPDATED = "com.tortarix.mobile.UPDATED";
    /**
     * The JLocalStorage key under which the last seen version name is kept.
     */
    static final String LAST_VERSION_KEY = "tortarix_last_version";

    public static void checkVersion(Context context) {
        try {
            String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String last = JLocalStorage.storage().get(LAST_VERSION_KEY);
            // Example: with "1.2" stored and "1.3" running, "1.3" is saved and a broadcast goes
            // from "1.2" to "1.3". When the names are equal, nothing happens.
            if (current != null && !current.equals(last)) {
                JLocalStorage.storage().save(LAST_VERSION_KEY, current);
                // On the first run nothing is stored yet, so the version is saved without a
                // broadcast. Because the save comes first, a later call with the same version does
                // not broadcast again.
                if (last != null) {
                    Intent intent = new Intent(context, UpdateConfirmReceiver.class).setAction(ACTION_UPDATED);
                    intent.putExtra("from", last).putExtra("to", current);
                    context.sendBroadcast(intent);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("UpdateConfirmReceiver", String.format("updated from %s to %s",
                intent.getStringExtra("from"), intent.getStringExtra("to")));
    }
}
