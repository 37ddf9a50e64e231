// Stand-in for the augmented-reality framework's PaintableObject: something of a size that paints itself at the canvas origin.
package com.jwetherell.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class PaintableObject {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public abstract float getWidth();

    public abstract float getHeight();

    public abstract void paint(Canvas canvas);

    public void setFill(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }
}
