package com.tortarix.mobile.gps;

/**
 * Decides, in place of the foreground-app check, whether JLocationKeeper keeps location running.
 */
public interface JLocationKeeperAdaptor {

    boolean shouldKeepGPS();
}
