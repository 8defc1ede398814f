// Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location), not served here.
package com.baidu.location;

/**
 * Receives the fixes a LocationClient delivers.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
