// Stand-in for the augmented-reality framework's Marker: a named place, its distance from the current location, drawn as a symbol with a boxed "name / distance" label at its screen position.
package com.jwetherell.augmented_reality.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

import com.jwetherell.augmented_reality.common.Vector;
import com.jwetherell.augmented_reality.ui.objects.PaintableBoxedText;
import com.jwetherell.augmented_reality.ui.objects.PaintableIcon;
import com.jwetherell.augmented_reality.ui.objects.PaintableObject;
import com.jwetherell.augmented_reality.ui.objects.PaintablePosition;

import java.text.DecimalFormat;

public class Marker {
    protected static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    public Bitmap radarIcon;
    protected final String name;
    protected final double latitude, longitude, altitude;
    protected final int color;
    /** Metres from ARData's current location. */
    protected double distance;
    protected PaintableBoxedText textBox;
    protected PaintablePosition textContainer, symbolContainer;
    protected PaintableObject gpsSymbol;
    protected final float[] locationArray = new float[3];
    private final Vector screenPosition = new Vector();

    public Marker(String name, double latitude, double longitude, double altitude, int color) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public synchronized double getDistance() {
        return distance;
    }

    public synchronized void calcDistance(Location from) {
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, result);
        distance = result[0];
    }

    public Vector getScreenPosition() {
        return screenPosition;
    }

    protected static float dp(float v) {
        return v * DENSITY;
    }

    public synchronized void draw(Canvas canvas) {
        drawIcon(canvas);
        drawText(canvas);
    }

    /**
     * A dot of the marker's colour on its screen position.
     */
    public synchronized void drawIcon(Canvas canvas) {
        getScreenPosition().get(locationArray);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        canvas.drawCircle(locationArray[0], locationArray[1], dp(6), p);
    }

    /**
     * The bitmap, 40dp square, centred on the screen position.
     */
    protected void drawSymbol(Canvas canvas, Bitmap bitmap) {
        if (gpsSymbol == null) gpsSymbol = new PaintableIcon(bitmap, (int) dp(40), (int) dp(40));
        getScreenPosition().get(locationArray);
        float x = locationArray[0] - gpsSymbol.getWidth() / 2, y = locationArray[1] - gpsSymbol.getHeight() / 2;
        if (symbolContainer == null) symbolContainer = new PaintablePosition(gpsSymbol, x, y, 0, 1);
        else symbolContainer.set(gpsSymbol, x, y, 0, 1);
        symbolContainer.paint(canvas);
    }

    /**
     * "name", then the distance in m (km from 1000 m), boxed and centred below the symbol.
     */
    public synchronized void drawText(Canvas canvas) {
        String txt = name + "\n" + (distance < 1000 ? DECIMAL_FORMAT.format(distance) + " m" : DECIMAL_FORMAT.format(distance / 1000) + " km");
        if (textBox == null) textBox = getBoxedText(txt, dp(14), canvas.getHeight());
        else textBox.set(txt, dp(14), dp(280));
        getScreenPosition().get(locationArray);
        float x = locationArray[0] - textBox.getWidth() / 2;
        float y = locationArray[1] + (gpsSymbol != null ? gpsSymbol.getHeight() / 2 : dp(6)) + dp(4);
        if (textContainer == null) textContainer = new PaintablePosition(textBox, x, y, 0, 1);
        else textContainer.set(textBox, x, y, 0, 1);
        textContainer.paint(canvas);
    }

    protected PaintableBoxedText getBoxedText(String txt, float h, double height) {
        return new PaintableBoxedText(txt, h, dp(280));
    }
}
