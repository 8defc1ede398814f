/*
 * Writes one info-level log line per timed page load, giving the caller's tag, path, elapsed
 * milliseconds and start time.
 */
package com.tortarix.mobile.util;

import android.util.Log;

/**
 * Logs page load timings.
 */
public class PerformanceLogger {
    static final String TAG = "PerformanceLogger";

    public static void logWebViewLoadTime(String tag, long used, String path, long startAt) {
        Log.i(TAG, String.format("[%s] %s: %d ms (started at %d)", tag, path, used, startAt));
    }
}
