/*
 * Draws a green rectangle outline inset from the view's edges, using the line height given at
 * construction as both the stroke width and the inset.
 */
package pt.beware.bewaregameengine.lib.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class TargetView extends View {

    private Paint paint;
    private int line_height;
    
    public TargetView(Context context, int line_height) {
        super(context);
        this.line_height = line_height;
        this.paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line_height);
        // With line_height 4 on a 100x50 view, the rectangle spans (4,4) to (96,46), keeping the
        // centred stroke inside the bounds.
        Rect r = new Rect(line_height, line_height, getWidth() - line_height, getHeight() - line_height);
        canvas.drawRect(r, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
