/*
 * Stand-in for the AMap map SDK's CameraUpdate: a camera move (new target and/or zoom).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;   // null keeps the current target
    final float zoom;      // NaN keeps the current zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
