package com.renleren.common.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.io.File;

/**
 * Resource, background and colour helpers.
 */
public class ResourceUtils {

    /** The named file in the app's external files dir. */
    public static File getFullPath(String name) {
        return new File(CFApp.getContext().getExternalFilesDir(null), name);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** A background of the normal colour that turns to the selected colour while the view is selected. */
    public static void setDualColorBackground(View view, int normalColor, int selectedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        setBackground(view, drawable);
    }

    public static void setTextSize(TextView textView, int dimenRes) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimension(dimenRes));
    }

    /** The colour with its red, green and blue lowered by the factor (0.25 = 25% darker). */
    public static int computeDarkerColor(int color, double factor) {
        double f = 1 - factor;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f),
                (int) (Color.blue(color) * f));
    }
}
