package com.tortarix.mobile.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the two Volley queues: one for the app's page requests, one for background work such as
 * the advert loading. JApplication starts both.
 */
public class NetworkQueueManager {
    static RequestQueue appQueue;
    static RequestQueue backendQueue;

    /**
     * Called once per process start; queues of an earlier start are stopped and replaced.
     */
    public static synchronized void initQueues(Context context) {
        if (appQueue != null) {
            appQueue.stop();
            backendQueue.stop();
        }
        appQueue = Volley.newRequestQueue(context.getApplicationContext());
        backendQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static RequestQueue appQueue() {
        return appQueue;
    }

    public static RequestQueue backendQueue() {
        return backendQueue;
    }
}
