/*
 * Stand-in for the AMap map SDK's MyLocationStyle: how the phone's own position is shown.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {
    long interval;
    int type;
    boolean show;

    public MyLocationStyle interval(long interval) { this.interval = interval; return this; }
    public MyLocationStyle myLocationType(int type) { this.type = type; return this; }
    public MyLocationStyle showMyLocation(boolean show) { this.show = show; return this; }

    public long getInterval() { return interval; }
    public int getMyLocationType() { return type; }
    public boolean isMyLocationShowing() { return show; }
}
