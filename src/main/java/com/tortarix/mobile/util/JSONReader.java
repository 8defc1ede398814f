package com.tortarix.mobile.util;

import org.json.JSONObject;

/**
 * Reads optional values from a JSONObject: a missing or null key gives the fallback, and so does a
 * value that cannot be read as the type asked for (readString gives any other value as text).
 */
public class JSONReader {

    public static String readString(JSONObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return fallback;
        }
        return object.optString(key, fallback);
    }

    public static JSONObject readJSONObject(JSONObject object, String key, JSONObject fallback) {
        if (object == null) {
            return fallback;
        }
        JSONObject value = object.optJSONObject(key);
        return value == null ? fallback : value;
    }

    public static int readInt(JSONObject object, String key, int fallback) {
        if (object == null) {
            return fallback;
        }
        return object.optInt(key, fallback);
    }
}
