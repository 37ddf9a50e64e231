// Stand-in for the augmented-reality framework's PaintableBoxedText: text wrapped to a width, in lines, on a bordered background.
package com.jwetherell.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class PaintableBoxedText extends PaintableObject {
    private final List<String> lines = new ArrayList<>();
    private int borderColor, backgroundColor, textColor;
    private float pad, width, height;

    public PaintableBoxedText(String text, float textSize, float maxWidth) {
        this(text, textSize, maxWidth, Color.WHITE, Color.argb(160, 0, 0, 0), Color.WHITE);
    }

    public PaintableBoxedText(String text, float textSize, float maxWidth, int borderColor, int backgroundColor, int textColor) {
        set(text, textSize, maxWidth, borderColor, backgroundColor, textColor);
    }

    public void set(String text, float textSize, float maxWidth) {
        set(text, textSize, maxWidth, borderColor, backgroundColor, textColor);
    }

    /**
     * Breaks the text at its newlines and, word by word, where a line would pass maxWidth.
     */
    public void set(String text, float textSize, float maxWidth, int borderColor, int backgroundColor, int textColor) {
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        paint.setTextSize(textSize);
        pad = textSize / 2;
        lines.clear();
        float widest = 0;
        for (String part : text.split("\n", -1)) {
            String line = "";
            for (String word : part.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && paint.measureText(longer) > maxWidth - 2 * pad) {
                    lines.add(line);
                    widest = Math.max(widest, paint.measureText(line));
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
            widest = Math.max(widest, paint.measureText(line));
        }
        width = widest + 2 * pad;
        height = lines.size() * paint.getFontSpacing() + 2 * pad;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void paint(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        float y = pad - paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, pad, y, paint);
            y += paint.getFontSpacing();
        }
    }
}
