// Stand-in for the augmented-reality framework's CenteredIconMarker: a CenteredMarker drawn with a bitmap as its symbol.
package com.jwetherell.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class CenteredIconMarker extends CenteredMarker {
    protected Bitmap bitmap;

    public CenteredIconMarker(String name, double latitude, double longitude, double altitude, int color, Bitmap bitmap) {
        super(name, latitude, longitude, altitude, color);
        this.bitmap = bitmap;
    }

    @Override
    public synchronized void drawIcon(Canvas canvas) {
        if (bitmap != null) drawSymbol(canvas, bitmap);
        else super.drawIcon(canvas);
    }
}
