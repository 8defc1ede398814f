package com.tortarix.mobile.notification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification message as it arrives in a launch intent's "notification_data".
 */
public class Stanza {
    String id;
    String type;
    String body;
    JSONObject memo;

    public void decodeFromJSONObject(JSONObject object) throws JSONException {
        this.id = object.optString("id", null);
        this.type = object.optString("type", null);
        this.body = object.optString("body", null);
        this.memo = object.optJSONObject("memo");
    }
}
