package com.tortarix.mobile.widget;

import android.util.Log;

import com.tortarix.mobile.pages.PageSupport;

import org.json.JSONObject;

/**
 * The message widget: a clicked message runs the widget's configured "action" with
 * message_id and message_type added to its args.
 */
public class IMWidget extends WidgetItem {

    public IMWidget(String name, JSONObject config) {
        super(name, config);
    }

    public void onMessageClicked(String messageID, String messageType) {
        JSONObject action = this.config.optJSONObject("action");
        if (action == null) {
            return;
        }
        try {
            JSONObject run = new JSONObject(action.toString());
            run.getJSONObject("args").put("message_id", messageID).put("message_type", messageType);
            new PageSupport().processAction(run);
        } catch (Exception e) {
            Log.e("IMWidget", "message action failed", e);
        }
    }
}
