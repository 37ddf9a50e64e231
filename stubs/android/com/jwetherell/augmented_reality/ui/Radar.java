// Stand-in for the augmented-reality framework's Radar: holds the radar images the app sets; the plain stand-in shows no radar.
package com.jwetherell.augmented_reality.ui;

import android.graphics.Bitmap;

public class Radar {
    public static Bitmap circleImage;
    public static Bitmap icon;
}
