/*
 * Stand-in for the AMap map SDK's Circle: a circle kept on the stand-in map until removed.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Circle {
    private final CircleOptions options;
    private final List<Circle> owner;

    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }

    public void remove() {
        owner.remove(this);
    }
}
