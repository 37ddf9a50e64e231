/*
 * Image view that, after drawing its image, paints a white square with a black plus sign in its
 * bottom-right corner. The square, its margin, the inner padding and the line width all scale from
 * a 12 dp unit by the screen density. A fixed density of 1.5 is used in the layout editor.
 */
package pt.beware.mysight.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;

import pt.beware.mysight.R;

public class ImageViewWithPlus extends ImageView {

    private static final String TAG = CodeUtils.getTag(ImageViewWithPlus.class);
    private Paint paint;
    private NinePatchDrawable frame9Patch;
    /**
     * Reused on every frame so onDraw allocates nothing. It is overwritten from the canvas before
     * each use.
     */
    private Rect clipBounds = new Rect();

    public ImageViewWithPlus(Context context) {
        super(context);
        init(context);
    }

    public ImageViewWithPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewWithPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        frame9Patch = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.photo_example);
        paint = new Paint();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws a small white square with a black plus sign in the bottom-right corner
        float density;
        if (isInEditMode()) density = 1.5f;
        else density = ImageUtils.getDensity();
        // At density 2 this gives a 24 px square, a margin of 6 and a padding of 4 (integer
        // division).
        int quadradinho = (int) (12 * density);

        int margin = quadradinho/4;
        int padding = quadradinho/6;

        canvas.getClipBounds(clipBounds);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        // With clip bounds 0,0,200,100 this gives right 194 and bottom 94, then top 70 and left
        // 170.
        clipBounds.right -= margin;
        clipBounds.bottom -= margin;

        clipBounds.top = clipBounds.bottom - quadradinho;
        clipBounds.left = clipBounds.right - quadradinho;

        canvas.drawRect(clipBounds, paint);

        paint.setStrokeWidth(1 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // Continuing the example, the vertical stroke runs at x 182 from y 74 to 90, and the
        // horizontal one at y 82 from x 174 to 190. Both are inset by the padding.
        canvas.drawLine(clipBounds.left+quadradinho/2, clipBounds.top+padding,
                clipBounds.left+quadradinho/2, clipBounds.bottom-padding, paint);
        canvas.drawLine(clipBounds.left+padding, clipBounds.top+quadradinho/2,
                clipBounds.right-padding, clipBounds.top+quadradinho/2, paint);
    }
}
