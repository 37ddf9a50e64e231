/*
 * Builds a StateListDrawable whose one tinted drawable shows for the checked and the selected
 * states, and which is empty in other states.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds a StateListDrawable that shows a tinted drawable while its view is checked or selected
 * and nothing otherwise.
 */
public class MSDrawable {

    private final Context context;
    private Drawable selected;

    public MSDrawable(Context context) {
        this.context = context;
    }

    public MSDrawable selectedRes(int drawableRes, int color) {
        // mutate keeps the tint off other drawables loaded from the same resource; a later call
        // replaces the drawable set earlier.
        selected = context.getResources().getDrawable(drawableRes, context.getTheme()).mutate();
        selected.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return this;
    }

    public Drawable build() {
        StateListDrawable drawable = new StateListDrawable();
        // Without selectedRes, the list has no states and draws nothing.
        if (selected != null) {
            drawable.addState(new int[]{android.R.attr.state_checked}, selected);
            // No default state is added, so a view that is neither checked nor selected shows
            // nothing.
            drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        }
        return drawable;
    }
}
