package pt.beware.bewaregameengine.lib.objects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Bitmap;
import android.location.Location;

import pt.beware.bewaregameengine.lib.data.ARData;

/**
 * A place shown on the AR screen: a dot with its name where the camera sees it.
 */
public class Marker {

    private static final double EARTH_RADIUS = 6371000;
    /** Horizontal field of view of the camera held upright, in radians. */
    private static final double FIELD_OF_VIEW = Math.toRadians(60);
    private static final float DOT_RADIUS = 12;

    protected final String name;
    protected final double latitude;
    protected final double longitude;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Drawn on the radar in place of a dot, when set. */
    public Bitmap radarIcon;

    private boolean fixedAtCenter;
    /** Metres from the player. */
    private double distance;
    /** East and north of the player, in metres (true north). */
    private double east, north;
    private float screenX, screenY;
    private boolean inView;

    /**
     * The marker stands at the player's height: alt is not used.
     */
    public Marker(String name, double lat, double lon, double alt, int color) {
        this.name = name;
        this.latitude = lat;
        this.longitude = lon;
        paint.setColor(color);
        paint.setTextSize(24);
    }

    public String getName() {
        return name;
    }

    /** Draw the marker at the screen's vertical centre, wherever the camera points up or down. */
    public void setFixedAtCenter(boolean fixedAtCenter) {
        this.fixedAtCenter = fixedAtCenter;
    }

    public synchronized double getEast() {
        return east;
    }

    public synchronized double getNorth() {
        return north;
    }

    public synchronized float getScreenX() {
        return screenX;
    }

    public synchronized float getScreenY() {
        return screenY;
    }

    public synchronized boolean isInView() {
        return inView;
    }

    /** Within the radar's radius. */
    public synchronized boolean isOnRadar() {
        return distance <= ARData.getRadius() * 1000;
    }

    public synchronized void calcRelativePosition(Location from) {
        float[] d = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, d);
        distance = d[0];
        east = Math.toRadians(longitude - from.getLongitude())
                * Math.cos(Math.toRadians(from.getLatitude())) * EARTH_RADIUS;
        north = Math.toRadians(latitude - from.getLatitude()) * EARTH_RADIUS;
    }

    /**
     * Projects the marker on a camera view of the given size, with the device rotation in ARData.
     */
    public synchronized void update(int width, int height) {
        inView = false;
        float[] r = ARData.getRotationMatrix();
        if (r == null || width == 0 || !isOnRadar())
            return;
        // true north to magnetic north, the sensors' frame
        double dec = Math.toRadians(ARData.getDeclination());
        double e = east * Math.cos(dec) - north * Math.sin(dec);
        double n = east * Math.sin(dec) + north * Math.cos(dec);
        // world to device coordinates (the transpose of r); the camera looks along -z
        double x = r[0] * e + r[3] * n;
        double y = r[1] * e + r[4] * n;
        double z = r[2] * e + r[5] * n;
        if (z >= 0)
            return;
        double focal = width / 2.0 / Math.tan(FIELD_OF_VIEW / 2);
        screenX = (float) (width / 2.0 + focal * x / -z);
        screenY = fixedAtCenter ? height / 2f : (float) (height / 2.0 - focal * y / -z);
        inView = screenX >= 0 && screenX <= width && screenY >= 0 && screenY <= height;
    }

    public synchronized void draw(Canvas canvas) {
        if (!inView)
            return;
        canvas.drawCircle(screenX, screenY, DOT_RADIUS, paint);
        canvas.drawText(name, screenX + DOT_RADIUS * 1.5f, screenY, paint);
    }

    /** Half the width and height of what draw() paints, for touches. */
    protected float getHalfSize() {
        return DOT_RADIUS * 2;
    }

    public synchronized boolean handleClick(float x, float y) {
        return inView && Math.abs(x - screenX) <= getHalfSize()
                && Math.abs(y - screenY) <= getHalfSize();
    }
}
