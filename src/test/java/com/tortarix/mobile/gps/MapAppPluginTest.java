/*
 * Tests MapAppPlugin's bdmapnavigation and amapNavigation actions inside a launched app, with the
 * current location read through the bound BackendService. launch() does Android's part of starting
 * and binding the service by hand, shows the index page in a stage and takes the plugin from that
 * page's web view. reportFix moves the clock forward and simulates a GPS fix; navigate executes an
 * action with the fixed destination [39.9042, 116.4074] and returns what the stage then started.
 * Each test follows the same order: no fix, then a fix without the map app, which shows a dialog,
 * then the installed app, which is started with an intent.
 */
package com.tortarix.mobile.gps;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.mobile.view.StageHost;

import devhost.Backend;
import devhost.Host;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Map navigation: MapAppPlugin of a shown stage, executed as the Cordova host would, reading
 * the current location through the bound BackendService.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAppPluginTest {

    /**
     * Controls the created BackendService; tearDown destroys it after each test.
     */
    private ServiceController<BackendService> service;
    private StageActivity stage;
    private CordovaPlugin plugin;

    /** Launches the app, does Android's part of starting and binding its service, shows the first page. */
    @Before
    public void launch() throws Exception {
        Application app = Host.launch(null).get();
        // Makes ActivityManager report a single task whose top activity is StageActivity.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, StageActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        // The service the launch asked to start, built by Robolectric from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackendService.class, started).create();
        // Hands the service's binder to the first bound connection, which is Android's part of a
        // bind.
        shadowOf(app.getApplication()).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName(app, BackendService.class), service.get().onBind(started));
        String url = Backend.HOST + "/index.html";
        // Loads the index page and marks it finished, then opens the stage that shows it.
        CordovaWebView view = StageHost.loading(url);
        StageHost.finish(view, url);
        stage = StageHost.openStage();
        plugin = view.getPlugin("MapAppPlugin");
        // Drains earlier starts, so the next started activity can only be one the plugin asked
        // for.
        while (shadowOf(stage).getNextStartedActivityForResult() != null) {
            // the stage's own start, already followed
        }
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Installs a package as a device does: known to the package manager. */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Once installed, the package manager finds the package, which the plugin's installed
        // check relies on.
        shadowOf(stage.getPackageManager()).installPackage(info);
    }

    private void reportFix(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Both time fields carry the current clocks, so the fix is brand new when it arrives.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to listeners registered with LocationManager; idling then runs what
        // they posted.
        shadowOf((LocationManager) stage.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and returns what the stage was asked to start, or null. */
    private ShadowActivity.IntentForResult navigate(String action) throws Exception {
        // execute must return true, meaning the action name was recognised.
        assertTrue(plugin.execute(action, new JSONArray("[39.9042, 116.4074]"), new CallbackContext(null, null)));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(stage).getNextStartedActivityForResult();
    }

    private String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing; its text is read from the platform message
        // view.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void baiduNavigatesFromTheCurrentFixOnceInstalled() throws Exception {
        // With no fix held, the callback finishes with an error result and nothing is started.
        CallbackContext noFix = new CallbackContext(null, null);
        plugin.execute("bdmapnavigation", new JSONArray("[39.9042, 116.4074]"), noFix);
        assertTrue(noFix.isFinished() && !noFix.isOk());
        assertNull(shadowOf(stage).getNextStartedActivityForResult());

        reportFix(31.2304, 121.4737);
        assertNull(navigate("bdmapnavigation"));
        // With a fix but no app, only a dialog reports the missing client.
        assertEquals("没有安装百度地图客户端", dialogMessage());
        install("com.baidu.BaiduMap");
        ShadowActivity.IntentForResult started = navigate("bdmapnavigation");
        // The intent targets the installed package with a bdapp URI whose origin is the reported
        // fix and whose destination is the action's arguments.
        assertEquals(1000, started.requestCode);
        assertEquals("com.baidu.BaiduMap", started.intent.getPackage());
        assertEquals("bdapp", started.intent.getData().getScheme());
        assertTrue(started.intent.getDataString(), started.intent.getDataString().contains(
                "origin=latlng:31.2304,121.4737|name:当前位置&destination=latlng:39.9042,116.4074|"));
    }

    /** With a fix held the destination is read; AMap is sent the destination only, with no origin. */
    @Test
    public void amapNavigatesToTheDestinationOnceInstalled() throws Exception {
        // Without a fix nothing is launched, as with the other action.
        assertNull("no fix yet: nothing is launched", navigate("amapNavigation"));
        reportFix(31.2304, 121.4737);
        assertNull(navigate("amapNavigation"));
        assertEquals("没有安装高德地图客户端", dialogMessage());
        install("com.autonavi.minimap");
        ShadowActivity.IntentForResult started = navigate("amapNavigation");
        // The view intent carries the destination's latitude and longitude from the arguments and
        // no origin.
        assertEquals(2000, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals("com.autonavi.minimap", started.intent.getPackage());
        assertEquals("androidamap://navi?sourceApplication=appname&lat=39.9042&lon=116.4074&dev=0",
                started.intent.getDataString());
    }
}
