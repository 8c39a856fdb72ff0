/*
 * Stand-in for the AMap map SDK's Text: a text label kept on the stand-in map with its state.
 */
package com.amap.api.maps.model;

public class Text {
    private LatLng position;
    private String text;
    private float rotate;
    private final int zIndex;

    public Text(TextOptions options) {
        position = options.position;
        text = options.text;
        zIndex = (int) options.zIndex;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public float getRotate() { return rotate; }
    public void setRotate(float rotate) { this.rotate = rotate; }
    public int getZIndex() { return zIndex; }
}
