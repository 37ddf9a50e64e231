/*
 * Draws a filled star behind an ImageView's image. onDraw builds a star path centred in the view
 * and sized to its smaller side, fills it with the chosen colour, then lets ImageView draw the
 * image on top.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn over a many-pointed star badge of a given colour.
 */
public class StarWidget extends ImageView {

    private static final int SPIKES = 22;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StarWidget(Context context) {
        this(context, null);
    }

    public StarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colour 0 is fully transparent, so no star shows until setColor is called.
        paint.setColor(0);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float outer = Math.min(getWidth(), getHeight()) / 2f;
        // The inner radius is 0.8 of the outer, so the points stick out by a fifth of the radius.
        canvas.drawPath(createStar(SPIKES, new Point(getWidth() / 2, getHeight() / 2), outer, 0.8 * outer), paint);
        super.onDraw(canvas);
    }

    /** A closed star path: spikes points on the outer radius, with inner corners between them. */
    public static Path createStar(int spikes, Point center, float outerRadius, double innerRadius) {
        Path path = new Path();
        for (int i = 0; i < spikes * 2; i++) {
            double radius = i % 2 == 0 ? outerRadius : innerRadius;
            // Vertices alternate between outer and inner every PI/spikes radians, starting
            // straight up; with 22 spikes that gives 44 vertices about 8.2 degrees apart.
            double angle = Math.PI * i / spikes - Math.PI / 2;
            float x = (float) (center.x + radius * Math.cos(angle));
            float y = (float) (center.y + radius * Math.sin(angle));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        return path;
    }
}
