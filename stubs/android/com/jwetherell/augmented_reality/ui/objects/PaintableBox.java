// Stand-in for the augmented-reality framework's PaintableBox: a rectangle with a background and a border.
package com.jwetherell.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PaintableBox extends PaintableObject {
    private float width, height;
    private int borderColor, backgroundColor;
    private boolean fill;

    public PaintableBox(float width, float height, int borderColor, int backgroundColor, boolean fill) {
        set(width, height, borderColor, backgroundColor, fill);
    }

    public void set(float width, float height, int borderColor, int backgroundColor, boolean fill) {
        this.width = width;
        this.height = height;
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.fill = fill;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void paint(Canvas canvas) {
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, width, height, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        canvas.drawRect(0, 0, width, height, paint);
    }
}
