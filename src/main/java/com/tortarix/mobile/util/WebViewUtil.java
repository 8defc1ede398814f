package com.tortarix.mobile.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * Runs JavaScript in a WebView on the main thread, from any thread.
 */
public class WebViewUtil {

    public static void runJavascript(final WebView webView, final String code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(code, null);
            }
        });
    }
}
