// Stand-in for the augmented-reality framework's ARData: the shared store of markers and current location, each marker's distance kept from it.
package com.jwetherell.augmented_reality.data;

import android.location.Location;

import com.jwetherell.augmented_reality.ui.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ARData {
    private static final List<Marker> markers = new ArrayList<>();
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** 0,0 until a fix is set; never null. */
    private static Location currentLocation = new Location("ARData");

    private ARData() {
    }

    /**
     * Adds each marker not yet held, with its distance from the current location.
     */
    public static void addMarkers(Collection<? extends Marker> added) {
        synchronized (markers) {
            for (Marker m : added) {
                if (markers.contains(m)) continue;
                m.calcDistance(currentLocation);
                markers.add(m);
            }
        }
        changed();
    }

    public static void clearMarkers() {
        synchronized (markers) {
            markers.clear();
        }
        changed();
    }

    /**
     * The markers held, nearest first.
     */
    public static List<Marker> getMarkers() {
        List<Marker> list;
        synchronized (markers) {
            list = new ArrayList<>(markers);
        }
        Collections.sort(list, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Double.compare(a.getDistance(), b.getDistance());
            }
        });
        return list;
    }

    public static synchronized Location getCurrentLocation() {
        return currentLocation;
    }

    public static void setCurrentLocation(Location location) {
        if (location == null) return;
        synchronized (ARData.class) {
            currentLocation = location;
        }
        synchronized (markers) {
            for (Marker m : markers) m.calcDistance(location);
        }
        changed();
    }

    /**
     * Runs the listener after each change of markers or location.
     */
    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void changed() {
        for (Runnable r : listeners) r.run();
    }
}
