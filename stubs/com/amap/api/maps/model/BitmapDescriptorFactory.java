/*
 * Stand-in for the AMap map SDK's BitmapDescriptorFactory: wraps a bitmap for a marker icon.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
