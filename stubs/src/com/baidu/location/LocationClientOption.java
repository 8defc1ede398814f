// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), not served here.
package com.baidu.location;

/**
 * The options a LocationClient locates with.
 */
public class LocationClientOption {

    /** How a client locates; high accuracy uses GPS as well as the network. */
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;

    String coorType;

    int scanSpan;

    boolean isNeedAddress;

    LocationMode locationMode = LocationMode.Hight_Accuracy;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Recorded only: the stand-in reports the coordinates Android gives, with no datum shift. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes while started. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
