// Stand-in for the Google Maps API's Polyline: a line on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final Runnable changed;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addPolyline; changed redraws the map.
     */
    public Polyline(PolylineOptions o, Runnable changed) {
        points = new ArrayList<>(o.points);
        width = o.width;
        color = o.color;
        this.changed = changed;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }
}
