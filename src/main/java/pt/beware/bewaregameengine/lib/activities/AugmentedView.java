package pt.beware.bewaregameengine.lib.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import pt.beware.bewaregameengine.lib.R;
import pt.beware.bewaregameengine.lib.data.ARData;
import pt.beware.bewaregameengine.lib.objects.Marker;

/**
 * Draws the markers over the camera picture and finds the one in the sight, the column at the
 * screen's centre: that is the marker a shot hits.
 */
public class AugmentedView extends View {

    /** The marker in the sight, or null. */
    static Marker shot_marker;

    private final AugmentedReality ar;
    private final int sightHalfWidth;
    private Marker lastTarget;
    private int lastX = -1;

    public AugmentedView(AugmentedReality ar, Context context) {
        super(context);
        this.ar = ar;
        sightHalfWidth = getResources().getDimensionPixelSize(R.dimen.target_width) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        Marker target = null;
        float best = Float.MAX_VALUE;
        for (Marker m : ARData.getMarkers()) {
            m.update(width, getHeight());
            if (!m.isInView())
                continue;
            m.draw(canvas);
            float off = Math.abs(m.getScreenX() - width / 2f);
            if (off <= sightHalfWidth && off < best) {
                best = off;
                target = m;
            }
        }
        shot_marker = target;
        int x = target == null ? -1 : (int) target.getScreenX();
        // the sight moves (a layout pass) only when its marker or place changes
        if (target != lastTarget || x != lastX) {
            lastTarget = target;
            lastX = x;
            ar.updateTargetLocation(x, target == null ? -1 : (int) target.getScreenY(), target);
        }
    }
}
