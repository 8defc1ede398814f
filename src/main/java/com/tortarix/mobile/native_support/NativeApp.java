package com.tortarix.mobile.native_support;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A page the app shows with a native screen instead of a web stage, started with the args of the
 * web action that asked for it.
 */
public abstract class NativeApp {
    protected JSONObject args;

    public NativeApp(JSONObject args) {
        this.args = args;
    }

    public abstract void startNativeApp();

    /**
     * "id=5&shop_id=2" gives {id=5, shop_id=2}; values are URL-decoded, a name without "=" maps to "".
     */
    protected Map<String, String> getParamsMap(String queryString) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(Uri.decode(name), Uri.decode(value));
        }
        return params;
    }
}
