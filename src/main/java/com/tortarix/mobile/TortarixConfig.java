package com.tortarix.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * App-wide settings read once at start: the package name and version the app runs as.
 */
public class TortarixConfig {
    static String packageName;
    static String versionName;

    public static void init(Context context) {
        packageName = context.getPackageName();
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        Log.i("TortarixConfig", String.format("%s %s", packageName, versionName));
    }
}
