package com.tortarix.mobile.widget;

import org.json.JSONObject;

/**
 * A native widget the session config names ({"name", "type", ...}).
 */
public class WidgetItem {
    protected final String name;
    protected final JSONObject config;

    public WidgetItem(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }
}
