/*
 * Checks ExternalAppPlugin through the plugin instance a shown stage's Cordova host makes, by
 * reading the intents the stage starts. stagePlugin brings the app to a shown stage, and install
 * registers packages with Robolectric's package manager. open runs one plugin action and returns
 * the next started intent, and assertBrowses checks a browser intent. openApp targets an
 * installed, exported activity directly and otherwise falls back to the install_url page.
 */
package com.tortarix.mobile.plugins;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.tortarix.mobile.view.StageActivity;
import com.tortarix.mobile.view.StageHost;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * External apps: ExternalAppPlugin of a shown stage opening URLs and other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalAppPluginTest {

    /** Launches the app, shows its first page and returns the plugin its Cordova host makes. */
    static CordovaPlugin stagePlugin(String service) throws Exception {
        Host.launch(null);
        String url = Backend.HOST + "/index.html";
        // The page is loaded and its load finished before openStage shows the stage.
        CordovaWebView view = StageHost.loading(url);
        StageHost.finish(view, url);
        StageActivity stage = StageHost.openStage();
        CordovaPlugin plugin = view.getPlugin(service);
        // The plugin must belong to the stage just shown, so the intents it starts come from that
        // activity.
        assertSame(stage, plugin.cordova.getActivity());
        return plugin;
    }

    static void install(String pkg, String cls, boolean exported) {
        // One package with a single activity; exported decides whether openApp may start it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.exported = exported;
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{activity};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static Intent open(CordovaPlugin plugin, String action, Object arg) throws Exception {
        CallbackContext cb = new CallbackContext(null, null);
        // Each action takes its argument as the only element of the args array and must report
        // success, even when it falls back to a browser.
        assertTrue(plugin.execute(action, new JSONArray().put(arg), cb));
        assertTrue(cb.isOk());
        return Host.nextStarted();
    }

    static void assertBrowses(String url, Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(url), i.getData());
    }

    @Test
    public void opensUrlsAndExportedAppsElseTheInstallPage() throws Exception {
        CordovaPlugin plugin = stagePlugin("ExternalAppPlugin");
        // The URL, query included, is passed unchanged as the data of a browsable VIEW intent.
        assertBrowses("https://example.org/a?b=1", open(plugin, "openURL", "https://example.org/a?b=1"));

        install("org.example.maps", "org.example.maps.RouteActivity", true);
        install("org.example.notes", "org.example.notes.Hidden", false);
        String store = "https://store.example.org/app";
        // package and class name the activity, action and each params entry become the intent's
        // action and string extras, and install_url is the fallback.
        JSONObject args = new JSONObject().put("android", new JSONObject().put("package", "org.example.maps")
                .put("class", "org.example.maps.RouteActivity").put("install_url", store)
                .put("action", "org.example.ROUTE").put("params", new JSONObject().put("to", "Harbour")));
        Intent app = open(plugin, "openApp", args);
        assertEquals(new ComponentName("org.example.maps", "org.example.maps.RouteActivity"), app.getComponent());
        assertEquals("org.example.ROUTE", app.getAction());
        assertEquals("Harbour", app.getStringExtra("to"));

        // An installed but unexported activity is not started; the install page is opened instead.
        args.getJSONObject("android").put("package", "org.example.notes").put("class", "org.example.notes.Hidden");
        assertBrowses(store, open(plugin, "openApp", args));
        // A package that is not installed also falls back to the install page.
        args.getJSONObject("android").put("package", "org.example.absent");
        assertBrowses(store, open(plugin, "openApp", args));
    }
}
