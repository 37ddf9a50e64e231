// Stand-in for the augmented-reality framework's PaintablePosition: paints an object moved to x,y, rotated and scaled.
package com.jwetherell.augmented_reality.ui.objects;

import android.graphics.Canvas;

public class PaintablePosition extends PaintableObject {
    private PaintableObject object;
    private float x, y, rotation, scale;

    public PaintablePosition(PaintableObject object, float x, float y, float rotation, float scale) {
        set(object, x, y, rotation, scale);
    }

    public void set(PaintableObject object, float x, float y, float rotation, float scale) {
        this.object = object;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.scale = scale;
    }

    @Override
    public float getWidth() {
        return object.getWidth() * scale;
    }

    @Override
    public float getHeight() {
        return object.getHeight() * scale;
    }

    @Override
    public void paint(Canvas canvas) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation);
        canvas.scale(scale, scale);
        object.paint(canvas);
        canvas.restore();
    }
}
