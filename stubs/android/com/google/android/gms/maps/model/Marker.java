// Stand-in for the Google Maps API's Marker: a point on a GoogleMap, with the state its options gave it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private final Marker[] shown;
    private final Runnable changed;
    private LatLng position;
    private String title;
    private boolean visible = true;
    final BitmapDescriptor icon;
    final float anchorU, anchorV, zIndex;

    /**
     * Made by GoogleMap.addMarker: owner is the map's marker list, shown[0] the marker whose info
     * window is open, changed redraws the map.
     */
    public Marker(String id, MarkerOptions o, List<Marker> owner, Marker[] shown, Runnable changed) {
        this.id = id;
        this.owner = owner;
        this.shown = shown;
        this.changed = changed;
        position = o.position;
        title = o.title;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        zIndex = o.zIndex;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Also the "position" property that ObjectAnimator drives.
     */
    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) hideInfoWindow();
        changed.run();
    }

    public void showInfoWindow() {
        shown[0] = this;
        changed.run();
    }

    public void hideInfoWindow() {
        if (shown[0] == this) shown[0] = null;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return shown[0] == this;
    }

    public void remove() {
        owner.remove(this);
        hideInfoWindow();
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + title + ", " + position + "}";
    }
}
