package com.renleren.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.ResourceUtils;

import pt.beware.mysight.R;

/**
 * The app's top bar: a back button and a title, then any extra children (buttons) on the right,
 * in the order they are added.
 */
public class NavBar extends LinearLayout {

    /** An activity hosting a NavBar can give the bar its colour. */
    public interface CustomChromeColorDelegate {
        int getColor();
    }

    private static Typeface defaultTypeface;

    private final TextView title;
    private final View back;
    private int color;

    public NavBar(Context context) {
        this(context, null);
    }

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.cf_navbar, this);
        title = (TextView) findViewById(R.id.cf_navbar_title);
        back = findViewById(R.id.cf_navbar_back);
        if (defaultTypeface != null) title.setTypeface(defaultTypeface);
        setBackButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) ((Activity) getContext()).finish();
            }
        });
        if (context instanceof CustomChromeColorDelegate) {
            setColor(((CustomChromeColorDelegate) context).getColor());
        } else if (getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) getBackground()).getColor();
        } else {
            setColor(getResources().getColor(R.color.cf_navbar));
        }
    }

    /** The title typeface of every NavBar made from now on. */
    public static void setDefaultTypeface(Typeface typeface) {
        defaultTypeface = typeface;
    }

    public NavBar setTitle(String text) {
        title.setText(text);
        return this;
    }

    public NavBar setColor(int color) {
        this.color = color;
        setBackgroundColor(color);
        return this;
    }

    /** Replaces the default back action, which finishes the activity. */
    public NavBar setBackButtonClickListener(OnClickListener listener) {
        back.setOnClickListener(listener);
        return this;
    }

    public NavBar setTypeface(Typeface typeface) {
        title.setTypeface(typeface);
        return this;
    }

    public TextView getTitleView() {
        return title;
    }

    /** The bar's colour, darkened for the status bar above it. */
    public int getColorForStatusBar() {
        return ResourceUtils.computeDarkerColor(color, 0.2);
    }
}
