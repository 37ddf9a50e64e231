// Stand-in for the Google Maps API's Circle: a circle of a radius in metres on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final float strokeWidth;

    /**
     * Made by GoogleMap.addCircle.
     */
    public Circle(CircleOptions o) {
        center = o.center;
        radius = o.radius;
        strokeColor = o.strokeColor;
        strokeWidth = o.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
