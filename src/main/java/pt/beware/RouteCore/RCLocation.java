/*
 * A CFLocation that can also carry the Point it refers to, in the final field stop. The
 * constructors chain to the four-argument one, filling a distance to a reference Location and an
 * index, or -1 for either when unknown. getCenterOfPoints gives the centre of the bounding box
 * around a set of points.
 */
package pt.beware.RouteCore;

import android.location.Location;

import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.Collection;

public class RCLocation extends CFLocation {

    private static final String TAG = CodeUtils.getTag(RCLocation.class);
    public final Point stop;

    public RCLocation(Location fromLocation, Point stop, float distance) {
        this(fromLocation, stop, distance, -1);
    }

    public RCLocation(Location routeLocation, Point stop) {
        this(routeLocation, stop, -1, -1);
    }

    public RCLocation(Location routeLocation, Point stop, Location fromLocation) {
        this(routeLocation, stop, routeLocation.distanceTo(fromLocation), -1);
    }

    /**
     * -1 is the value the other constructors pass for no distance or no index, and toString tests
     * for it.
     */
    public RCLocation(Location routeLocation, Point stop, float distance, int index) {
        super(routeLocation, distance, index);
        this.stop = stop;
    }

    /**
     * Uses the index of the first element of the stop's line, or -1 when the line is empty.
     */
    public RCLocation(RoutePoint stop, Location fromLocation) {
        this(stop, fromLocation, stop.getLine().isEmpty() ? -1 : stop.getLine().get(0).index);
    }

    public RCLocation(Point stop, Location fromLocation) {
        this(stop, fromLocation, -1);
    }

    public RCLocation(Point stop, Location fromLocation, int index) {
        // The distance runs from the stop's own location to fromLocation, in metres.
        this(stop.getLocation(), stop, stop.getLocation().distanceTo(fromLocation), index);
    }

    public RCLocation(double latitude, double longitude, Location location, int i) {
        super(latitude, longitude, location, i);
        stop = null;
    }

    public RCLocation(Double latitude, Double longitude, RoutePoint routepoint) {
        super(latitude, longitude);
        stop = routepoint;
    }

    public RCLocation(Location location) {
        this(location, null);
    }

    public RCLocation(double latitude, double longitude, Location o) {
        super(latitude, longitude, o);
        stop = null;
    }

    public RCLocation(Double latitude, Double longitude) {
        super(latitude, longitude);
        stop = null;
    }

    @Override
    public String toString() {
        // Gives plain "lat,lng" when there is neither a stop nor a distance. Otherwise it gives a
        // bracketed form that adds the stop number for RoutePoint stops and the distance when
        // known.
        return stop != null || distance != -1
                ? "[RCLoc " + DECIMAL_FORMAT.format(getLatitude()) + "," + DECIMAL_FORMAT.format(getLongitude()) + (stop instanceof RoutePoint ? "  S " + ((RoutePoint) stop).getStopNumber() : "") + (distance > -1 ? "  D " + DECIMAL_FORMAT.format(distance) : "") + "]"
                : DECIMAL_FORMAT.format(getLatitude()) + "," + DECIMAL_FORMAT.format(getLongitude());
    }


    /**
     * Takes the midpoint of the extremes, not the average: latitudes 10, 12 and 20 give 15. For an
     * empty collection, -MAX_VALUE and MAX_VALUE sum to 0, so the result is (0, 0).
     */
    public static Location getCenterOfPoints(Collection<Point> points) {
        double maxLat = -Double.MAX_VALUE, minLat = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE, minLng = Double.MAX_VALUE;

        for (Point point : points) {
            Log.d(TAG, point.lat + "," + point.lng);
            maxLat = Math.max(maxLat, point.lat);
            minLat = Math.min(minLat, point.lat);
            maxLng = Math.max(maxLng, point.lng);
            minLng = Math.min(minLng, point.lng);
        }

        Log.d(TAG, ((maxLat + minLat) / 2) + "," + ((maxLng + minLng) / 2));

        return new CFLocation(((maxLat + minLat) / 2), ((maxLng + minLng) / 2));
    }
}
