/*
 * Marker that paints a bitmap centred on its projected screen point, or the plain dot and label
 * when icon is null; the touch area grows with the icon.
 */
package pt.beware.bewaregameengine.lib.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A marker drawn as an icon centred on its place.
 */
public class IconMarker extends Marker {

    private final Bitmap icon;

    public IconMarker(String name, double lat, double lon, double alt, int color, Bitmap icon) {
        super(name, lat, lon, alt, color);
        this.icon = icon;
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        if (icon == null) {
            super.draw(canvas);
        } else if (isInView()) {
            canvas.drawBitmap(icon, getScreenX() - icon.getWidth() / 2f,
                    getScreenY() - icon.getHeight() / 2f, null);
        }
    }

    @Override
    protected float getHalfSize() {
        // E.g. a 40 by 64 icon gives 32, so touches up to 32 px from the centre on either axis hit
        // it.
        return icon == null ? super.getHalfSize() : Math.max(icon.getWidth(), icon.getHeight()) / 2f;
    }
}
