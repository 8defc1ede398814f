package com.tortarix.mobile.event;

import android.content.Context;
import android.util.Log;

import com.tortarix.mobile.content.ContentNode;

import java.sql.SQLException;

/**
 * Prepares the content store (ContentNode.app()) when run, on the backend event thread.
 */
public class ContentInitializer implements Runnable {
    Context context;

    public ContentInitializer(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            ContentNode.initNode(context);
        } catch (SQLException e) {
            Log.e("ContentInitializer", "content store not ready: " + e);
        }
    }
}
