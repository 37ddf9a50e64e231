/*
 * Image view that draws an optional bitmap over its content, anchored at the bottom-right corner
 * with margins. setOverlayImage decodes the bitmap, setMarginsToBottomRightCorner sets the margins
 * in dp, and onDraw places the bitmap after the image itself is drawn. onDraw reads rect whenever
 * a bitmap is present, so the margins must be set before a non-null overlay is drawn.
 */
package pt.beware.mysight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;

import pt.beware.mysight.R;

public class ImageViewWithOverlay extends ImageView {

    private static final String TAG = CodeUtils.getTag(ImageViewWithOverlay.class);
    private Paint paint;
    private int overlayRes = 0;
    private NinePatchDrawable frame9Patch;
    private Rect rect;
    private Bitmap bitmap;
    /**
     * Static, so all instances share the density recorded by whichever instance was initialised
     * last.
     */
    private static float density;

    public ImageViewWithOverlay(Context context) {
        super(context);
        init(context);
    }

    public ImageViewWithOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewWithOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        frame9Patch = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.photo_example);
        paint = new Paint();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        density = displayMetrics.density;
    }

    public int getOverlayImage() {
        return overlayRes;
    }

    public void setOverlayImage(int resource) {
        overlayRes = resource;
        // Decoded at once; a non-null result is what turns on drawing in onDraw.
        bitmap = BitmapFactory.decodeResource(getResources(), resource);
    }

    public void setMarginsToBottomRightCorner(int bottom, int right) {
        // Only right and bottom are used later, converted from dp to px: bottom 10 at density 2
        // gives 20 px.
        rect = new Rect(-1, -1, (int) (right * density), (int) (bottom * density));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap!=null) {
            Rect clipBounds = canvas.getClipBounds();

            // Overlay sits in the bottom-right corner, offset by the margins
            int left = clipBounds.right - rect.right - bitmap.getWidth();
            // Example: clip 400x300, both margins 20 px, bitmap 50x40 gives left = 400-20-50 = 330
            // and top = 300-20-40 = 240.
            int top = clipBounds.bottom - rect.bottom - bitmap.getHeight();
            canvas.drawBitmap(bitmap, left, top, null);
        }
    }
}
