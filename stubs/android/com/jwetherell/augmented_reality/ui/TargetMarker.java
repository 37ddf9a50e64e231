// Stand-in for the augmented-reality framework's TargetMarker: a Marker drawn with its icon, or the shared AR marker image when it has none.
package com.jwetherell.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class TargetMarker extends Marker {
    public static Bitmap ArMarker;

    private final Bitmap icon;

    public TargetMarker(String name, double latitude, double longitude, double altitude, Bitmap icon) {
        super(name, latitude, longitude, altitude, Color.WHITE);
        this.icon = icon;
    }

    @Override
    public synchronized void drawIcon(Canvas canvas) {
        Bitmap b = icon != null ? icon : ArMarker;
        if (b != null) drawSymbol(canvas, b);
        else super.drawIcon(canvas);
    }
}
