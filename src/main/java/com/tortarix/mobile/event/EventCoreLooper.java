package com.tortarix.mobile.event;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background looper; once started it runs its initializer on its own thread, and later
 * work can be posted to its handler.
 */
public class EventCoreLooper extends HandlerThread {
    final ContentInitializer initializer;
    Handler handler;

    public EventCoreLooper(String name, ContentInitializer initializer) {
        super(name);
        this.initializer = initializer;
    }

    @Override
    protected void onLooperPrepared() {
        this.handler = new Handler(getLooper());
        this.handler.post(this.initializer);
    }
}
