package com.renleren.common.utils;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces named by an app enum, read once from the assets as fonts/&lt;enum name&gt;.ttf.
 * A null enum or a font missing from the assets gives null, and the views keep their typeface.
 */
public class TypeFaceManager {

    private static final String TAG = CodeUtils.getTag(TypeFaceManager.class);
    private static final Map<Enum<?>, Typeface> cache = new HashMap<>();

    public static synchronized Typeface getTypeFace(Enum<?> face) {
        if (face == null) return null;
        if (!cache.containsKey(face)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(CFApp.getContext().getAssets(), "fonts/" + face.name() + ".ttf");
            } catch (RuntimeException e) {
                Log.w(TAG, "No font for " + face.name());
            }
            cache.put(face, typeface);
        }
        return cache.get(face);
    }

    public static void setTypeFace(Enum<?> face, TextView... views) {
        Typeface typeface = getTypeFace(face);
        if (typeface == null) return;
        for (TextView view : views) {
            if (view != null) view.setTypeface(typeface);
        }
    }

    public static void setTypeFace(Enum<?> face, ViewGroup parent, int... textViewIds) {
        for (int id : textViewIds) {
            setTypeFace(face, (TextView) parent.findViewById(id));
        }
    }
}
