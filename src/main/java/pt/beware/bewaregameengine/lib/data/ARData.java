package pt.beware.bewaregameengine.lib.data;

import android.hardware.GeomagneticField;
import android.location.Location;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.beware.bewaregameengine.lib.objects.Marker;

/**
 * What the AR screen shows, shared by the sensor, location, drawing and timer threads: the
 * markers, the player's location, the device rotation and the radar radius.
 */
public final class ARData {

    private static final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private static volatile Location currentLocation = new Location("");
    private static volatile float declination;
    private static volatile float[] rotationMatrix;
    private static volatile float radius = 100;
    private static volatile String zoomLevel = "";
    private static volatile int zoomProgress;

    private ARData() {
    }

    /** Radar radius in km: markers farther away are not shown. */
    public static void setRadius(float km) {
        radius = km;
    }

    public static float getRadius() {
        return radius;
    }

    public static void setZoomLevel(String level) {
        zoomLevel = level;
    }

    public static void setZoomProgress(int progress) {
        zoomProgress = progress;
    }

    public static List<Marker> getMarkers() {
        return markers;
    }

    public static void addMarkers(Collection<Marker> newMarkers) {
        for (Marker m : newMarkers) {
            m.calcRelativePosition(currentLocation);
        }
        markers.addAll(newMarkers);
    }

    public static void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public static void clearMarkers() {
        markers.clear();
    }

    /** The player's location; every marker's distance and direction follow it. */
    public static void setCurrentLocation(Location location) {
        currentLocation = location;
        declination = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(),
                System.currentTimeMillis()).getDeclination();
        for (Marker m : markers) {
            m.calcRelativePosition(location);
        }
    }

    /** Degrees magnetic north lies east of true north, here. */
    public static float getDeclination() {
        return declination;
    }

    /** Device to world (east, north, up; magnetic north) rotation, 3x3, null before sensors. */
    public static void setRotationMatrix(float[] matrix) {
        rotationMatrix = matrix;
    }

    public static float[] getRotationMatrix() {
        return rotationMatrix;
    }
}
