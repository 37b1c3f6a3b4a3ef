// Stand-in for the Baidu location SDK (com.baidu.location): a LocationClient's settings. The stand-in
// ignores them: it always gives one fix per start().
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setLocationMode(LocationMode locationMode) {
    }
}
