/*
 * Bridges a key-value store to the Cordova web layer: execute keeps the callback and arguments in
 * fields and routes "save" and "get" to methods that read them and call JLocalStorage.
 */
package com.tortarix.mobile.plugins;

import com.tortarix.mobile.util.JLocalStorage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class JLocalStoragePlugin extends CordovaPlugin {

    private CallbackContext callback;
    private JSONArray args;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        callback = callbackContext;
        this.args = args;
        boolean r = true;

        // A JSONException from either action, such as a missing argument, is reported as an error
        // and also makes execute return false.
        try {
            if (action.equals("save")) {
                save();
            } else if (action.equals("get")) {
                get();
            } else {
                r = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("JSON Error");
            r = false;
        }

        return r;
    }

    public void save() throws JSONException {
        String name = args.getString(0);
        String text = args.getString(1);
        JLocalStorage storage = JLocalStorage.storage();
        // Stores text under name, then answers with an empty success.
        storage.save(name, text);
        callback.success();
    }

    public void get() throws JSONException {
        String name = args.getString(0);
        JLocalStorage storage = JLocalStorage.storage();
        // The stored string for name is passed directly to success.
        String value = storage.get(name);
        callback.success(value);
    }
}
