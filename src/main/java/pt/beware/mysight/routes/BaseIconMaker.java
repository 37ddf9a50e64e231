/*
 * Static helpers that draw marker bitmaps in code: a colored disc with a white centre dot, and a
 * discount badge made of a red circle under a promotion icon. The class is package-private and
 * abstract, so it is only used through its static members.
 */
package pt.beware.mysight.routes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renleren.common.CFApp;
import com.renleren.common.utils.ImageUtils;

import pt.beware.mysight.R;

abstract class BaseIconMaker {

    /**
     * Read once when the class loads, so CFApp's context must be ready before the first use.
     */
    protected static final float density = CFApp.getContext().getResources().getDisplayMetrics().density;

    public static Bitmap drawLocationBitmap(int sizeInDps, int color) {

        // Converts dp to pixels. For example, 20 dp at density 2 gives 40 px, a radius of 20 and a
        // dot radius of 10.
        int sizePx = (int) (sizeInDps * ImageUtils.getDensity());

        int radius = sizePx / 2;
        int dotRadius = radius / 2;

        Bitmap image = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();

        /* draw outside circle */
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);

        /* draw inside dot */
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, dotRadius, paint);

        return image;
    }

    public static Bitmap createDiscountIcon(int sizeInDps) {
        // The size is used directly as pixels here, with no density scaling, unlike
        // drawLocationBitmap.
        Bitmap bitmap = Bitmap.createBitmap(sizeInDps, sizeInDps, Bitmap.Config.ARGB_8888);

        /* add icon */
        Bitmap pinwheel = BitmapFactory.decodeResource(CFApp.getContext().getResources(), R.drawable.ic_promotion);
        Bitmap pinwheelScaled = Bitmap.createScaledBitmap(pinwheel, sizeInDps, sizeInDps, false);

        Canvas canvas = new Canvas(bitmap);

        // The circle is drawn first so that the scaled icon is painted over it.
        ImageUtils.drawCircle(canvas, Color.RED, sizeInDps);

        canvas.drawBitmap(pinwheelScaled, 0f, 0f, null);
        return bitmap;
    }
}
