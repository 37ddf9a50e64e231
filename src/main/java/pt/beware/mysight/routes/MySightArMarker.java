/*
 * Draws an augmented-reality marker with text only. drawIcon() is empty, and drawText() builds or
 * updates a boxed label holding the name and distance, with a translucent black background. The
 * label is placed around the marker's screen position and rotated by -90 degrees in landscape.
 */
package pt.beware.mysight.routes;

import android.graphics.Canvas;
import android.graphics.Color;

import com.renleren.common.utils.ImageUtils;
import com.jwetherell.augmented_reality.activity.AugmentedReality;
import com.jwetherell.augmented_reality.ui.CenteredMarker;
import com.jwetherell.augmented_reality.ui.objects.PaintableBoxedText;
import com.jwetherell.augmented_reality.ui.objects.PaintablePosition;

public class MySightArMarker extends CenteredMarker {

    private float density = 0;

    public MySightArMarker(String name, double latitude, double longitude,
                           double altitude) {
        // Passes 0 as the colour to CenteredMarker.
        super(name, latitude, longitude, altitude, 0);
        density = ImageUtils.getDensity();
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Left empty so the marker shows no icon.
     */
    @Override
    public synchronized void drawIcon(Canvas canvas) {

    }

    public static final int MAX_WIDTH = 300;

    @Override
    public synchronized void drawText(Canvas canvas) {
        if (canvas == null) {
            throw new NullPointerException();
        }

        String txt = null;
        // Below 1000 the distance is shown in metres; otherwise it is divided by 1000 and labelled
        // km.
        if (distance < 1000.0) {
            txt = name + "\n" + DECIMAL_FORMAT.format(distance) + " m";
        } else {
            double d = distance / 1000.0;
            txt = name + "\n" + DECIMAL_FORMAT.format(d) + " km";
        }

        float h = Math.round(canvas.getHeight() / (10f)) + 1;

        // The first frame creates the box with its colours through getBoxedText. Later frames pass
        // only the text, font size and width to set().
        if (textBox == null) {
            textBox = getBoxedText(txt, h, canvas.getHeight());
        } else {
            textBox.set(txt, getFontSize(h), MAX_WIDTH * density);
        }

        textBox.setFill(true);
        textBox.setColor(Color.RED);

        float x, y;
        getScreenPosition().get(locationArray);
        x = locationArray[0];
        y = locationArray[1];
        // In landscape, e.g. a 200 by 60 px box at x 500, y 300 is placed at x 430, y 270 before
        // the -90 degree rotation.
        if (AugmentedReality.landscape) {
            x = (x - textBox.getWidth() / (float) 2)
                    + textBox.getHeight() / (float) 2;
            y -= textBox.getHeight() / (float) 2;
        } else {
            if (gpsSymbol == null) {
                x -= textBox.getWidth() / (float) 2;
            } else {
                // The x should not change here, paint _on top_
                y -= textBox.getHeight() / (float) 2;
            }
        }

        float angle = 0;
        if (AugmentedReality.landscape) {
            angle = -90;
        }
        if (textContainer == null) {
            textContainer = new PaintablePosition(textBox, x, y, angle, 1);
        } else {
            textContainer.set(textBox, x, y, angle, 1);
        }
        textContainer.paint(canvas);
    }

    /**
     * Ignores h and always returns 15 dp.
     */
    private int getFontSize(float h) {
        return ImageUtils.dp2px(15);

    }

    @Override
    protected PaintableBoxedText getBoxedText(String txt, float h,
                                              double height) {
        // Text wraps at 300 dp scaled by density, e.g. 600 px at density 2.0, over a black
        // background at alpha 150 with white text.
        return new PaintableBoxedText(txt, getFontSize(h), MAX_WIDTH * density,
                0, Color.argb(150, 0, 0, 0), Color.rgb(255, 255, 255));
    }
}
