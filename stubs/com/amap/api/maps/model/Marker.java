/*
 * Stand-in for the AMap map SDK's Marker: a marker kept on the stand-in map with its state.
 */
package com.amap.api.maps.model;

public class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private float rotateAngle;
    private int zIndex;
    private Object object;
    private boolean infoWindowShown;

    /**
     * The options' anchor and draggable flag are dropped here, while the SDK's marker keeps both.
     */
    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public float getRotateAngle() { return rotateAngle; }
    public void setRotateAngle(float angle) { rotateAngle = angle; }
    public int getZIndex() { return zIndex; }
    public void setZIndex(int zIndex) { this.zIndex = zIndex; }
    public Object getObject() { return object; }
    public void setObject(Object object) { this.object = object; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
}
