/*
 * Holds the widgets built from a session config array, keyed by name in config order.
 * updateWidgetByConfig replaces the whole set, getWidgetItemNamed reads it and appLogout empties
 * it, each holding the instance lock.
 */
package com.tortarix.mobile.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the widgets named by the session config; logging out drops them.
 */
public class Manager {
    final Map<String, WidgetItem> widgets = new LinkedHashMap<String, WidgetItem>();

    public synchronized void updateWidgetByConfig(JSONArray config) throws JSONException {
        // The map is cleared before parsing, so a JSONException partway through leaves only the
        // entries read before it.
        this.widgets.clear();
        for (int i = 0; i < config.length(); i++) {
            JSONObject item = config.getJSONObject(i);
            String name = item.getString("name");
            // An entry becomes an IMWidget when its "type" is "im", or when it has no type and its
            // name is "im". For example, {'name':'im'} yields an IMWidget.
            WidgetItem widget = "im".equals(item.optString("type", name)) ? new IMWidget(name, item) : new WidgetItem(name, item);
            // A repeated name replaces the earlier widget but keeps the position where that name
            // was first inserted.
            this.widgets.put(name, widget);
        }
    }

    public synchronized WidgetItem getWidgetItemNamed(String name) {
        return this.widgets.get(name);
    }

    public synchronized void appLogout() {
        this.widgets.clear();
    }
}
