package pt.beware.mysight.info;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.AutoResizeTextView;

import pt.beware.mysight.R;
import pt.beware.mysight.TypeFaces;

/**
 * It displays an icon with a color, the main text and a description. A separator can be added.
 * <pre>
 * _________________
 * | ICON | Title  |
 * |      | Desc   |
 * -----------------
 * </pre>
 */
public class CircleTextDescription extends RelativeLayout {

    /**
     * These fonts are read only in init(), so set them before any instance is built; changing them
     * later leaves existing views as they are.
     */
    public static TypeFaces circleFont, textFont, descriptionFont;

    private AutoResizeTextView circle;
    private AutoResizeTextView text;
    private TextView description;
    private View separator;

    public CircleTextDescription(Context context) {
        super(context);
        init();
    }

    public CircleTextDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleTextDescription(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // attachToRoot is true, so the inflated views become children of this layout; the
        // findViewById calls below rely on that.
        LayoutInflater.from(getContext()).inflate(R.layout.circle_text_description, this, true);

        setPadding(0, 5, 0, 5);

        circle = (AutoResizeTextView)findViewById(R.id.circle);
        // Besides clearing the text, this sets the circle's minimum text size to 1 so long circle
        // text can shrink a long way.
        circle("");
        text = (AutoResizeTextView)findViewById(R.id.text);
        text.setMinTextSize(10);
        description = (TextView)findViewById(R.id.description);
        // A null description hides the label (GONE), so a fresh view shows no description until a
        // non-empty string is set.
        description(null);

        TypeFaceManager.setTypeFace(circleFont, circle);
        TypeFaceManager.setTypeFace(textFont, text);
        TypeFaceManager.setTypeFace(descriptionFont, description);

        separator = findViewById(R.id.lineSeparator);

    }

    /**
     * Set text of text (main label)
     *
     * @param s the string
     * @return self
     */
    public CircleTextDescription text(String s) {
        text.setText(s);
        return this;
    }

    /**
     * Set text of description label
     *
     * @param s the string
     * @return self
     */
    public CircleTextDescription description(String s) {
        if (s != null && s.length() != 0) {
            description.setVisibility(VISIBLE);
            description.setText(s);
        } else {
            // collapse if empty
            description.setVisibility(GONE);
        }
        return this;
    }

    /**
     * Set the background color of the circle
     *
     * @param color the color
     * @return self
     */
    public CircleTextDescription color(int color) {
        // setBackground exists only from API 16; older versions get the same 40-size circle
        // drawable through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16)
            circle.setBackgroundDrawable(ImageUtils.getCircleBitmapDrawable(getResources(), 40, color));
        else
            circle.setBackground(ImageUtils.getCircleBitmapDrawable(getResources(), 40, color));
        return this;
    }

    /**
     * Set text of the circle
     *
     * @param s the string
     * @return self
     */
    public CircleTextDescription circle(String s) {
        circle.setText(s);
        circle.setMinTextSize(1f);
        return this;
    }

    /**
     * Show or hide the separator
     *
     * @param b if true, it shows a separator under
     * @return self
     */
    public CircleTextDescription divider(boolean b) {
        // GONE rather than INVISIBLE, so a hidden separator takes no space.
        separator.setVisibility(b ? VISIBLE : GONE);
        return this;
    }
}
