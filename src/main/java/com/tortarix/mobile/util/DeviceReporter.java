package com.tortarix.mobile.util;

import android.os.Build;
import android.util.Log;

/**
 * Reports (logs) the device model and OS level together with the configured "dm" tag.
 */
public class DeviceReporter {
    static String dm;

    public static void setDm(String value) {
        dm = value;
    }

    public static void initDeviceReporter() {
        Log.i("DeviceReporter", String.format("device %s %s, sdk %d, dm %s",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, dm));
    }
}
