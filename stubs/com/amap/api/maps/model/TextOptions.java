/*
 * Stand-in for the AMap map SDK's TextOptions: a text label placed on the map.
 */
package com.amap.api.maps.model;

import android.graphics.Typeface;

public class TextOptions {
    LatLng position;
    String text;
    int fontColor;
    int fontSize;
    int alignX, alignY;
    float zIndex;
    Typeface typeface;

    public TextOptions position(LatLng position) { this.position = position; return this; }
    public TextOptions text(String text) { this.text = text; return this; }
    public TextOptions fontColor(int color) { fontColor = color; return this; }
    public TextOptions fontSize(int size) { fontSize = size; return this; }
    public TextOptions align(int x, int y) { alignX = x; alignY = y; return this; }
    public TextOptions zIndex(float z) { zIndex = z; return this; }
    public TextOptions typeface(Typeface typeface) { this.typeface = typeface; return this; }
}
