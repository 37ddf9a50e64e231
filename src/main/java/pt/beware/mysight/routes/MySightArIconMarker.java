/*
 * Draws an augmented-reality marker made of an icon, a name-and-distance label and a translucent
 * black box behind both. draw() paints the box first and then calls the superclass draw, so the
 * box sits beneath whatever that paints. The text box, background, icon and their position holders
 * are created on first use and then updated with set() on later frames. Sizes scale with the
 * density from ImageUtils. In landscape every part is shifted and rotated by -90 degrees.
 */
package pt.beware.mysight.routes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.renleren.common.utils.ImageUtils;
import com.jwetherell.augmented_reality.activity.AugmentedReality;
import com.jwetherell.augmented_reality.ui.CenteredIconMarker;
import com.jwetherell.augmented_reality.ui.objects.PaintableBox;
import com.jwetherell.augmented_reality.ui.objects.PaintableBoxedText;
import com.jwetherell.augmented_reality.ui.objects.PaintableIcon;
import com.jwetherell.augmented_reality.ui.objects.PaintablePosition;

public class MySightArIconMarker extends CenteredIconMarker {

    public static final int ICON_SIZE = 50;
    public static final int MAX_WIDTH = 300;

    public MySightArIconMarker(String name, double latitude, double longitude, double altitude, int color, Bitmap bitmap) {
        super(name, latitude, longitude, altitude, color, bitmap);
        // Density is read once here, so a later density change isn't picked up.
        density = ImageUtils.getDensity();
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        if (canvas == null) {
            throw new NullPointerException();
        }
        drawBackground(canvas);
        super.draw(canvas);
    }

    /**
     * Field initialisers run after super(...) and before the constructor body, so this 0 is
     * replaced by the constructor's assignment.
     */
    private float density = 0;

    private PaintableBox paintableBackground;

    private PaintablePosition backgroundContainer;

    private void drawBackground(Canvas canvas) {

        // The box can be created here before drawText() first runs. getFontSize ignores h, so the
        // size is always 15 dp.
        if (textBox == null) {
            float h = Math.round(canvas.getHeight() / (10f)) + 1;
            String txt = getText();
            int fontSize = getFontSize(h);
            textBox = new PaintableBoxedText(txt, fontSize, MAX_WIDTH * density);
        }

        // Width is the text width plus 1.2 icon sizes, e.g. density 2.0, a 200 px text box and a
        // 100 px icon give 320 px. The height matches the text box.
        if (paintableBackground == null) {
            // Alpha 150 of 255 makes the black about 59% opaque.
            int color = Color.argb(150, 0, 0, 0);
            paintableBackground = new PaintableBox(
                    (float) (textBox.getWidth() + ICON_SIZE * density * 1.2), textBox.getHeight(),
                    0, color, true);
        } else {
            paintableBackground.set(
                    (float) (textBox.getWidth() + ICON_SIZE * density * 1.2), textBox.getHeight(),
                    0, Color.argb(150, 0, 0, 0), true);
        }

        float x, y;
        getScreenPosition().get(locationArray);
        x = locationArray[0];
        y = locationArray[1];
        if (AugmentedReality.landscape) {
            x = (x - textBox.getWidth() / (float) 2) + textBox.getHeight() / (float) 2;
            y -= textBox.getHeight() / (float) 2;
        } else {
            // gpsSymbol is created in drawIcon(), so until it exists the box is centred on the
            // marker. Once it exists, the box moves left by 1.2 icon widths to cover the icon,
            // e.g. x 500 with a 100 px icon becomes 380.
            if (gpsSymbol == null) {
                x -= textBox.getWidth() / (float) 2;
            } else {
                y -= textBox.getHeight() / (float) 2;
                x = (float) (x - gpsSymbol.getWidth() * 1.2);
            }
        }

        float angle = 0;
        if (AugmentedReality.landscape) {
            angle = -90f;
        }
        if (backgroundContainer == null)
            backgroundContainer = new PaintablePosition(paintableBackground, x, y, angle, 1f);
        else
            backgroundContainer.set(paintableBackground, x, y, angle, 1f);

        backgroundContainer.paint(canvas);
    }

    @Override
    public synchronized void drawIcon(Canvas canvas) {
        if (canvas == null || bitmap == null) {
            throw new NullPointerException();
        }

        if (gpsSymbol == null) {
            // The icon is scaled to a square of 50 dp, e.g. 100 px at density 2.0.
            gpsSymbol = new PaintableIcon(bitmap, (int) (ICON_SIZE * density), (int) (ICON_SIZE * density));
        }

        float x, y;
        getScreenPosition().get(locationArray);
        x = locationArray[0];
        y = locationArray[1];
        // In landscape the icon is centred horizontally and raised by its full height. In portrait
        // only the horizontal centring applies.
        if (AugmentedReality.landscape) {
            x = x - gpsSymbol.getWidth() / (float) 2;
            y = y - gpsSymbol.getHeight();
        } else {
            x = x - gpsSymbol.getWidth() / (float) 2;
        }

        float angle = 0;
        if (AugmentedReality.landscape) {
            angle = -90f;
        }
        if (symbolContainer == null) {
            symbolContainer = new PaintablePosition(gpsSymbol, x, y, angle, 1f);
        } else {
            symbolContainer.set(gpsSymbol, x, y, angle, 1f);
        }

        symbolContainer.paint(canvas);
    }

    @Override
    public synchronized void drawText(Canvas canvas) {
        if (canvas == null)
            throw new NullPointerException();

        // The label is rebuilt every frame, so it follows the latest distance.
        String txt = getText();
        if (textBox == null) {
            textBox = getBoxedText(getText(), canvas.getHeight());
        } else {
            setBoxedText(canvas, txt);
        }

        textBox.setFill(true);
        textBox.setColor(Color.RED);

        float x, y;
        getScreenPosition().get(locationArray);
        x = locationArray[0];
        y = locationArray[1];
        if (AugmentedReality.landscape) {
            x = (x - textBox.getWidth() / (float) 2) + textBox.getHeight() / (float) 2;
            y -= textBox.getHeight() / (float) 2;
        } else {
            // With an icon present, x stays at the marker's screen x, which is the icon's
            // horizontal centre, and only y is raised by half the text height.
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
     * Below 1000 m the distance is shown in metres, e.g. 850 gives "850 m". Otherwise it is
     * divided by 1000, so 2500 is formatted as 2.5 with " km". The name is on the first line.
     */
    private String getText() {
        String txt = null;
        if (distance < 1000.0) {
            txt = name + "\n" + DECIMAL_FORMAT.format(distance) + " m";
        } else {
            double d = distance / 1000.0;
            txt = name + "\n" + DECIMAL_FORMAT.format(d) + " km";
        }
        return txt;
    }

    /**
     * Ignores h and always returns 15 dp, e.g. 30 px at density 2.0.
     */
    private int getFontSize(float h) {
        return ImageUtils.dp2px(15);
    }

    protected PaintableBoxedText getBoxedText(String txt, double height) {
        float h = Math.round(height / (10f)) + 1;
        // Text wraps at 300 dp, e.g. 600 px at density 2.0, and is drawn in white.
        return new PaintableBoxedText(txt, getFontSize(h), MAX_WIDTH * density, 0, 0, Color.rgb(255, 255, 255));
    }

    /**
     * Updates the existing box in place, so no new box is created on each frame.
     */
    private void setBoxedText(Canvas canvas, String txt) {
        float h = Math.round(canvas.getHeight() / (10f)) + 1;
        textBox.set(txt, getFontSize(h), MAX_WIDTH * density, 0, 0, Color.rgb(255, 255, 255));
    }
}
