// Stand-in for the Baidu location SDK (com.baidu.location): a LocationClient's settings. They are
// kept but change nothing: the stand-in always gives one fix per start().
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    public String coorType = "gcj02";
    public int scanSpan;
    public boolean openGps;
    public LocationMode locationMode = LocationMode.Hight_Accuracy;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
