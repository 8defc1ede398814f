package com.tortarix.mobile.gps;

import android.content.Context;
import android.location.LocationManager;

/**
 * Tells JLocationKeeper whether the GPS helper is needed: only while the device's GPS provider
 * is switched on.
 */
public class JLocationHelper {

    private static JLocationHelper _helper;

    private final Context context;

    private JLocationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void initLocationHelper(Context context) {
        _helper = new JLocationHelper(context);
    }

    public static JLocationHelper helper() {
        return _helper;
    }

    public boolean isNeedGPSHelper() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
