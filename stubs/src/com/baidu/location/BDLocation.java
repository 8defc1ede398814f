// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), not served here: a fix
// from Android's own LocationManager, with the address Android's Geocoder finds for it.
package com.baidu.location;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One fix. getNetworkLocationType is null for a GPS fix, "cl" for a cell fix and "wf" for any
 * other network fix.
 */
public class BDLocation {

    private final Location location;

    private final Address address;

    public BDLocation(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public boolean hasAltitude() {
        return location.hasAltitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public float getSpeed() {
        return location.getSpeed();
    }

    /** The fix's time as "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
    }

    public String getAddrStr() {
        return address == null ? null : address.getAddressLine(0);
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    /** Android's Address has no city code, so this is the postal code. */
    public String getCityCode() {
        return address == null ? null : address.getPostalCode();
    }

    public String getCountry() {
        return address == null ? null : address.getCountryName();
    }

    public String getCountryCode() {
        return address == null ? null : address.getCountryCode();
    }

    public String getNetworkLocationType() {
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return null;
        }
        Bundle extras = location.getExtras();
        return extras != null && "cell".equals(extras.getString("networkLocationType")) ? "cl" : "wf";
    }
}
