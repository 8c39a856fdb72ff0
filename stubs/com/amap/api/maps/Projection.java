/*
 * Stand-in for the AMap map SDK's Projection: turns a screen point of the map view into a
 * position, linearly around the camera target at the camera zoom (web-mercator scale,
 * 256 px tiles).
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition cp = map.getCameraPosition();
        double degPerPx = 360.0 / (256.0 * Math.pow(2, cp.zoom));
        double cx = map.viewWidth() / 2.0;
        double cy = map.viewHeight() / 2.0;
        return new LatLng(cp.target.latitude - (point.y - cy) * degPerPx,
                cp.target.longitude + (point.x - cx) * degPerPx);
    }
}
