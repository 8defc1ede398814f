package com.tortarix.mobile.debug;

import android.webkit.WebView;

/**
 * Remote page debugging: info.json's force_debug turns it on for every WebView.
 */
public class WeinreConnector {
    static boolean forceDebug = false;

    public static void setForceDebug(boolean value) {
        forceDebug = value;
        WebView.setWebContentsDebuggingEnabled(value);
    }
}
