/*
 * Reads display metrics from the app context and draws simple bitmaps on the calling thread:
 * filled circles, text scaled to fill a canvas, and drawables recolored into one colour. The
 * conversions use the app resources' density and screen configuration, not those of any one
 * activity.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.renleren.common.CFApp;

/**
 * Screen metrics and small bitmap helpers.
 */
public class ImageUtils {

    public static DisplayMetrics getDisplayMetrics() {
        return CFApp.getContext().getResources().getDisplayMetrics();
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    /** dp to px with the app's display density, truncated. */
    public static int dp2px(float dp) {
        // For example, 10 dp at density 2.625 gives 26.25, which becomes 26 px.
        return (int) (dp * getDensity());
    }

    /** The screen size class (Configuration.SCREENLAYOUT_SIZE_*). */
    public static int getScreenLayout() {
        // Keeps only the size bits of screenLayout, dropping the long and layout-direction bits.
        return CFApp.getContext().getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** A filled circle of the given colour in a square canvas of the given size. */
    public static void drawCircle(Canvas canvas, int color, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The circle is centred at the middle with radius size/2, so it touches all four edges;
        // size 48 gives centre (24,24) and radius 24.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    }

    public static Bitmap getCircleBitmap(int diameterPx, int color) {
        // ARGB_8888 leaves the corners outside the circle transparent.
        Bitmap bitmap = Bitmap.createBitmap(diameterPx, diameterPx, Bitmap.Config.ARGB_8888);
        drawCircle(new Canvas(bitmap), color, diameterPx);
        return bitmap;
    }

    public static BitmapDrawable getCircleBitmapDrawable(Resources res, int sizePx, int color) {
        return new BitmapDrawable(res, getCircleBitmap(sizePx, color));
    }

    /** Draws the text centred, as large as the canvas lets it be. */
    public static void placeTextFillingCanvas(Canvas canvas, String text, int color, Typeface typeface) {
        if (text == null || text.isEmpty()) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (typeface != null) paint.setTypeface(typeface);
        // The text is measured at a reference size of 100, and the size is then scaled to fit.
        paint.setTextSize(100);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        // Uses the tighter of the two ratios; for a 200x100 canvas and bounds of 250x70 at size
        // 100, scale is min(0.8, 1.43) = 0.8, so size 80.
        float scale = Math.min(canvas.getWidth() / (float) bounds.width(), canvas.getHeight() / (float) bounds.height());
        paint.setTextSize(100 * scale);
        // Measured again because the bounds at the new size are not exactly the scaled old bounds.
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The bounds are relative to the baseline origin, with top negative, so subtracting left
        // and top puts the glyph box itself in the centre.
        canvas.drawText(text, (canvas.getWidth() - bounds.width()) / 2f - bounds.left,
                (canvas.getHeight() - bounds.height()) / 2f - bounds.top, paint);
    }

    /** The drawable as a bitmap with its opaque parts painted in the colour. */
    public static Bitmap createRecoloredBitmap(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state, so the colour filter below does not tint other
        // uses of the same resource.
        Drawable drawable = context.getResources().getDrawable(drawableRes, context.getTheme()).mutate();
        // Drawables without an intrinsic size report -1; the minimum of 1 px keeps createBitmap
        // from failing.
        int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        // SRC_IN keeps the drawable's alpha and replaces its colour, so only the non-transparent
        // pixels take the colour.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
