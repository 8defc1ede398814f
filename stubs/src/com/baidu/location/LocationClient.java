// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), not served here: it
// hands on to Android's own LocationManager and delivers its fixes on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Locates through the GPS (when the option opens it) and network providers while started.
 */
public class LocationClient implements LocationListener {

    private final Context context;

    private final LocationManager locationManager;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();

    private LocationClientOption option = new LocationClientOption();

    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // In the Baidu SDK a scan span of 0 means one fix only. Here the span is Android's minimum
        // time between updates, so 0 asks each provider for updates as often as it gives them.
        for (String provider : providers()) {
            locationManager.requestLocationUpdates(provider, option.scanSpan, 0, this, Looper.getMainLooper());
        }
    }

    public synchronized void stop() {
        started = false;
        locationManager.removeUpdates(this);
    }

    /**
     * Asks for a fix now: the newest one Android knows is delivered later on the main thread.
     * Returns 0 when asked, 1 when the client is not started.
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        Location newest = null;
        for (String provider : providers()) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                newest = l;
            }
        }
        if (newest != null) {
            final Location fix = newest;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLocationChanged(fix);
                }
            });
        }
        // The Baidu SDK also answers 2 when no listener is registered and 6 for requests that come
        // too close together, but this stub returns 0 in those cases.
        return 0;
    }

    private List<String> providers() {
        List<String> all = locationManager.getAllProviders();
        List<String> used = new ArrayList<String>();
        if (option.openGps && all.contains(LocationManager.GPS_PROVIDER)) {
            used.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            used.add(LocationManager.NETWORK_PROVIDER);
        }
        return used;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!started) {
            return;
        }
        Address address = null;
        if (option.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                address = found == null || found.isEmpty() ? null : found.get(0);
            } catch (IOException e) {
                Log.w("LocationClient", "no address", e);
            }
        }
        BDLocation bdLocation = new BDLocation(location, address);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
