package com.tortarix.mobile.gps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the location JSON that LocationManagerInterface.getLatestLocation hands out.
 */
public class JLocationManager {

    /**
     * Returns an empty object for null or unreadable text, so a caller's getDouble throws
     * JSONException rather than a NullPointerException.
     */
    public static JSONObject parseJSONLocation(String text) {
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
