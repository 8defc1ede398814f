package com.tortarix.mobile.gps;

import org.json.JSONObject;

/**
 * A location source polled by JLocationKeeper and read by BackendService.
 */
public interface LocationManagerInterface {

    boolean isAnyLocationRunning();

    String getLatestLocation();

    JSONObject getLatestJSONLocation();

    void refreshRunningNotification();

    void cancelRunningNotification();

    void stopAll();

    JLocationKeeper getLocationKeeper();

    void updateLocation();
}
