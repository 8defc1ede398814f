/*
 * Lets the web layer hand off to other Android apps. openURL fires a browsable VIEW intent for a
 * given URL. openApp reads an "android" description (package, class, install URL, optional action,
 * extras) and launches that activity explicitly when the package is installed and the activity is
 * exported. When the package is missing, the activity is not exported or the launch throws, it
 * opens the install URL instead. Both report success after starting an intent.
 */
package com.tortarix.mobile.plugins;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tortarix.mobile.Application;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAppPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean r = true;
        if (action.equals("openURL")) {
            openURL(args, callbackContext);
        } else if (action.equals("openApp")) {
            openApp(args, callbackContext);
        } else {
            r = false;
        }
        return r;
    }

    @PluginMethod
    public void openURL(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        Intent i = new Intent(Intent.ACTION_VIEW);
        // CATEGORY_BROWSABLE restricts the handlers to activities that may be opened from a link.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(path));
        this.cordova.getActivity().startActivity(i);
        callbackContext.success();
    }

    @PluginMethod
    public void openApp(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The package, class, install_url and params keys are required and throw JSONException
        // when absent; action is optional and stays null when missing.
        JSONObject androidArgs = args.getJSONObject(0).getJSONObject("android");
        String packageName = androidArgs.getString("package");
        String className = androidArgs.getString("class");
        String installURL = androidArgs.getString("install_url");
        String actionName = androidArgs.optString("action", null);
        JSONObject params = androidArgs.getJSONObject("params");

        if (Application.app.isApplicationInstalled(packageName)) {
            Intent intent = new Intent();
            if (actionName != null) {
                intent.setAction(actionName);
            }

            ComponentName component = new ComponentName(packageName, className);
            intent.setComponent(component);

            // Each params entry becomes a string extra on the intent under the same key.
            Iterator<String> ite = params.keys();
            while (ite.hasNext()) {
                String key = ite.next();
                intent.putExtra(key, params.getString(key));
            }

            try {
                // A non-exported activity is turned into a SecurityException, so it takes the same
                // fallback as a failed startActivity.
                if (!isExportedActivity(component)) {
                    throw new SecurityException(component.flattenToShortString());
                }
                this.cordova.getActivity().startActivity(intent);
            } catch (Exception e) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(installURL));
                this.cordova.getActivity().startActivity(i);
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(installURL));
            this.cordova.getActivity().startActivity(i);
        }

        callbackContext.success();
    }

    /**
     * Looks up the activity with no extra flags; a component the package manager cannot find
     * counts as not exported.
     */
    private boolean isExportedActivity(ComponentName component) {
        try {
            ActivityInfo info = this.cordova.getActivity().getPackageManager().getActivityInfo(component, 0);
            return info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
