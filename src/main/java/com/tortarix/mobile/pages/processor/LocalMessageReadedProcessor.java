package com.tortarix.mobile.pages.processor;

import android.app.NotificationManager;
import android.content.Context;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ActionProcessor;

import org.json.JSONObject;

/**
 * A local message the page has shown is read: its notification (args "notify_id", by default the
 * one the app was opened from) is withdrawn.
 */
public class LocalMessageReadedProcessor extends ActionProcessor {
    public LocalMessageReadedProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        Integer from = Application.app.getFromNotification();
        int id = args.optInt("notify_id", from == null ? -1 : from);
        if (id >= 0) {
            NotificationManager nm = (NotificationManager) Application.app.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
    }
}
