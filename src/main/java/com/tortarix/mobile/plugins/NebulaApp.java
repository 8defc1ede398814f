/*
 * Builds, on each call, a fresh JSON object with the platform, the package name, the version name
 * and code, the OS release and the device model. It also adds the current session's name and host
 * when there is a session. A failed package lookup leaves out only the two version keys. A null
 * stack, or an IndexOutOfBoundsException from currentAppSession, leaves out only the two session
 * keys.
 */
package com.tortarix.mobile.plugins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.widget.JApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a page learns from /android/current_app.json: this app's package and version, the device
 * and the session the app is in.
 */
public class NebulaApp {

    public JSONObject info() throws JSONException {
        Context context = JApplication.globalContext();
        JSONObject info = new JSONObject();
        info.put("platform", "android");
        info.put("package", context.getPackageName());
        try {
            // The flags are 0 because only versionName and versionCode are read.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("version_name", pi.versionName);
            info.put("version_code", pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        ApplicationStack stack = ApplicationStack.stack();
        // Without an application stack there is no session to report, so session and host are left
        // out.
        if (stack != null) {
            try {
                AppSession session = stack.currentAppSession();
                info.put("session", session.getName());
                info.put("host", session.getHost());
            } catch (IndexOutOfBoundsException e) {
                // no session yet
            }
        }
        return info;
    }
}
