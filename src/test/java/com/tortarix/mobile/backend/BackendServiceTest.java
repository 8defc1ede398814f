/*
 * Robolectric tests of BackendService, the location service the app starts and binds.
 * launchAndBind launches the app, sets gps_notify in the loaded info and builds the service from
 * the intent the app started. It then hands the service's binder to the connection the app
 * registered, so app.getBackendService() answers. Tests feed fixes through the shadow
 * LocationManager, set the top running task to drive the keeper, and read the notification posted
 * under JBDLocationManager.LocationNotificationID. tearDown destroys the service after each test
 * that created one.
 */
package com.tortarix.mobile.backend;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.gps.JBDLocationManager;
import com.tortarix.mobile.pages.InfoLoader;

import devhost.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location service: the launcher starts and binds BackendService; the run does only
 * Android's part (creating the service, connecting it, reporting fixes and the top task).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {

    private Application app;
    private ServiceController<BackendService> service;
    private ShadowLocationManager locations;

    /** Launches the app, then creates the service it started and connects the connection it bound. */
    private void launchAndBind(boolean notify) throws Exception {
        app = Host.launch(null).get();
        // gps_notify is set before the service is created. False leaves the notification out, as
        // keeperShowsNoNotificationWhenInfoSaysSo checks.
        InfoLoader.infoLoader().getInfo().put("gps_notify", notify);
        // Robolectric records the started service without creating it, so the intent the app used
        // is taken here to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackendService.class, started).create();
        // Robolectric records bound connections without connecting them, so the first one is
        // connected by hand with the binder from onBind.
        shadowOf(app.getApplication()).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName(app, BackendService.class), service.get().onBind(started));
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private static Location fix(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix time is the current wall-clock time, which the timestamp assertion formats and
        // compares.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Reports a fix as the device would, more than the 5 s scan span after the previous one. */
    private void report(Location fix) {
        // Advancing the main looper 6 s first places the fix beyond the 5 s span after the
        // previous one. Elapsed realtime is then read from the advanced clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        // Idling runs whatever the listener posted to the main thread before the test reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject latest() throws Exception {
        String text = app.getBackendService().getLatestLocation();
        // getLatestLocation gives JSON text, or null before any fix is held.
        return text == null ? null : new JSONObject(text);
    }

    private void topTask(String packageName) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // Only topActivity's package is set. In these tests the app's own package puts the app on
        // top, and any other package does not.
        top.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(JBDLocationManager.LocationNotificationID);
    }

    private String shownText() {
        return shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void boundServiceHandsOutTheLatestFix() throws Exception {
        launchAndBind(true);
        // There is no fix yet, but binding has already started GPS listening.
        assertNull(latest());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > 0);

        Location gps = fix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737);
        gps.setAltitude(12.5);
        gps.setSpeed(1.5f);
        report(gps);

        JSONObject o = latest();
        assertEquals(31.2304, o.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, o.getDouble("longitude"), 1e-9);
        assertEquals(12.5, o.getDouble("altitude"), 1e-9);
        assertEquals(1.5, o.getDouble("velocity"), 1e-6);
        // A GPS-provider fix is labelled gps, with speed reported as velocity.
        assertEquals("gps", o.getString("locationType"));
        // timestamp is the fix time formatted as yyyy-MM-dd HH:mm:ss in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(gps.getTime())),
                o.getString("timestamp"));
    }

    @Test
    public void wifiFixCountsOnlyUntilAnotherFixIsHeld() throws Exception {
        launchAndBind(true);
        latest();
        report(fix(LocationManager.NETWORK_PROVIDER, 30.0, 120.0));
        JSONObject o = latest();
        // A network fix is labelled wf and carries no altitude.
        assertEquals("wf", o.getString("locationType"));
        assertFalse(o.has("altitude"));

        report(fix(LocationManager.GPS_PROVIDER, 31.0, 121.0));
        // After a GPS fix, a later network fix does not replace it, so the latitude stays 31.0.
        report(fix(LocationManager.NETWORK_PROVIDER, 29.0, 119.0));
        assertEquals(31.0, latest().getDouble("latitude"), 1e-9);
    }

    @Test
    public void keeperRunsLocationWithNotificationWhileAppIsOnTop() throws Exception {
        launchAndBind(true);
        topTask(app.getPackageName());
        // Once the app's package is the top task, the keeper starts location updates and posts the
        // notification; the test polls for it for up to 5 s.
        assertTrue(Host.pumpUntil(() -> shown() != null, 5000));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > 0);
        assertEquals("GPS辅助运行中", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        report(fix(LocationManager.GPS_PROVIDER, 31.0, 121.0));
        // After a fix the text starts with the update-time prefix. Polling waits until the text no
        // longer holds the unknown-time marker.
        assertTrue(Host.pumpUntil(() -> shownText().startsWith("更新时间: ") && !shownText().contains("未知"), 5000));

        // With another package on top, the keeper cancels the notification and removes the GPS
        // listeners.
        topTask("com.other.app");
        assertTrue(Host.pumpUntil(() -> shown() == null, 5000));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void keeperShowsNoNotificationWhenInfoSaysSo() throws Exception {
        launchAndBind(false);
        topTask(app.getPackageName());
        assertTrue(Host.pumpUntil(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > 0, 5000));
        // Pumps 2.5 s more after listening starts, giving the keeper time to post, before checking
        // that nothing was posted.
        Host.pump(2500);
        assertNull(shown());
    }

    @Test
    public void keeperLeavesLocationOffWhileGpsIsOff() throws Exception {
        launchAndBind(true);
        // With GPS disabled, the keeper starts neither network listening nor the notification,
        // even though the app is on top.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        topTask(app.getPackageName());
        Host.pump(3000);
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertNull(shown());
    }
}
