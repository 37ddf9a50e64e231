// Stand-in for the augmented-reality framework's CenteredMarker: a Marker whose symbol and label are centred on its point.
package com.jwetherell.augmented_reality.ui;

public class CenteredMarker extends Marker {
    public CenteredMarker(String name, double latitude, double longitude, double altitude, int color) {
        super(name, latitude, longitude, altitude, color);
    }
}
