/*
 * Shrinks a text view's font one pixel at a time, from the last size the caller set down to a
 * minimum, until the text fits the content area's width, height and line limit. A change to the
 * text, the size, the minimum or the view's dimensions only marks a resize as needed and requests
 * layout. The measuring runs in onLayout, once the content box is known. The resizing flag stops
 * the view's own size changes from being taken as a new maximum.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size last set down to a minimum, until it fits the
 * view's width, height and line limit.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;
    private float minTextSize;
    private boolean resizing;
    private boolean needsResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Until setMinTextSize is called, min equals max, so no shrinking happens.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
    }

    /** The smallest size, in pixels, the text may shrink to. */
    public void setMinTextSize(float px) {
        minTextSize = px;
        requestResize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Skipped while resize applies its own size; otherwise the shrunk size would become the
        // new upper bound and the text could never grow back.
        if (!resizing) {
            maxTextSize = getTextSize();
            requestResize();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestResize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) requestResize();
    }

    private void requestResize() {
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsResize) {
            needsResize = false;
            // The content box excludes compound padding, which includes any drawables beside the
            // text.
            resize(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resize(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text.length() == 0) return;
        float size = maxTextSize;
        // Example: max 20, min 12, and the text first fits at 17; sizes 20, 19 and 18 fail, so the
        // loop stops at 17. If nothing fits, it stops at 12.
        while (size > minTextSize && !fits(text, size, width, height)) {
            size = Math.max(minTextSize, size - 1);
        }
        if (size != getTextSize()) {
            resizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int lines = layout.getLineCount();
        for (int i = 0; i < lines; i++) {
            if (layout.getLineWidth(i) > width) return false;
        }
        int maxLines = getMaxLines();
        return (maxLines < 0 || lines <= maxLines) && layout.getHeight() <= height;
    }
}
