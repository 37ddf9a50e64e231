package com.renleren.common.utils;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A location with a distance to a reference location and an index in a line (-1: unknown);
 * ordered nearest first.
 */
public class CFLocation extends Location implements Comparable<CFLocation> {

    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
    private static final String PROVIDER = "CFLocation";

    public final float distance;
    public final int index;

    public CFLocation(Location l, float distance, int index) {
        super(l);
        this.distance = distance;
        this.index = index;
    }

    /** distance: to from, -1 when from is null. */
    public CFLocation(double lat, double lng, Location from, int index) {
        super(PROVIDER);
        setLatitude(lat);
        setLongitude(lng);
        this.distance = from == null ? -1 : distanceTo(from);
        this.index = index;
    }

    public CFLocation(double lat, double lng, Location from) {
        this(lat, lng, from, -1);
    }

    public CFLocation(double lat, double lng) {
        this(lat, lng, null, -1);
    }

    @Override
    public int compareTo(CFLocation o) {
        return Float.compare(distance, o.distance);
    }
}
