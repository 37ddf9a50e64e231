// Stand-in for the augmented-reality framework's PaintableIcon: a bitmap scaled to a given size.
package com.jwetherell.augmented_reality.ui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PaintableIcon extends PaintableObject {
    private final Bitmap bitmap;

    public PaintableIcon(Bitmap bitmap, int width, int height) {
        this.bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    @Override
    public float getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public float getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void paint(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
}
