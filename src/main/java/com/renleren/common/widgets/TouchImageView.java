/*
 * Displays its drawable through a matrix composed of base, which fits the whole image centred in
 * the view, and zoom, the user's scale and pan on top in view pixels. Pinches and double taps
 * scale zoom through zoomBy, drags translate it, and each change ends in apply. apply composes the
 * two matrices, pushes the image back against the view's edges and sets the result. reset rebuilds
 * base whenever the drawable or the view size changes.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image and lets the user zoom it (pinch or double tap) and pan it.
 * A single tap still reaches the click listener.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix base = new Matrix();
    /**
     * Zoom and pan in view pixels, post-concatenated after base; apply also adds its edge
     * corrections here, so a clamp carries into the next gesture.
     */
    private final Matrix zoom = new Matrix();
    private final Matrix shown = new Matrix();
    /**
     * The image's rectangle in view pixels as last shown; canScrollHorizontally reads it.
     */
    private final RectF bounds = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Total zoom over the fitted size, kept between 1 and MAX_ZOOM by zoomBy.
     */
    private float scale = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type the view ignores setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once no second tap follows, so a double tap zooms without also
                // clicking.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: any zoom above 1 goes back to 1 (factor 1/scale), otherwise it zooms to
                // 2.5 around the tap.
                zoomBy((scale > 1f ? 1f : DOUBLE_TAP_ZOOM) / scale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the finger's travel reversed (previous minus current), so negating
                // them moves the image with the finger; apply then clamps it.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /** Back to the whole image fitted and centred in the view. */
    private void reset() {
        Drawable d = getDrawable();
        // Zero width also covers calls made from the superclass constructor, before this class's
        // matrices exist; the size change that follows runs reset again.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom.reset();
        scale = 1f;
        apply();
    }

    private void zoomBy(float factor, float x, float y) {
        // Clamps the total, not the factor: at scale 3 a factor of 2 gives target 4 and a
        // post-scale of 4/3, and a pinch that would go below 1 lands exactly on 1.
        float target = Math.max(1f, Math.min(MAX_ZOOM, scale * factor));
        zoom.postScale(target / scale, target / scale, x, y);
        scale = target;
        apply();
    }

    /** Shows base then zoom, keeping the image over the view: centred when smaller, edge to edge when larger. */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        shown.set(base);
        shown.postConcat(zoom);
        bounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        shown.mapRect(bounds);
        // Smaller than the view: the shift that centres it, e.g. view 1000, image 600 at left 100
        // gives 200 - 100 = 100. Larger: pull back whichever edge has come inside, e.g. left 50,
        // right 2050 gives -50; at most one term is non-zero.
        float dx = bounds.width() <= getWidth() ? (getWidth() - bounds.width()) / 2 - bounds.left
                : Math.min(0, -bounds.left) + Math.max(0, getWidth() - bounds.right);
        float dy = bounds.height() <= getHeight() ? (getHeight() - bounds.height()) / 2 - bounds.top
                : Math.min(0, -bounds.top) + Math.max(0, getHeight() - bounds.bottom);
        // The shift goes into zoom as well as shown and bounds, so later gestures start from the
        // corrected position.
        zoom.postTranslate(dx, dy);
        shown.postTranslate(dx, dy);
        bounds.offset(dx, dy);
        setImageMatrix(shown);
    }

    /** Lets a parent pager scroll only once the image has no more to show in that direction. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Half a pixel of slack absorbs float rounding, so an image resting exactly at an edge
        // lets the pager scroll.
        return direction < 0 ? bounds.left < -0.5f : bounds.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Both detectors see every event, and consuming them all keeps the rest of each gesture
        // coming to this view.
        return true;
    }
}
