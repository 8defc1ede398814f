package com.tortarix.mobile.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.util.NetworkQueueManager;

/**
 * The application class: before any activity it starts the shared Processor and the Volley
 * queues, and it logs timing reports measured from its own start.
 */
public class JApplication extends android.app.Application {
    static final String TAG = "JApplication";
    static JApplication instance;

    long startAt;
    Handler mainHandler;

    public static JApplication globalApplication() {
        return instance;
    }

    public static Context globalContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startAt = System.currentTimeMillis();
        this.mainHandler = new Handler(Looper.getMainLooper());
        instance = this;
        Processor.initProcessor();
        NetworkQueueManager.initQueues(this);
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    /**
     * Logs the milliseconds since the application started.
     */
    public void reportFrom(String tag) {
        this.reportFrom(tag, this.startAt);
    }

    /**
     * Logs the milliseconds since the given time.
     */
    public void reportFrom(String tag, long since) {
        Log.i(TAG, String.format("[%s] %d ms", tag, System.currentTimeMillis() - since));
    }

    /**
     * Logs how long after the application's start the given time lies.
     */
    public void reportFromStart(String tag, long at) {
        Log.i(TAG, String.format("[%s] at %d ms", tag, at - this.startAt));
    }
}
