package com.tortarix.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortarix.mobile.widget.JApplication;

/**
 * Named text values kept on the device (SharedPreferences), so they survive restarts. Saving
 * null removes the name.
 */
public class JLocalStorage {
    static final String PREFERENCES_NAME = "tortarix_local_storage";
    SharedPreferences preferences;

    /**
     * Android keeps one SharedPreferences per name, so every handle sees the same values.
     */
    public static JLocalStorage storage() {
        return new JLocalStorage();
    }

    public JLocalStorage() {
        this.preferences = JApplication.globalContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String get(String name) {
        return this.preferences.getString(name, null);
    }

    public void save(String name, String value) {
        this.preferences.edit().putString(name, value).commit();
    }
}
