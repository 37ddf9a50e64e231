// Stand-in for the Google Maps API's CameraUpdate: a camera move, worked out on the Web Mercator projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move, for a map of w by h pixels whose 256-dp world is tile pixels wide at zoom 0.
     */
    CameraPosition apply(CameraPosition current, int w, int h, float tile) {
        if (bounds == null) {
            float z = Float.isNaN(zoom) ? current.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
            return CameraPosition.fromLatLngZoom(target != null ? target : current.target, z);
        }
        if (w == 0 || h == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double x0 = x(bounds.southwest.longitude), x1 = x(bounds.northeast.longitude);
        double y0 = y(bounds.northeast.latitude), y1 = y(bounds.southwest.latitude);
        double zx = log2(Math.max(1, w - 2 * padding) / ((x1 - x0) * tile));
        double zy = log2(Math.max(1, h - 2 * padding) / ((y1 - y0) * tile));
        float z = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zx, zy)));
        return CameraPosition.fromLatLngZoom(new LatLng(lat((y0 + y1) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2), z);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /**
     * Longitude to the world's x, 0..1 from west to east.
     */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude to the world's y, 0..1 from north to south.
     */
    static double y(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
