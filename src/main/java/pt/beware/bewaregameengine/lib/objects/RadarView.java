/*
 * Draws the radar as a translucent disc, a wedge for the camera's view at the top, and a dot or
 * icon for each marker within ARData's radius, turned so the camera's heading points up. Marker
 * offsets come from getEast and getNorth, so calcRelativePosition must have run for them to be
 * current. Metres map to pixels by the ratio of the pixel radius to the ARData radius.
 */
package pt.beware.bewaregameengine.lib.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import pt.beware.bewaregameengine.lib.data.ARData;

/**
 * The radar: the markers within ARData's radius around the player, the way the camera looks
 * pointing up.
 */
public class RadarView extends View {

    private final int radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * @param radius radius of the radar in pixels, at most half the view's size
     */
    public RadarView(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The requested radius is capped at half the smaller side so the disc fits the view.
        float r = Math.min(radius, Math.min(cx, cy));
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(100, 0, 120, 0));
        canvas.drawCircle(cx, cy, r, paint);
        // the camera's field of view
        paint.setColor(Color.argb(110, 255, 255, 255));
        // Angles run clockwise from three o'clock, so -120 sweeping 60 covers 30 degrees each side
        // of straight up, matching Marker's 60 degree field of view.
        canvas.drawArc(bounds, -120, 60, true, paint);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, paint);

        // the camera's heading from true north
        float[] rot = ARData.getRotationMatrix();
        // The camera looks along the device's -z axis, whose east and north parts are -rot[2] and
        // -rot[5]; atan2 of them is the magnetic heading, and the declination turns it into a
        // heading from true north. Without a rotation matrix the heading is 0, so north is up.
        double h = (rot == null ? 0 : Math.atan2(-rot[2], -rot[5]))
                + Math.toRadians(ARData.getDeclination());
        // E.g. a 0.5 km radius drawn at 100 px gives 0.2 px per metre.
        double scale = r / (ARData.getRadius() * 1000.0);
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : ARData.getMarkers()) {
            if (!m.isOnRadar())
                continue;
            double e = m.getEast();
            double n = m.getNorth();
            // Rotating by the heading puts whatever lies straight ahead straight up: with heading
            // 90 degrees and a marker 100 m east, x stays cx and y is cy minus 100 times the
            // scale.
            float x = cx + (float) ((e * Math.cos(h) - n * Math.sin(h)) * scale);
            float y = cy - (float) ((e * Math.sin(h) + n * Math.cos(h)) * scale);
            // An icon is centred on the point; otherwise a 3 px dot is drawn.
            if (m.radarIcon != null)
                canvas.drawBitmap(m.radarIcon, x - m.radarIcon.getWidth() / 2f,
                        y - m.radarIcon.getHeight() / 2f, null);
            else
                canvas.drawCircle(x, y, 3, paint);
        }
    }
}
