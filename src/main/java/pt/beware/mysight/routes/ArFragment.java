/*
 * An AR camera view that shows route points as markers; its host activity must implement
 * ARDataSourceDelegate, whose ARMode chooses the source. CURRENT_STOP and CLOSEST_POINTS listen to
 * RoutePositioning and rebuild the markers from the current route, at most once every
 * UPDATE_INTERVAL_IN_MILLIS. SPECIFIC_POINTS shows the delegate's fixed list and gets its location
 * from MySightLocationManager. Every rebuild clears the static ARData marker store and refills it.
 * Publicity points the user walks into are kept in otherPointsMarkers until the next stop, and the
 * zoom follows the distance of the furthest point.
 */
package pt.beware.mysight.routes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.UIL;
import com.google.android.gms.maps.LocationSource;
import com.jwetherell.augmented_reality.activity.TargetedAugmentedReality;
import com.jwetherell.augmented_reality.data.ARData;
import com.jwetherell.augmented_reality.ui.Marker;
import com.jwetherell.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.R;

public class ArFragment extends TargetedAugmentedReality implements RoutePositioningListener,
        LocationSource.OnLocationChangedListener {

    public static final int UPDATE_INTERVAL_IN_MILLIS = 30 * 1000; // every x seconds
    /**
     * Used as the furthest distance when there are no points; 200000000 still fits in the int it
     * is cast to.
     */
    public static final long MAX_DISTANCE_METERS = 200000000l; // 200.000 kilometers
    /**
     * A value of zero or less turns off the point limit in sortAndFilter.
     */
    public static int MAX_POINTS = -1;
    private static final String TAG = CodeUtils.getTag(ArFragment.class);
    private RoutePositioning routePositioning;
    /**
     * The lifecycle methods call delegate without a null check, so the host activity must
     * implement the interface.
     */
    private ARDataSourceDelegate delegate;  // will be != null if there is an ARDataSourceDelegate activity.
    /**
     * Markers for publicity points entered since the last stop; each update appends them to the
     * rebuilt marker list.
     */
    private List<Marker> otherPointsMarkers;
    /**
     * Time in epoch milliseconds before which a location change does not rebuild the markers;
     * onStart sets it to 0 so the first fix rebuilds at once.
     */
    private long nextUpdate;

    public enum ARMode {
        CURRENT_STOP, CLOSEST_POINTS, SPECIFIC_POINTS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        com.jwetherell.augmented_reality.ui.Radar.circleImage = BitmapFactory.decodeResource(getResources(), R.drawable.radar_view);
        useCollisionDetection = true;
        super.onCreate(savedInstanceState);
        // Locations come from RoutePositioning or MySightLocationManager through this fragment's
        // onLocationChanged instead.
        setUsingBuiltInLocation(false);
        setMaxZoom(2); // 2 km
        com.jwetherell.augmented_reality.ui.Radar.icon = BitmapFactory.decodeResource(getResources(), R.drawable.star);

        /* is the container activity a data source? */
        if (getActivity() instanceof ARDataSourceDelegate) {
            delegate = (ARDataSourceDelegate) getActivity();
        }

        // Both positioning modes register this fragment the same way. SPECIFIC_POINTS instead
        // loads the delegate's list, and only if that list is non-null.
        switch (delegate.getArMode()) {
            case CURRENT_STOP:
                routePositioning = RoutePositioning.getOrFail();
                routePositioning.addListener(this);
                break;

            case CLOSEST_POINTS:
                routePositioning = RoutePositioning.getOrFail();
                routePositioning.addListener(this);
                break;

            case SPECIFIC_POINTS:

                if (delegate.getPoints() != null)
                    setPoints(delegate.getPoints());
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        nextUpdate = 0;
        if (delegate.getArMode() == ARMode.SPECIFIC_POINTS) {
            // In SPECIFIC_POINTS mode the manager pushes fixes into onLocationChanged, which then
            // only forwards them to the superclass.
            MySightLocationManager.getManager().activate(this);
        } else if (routePositioning != null) {
            routePositioning.addListener(this);
            /* trigger location update to calculate current POIs */
            onLocationChanged(routePositioning.getCurrentLocation());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (delegate.getArMode() == ARMode.SPECIFIC_POINTS) {
            MySightLocationManager.getManager().deactivate();
        } else if (routePositioning != null) {
            // Removal goes through a static method, while adding went through the instance.
            RoutePositioning.removeListener(this);
        }
    }

    @Override
    public void onEnteringPoint(Point point) {
        // Only publicity points are handled. Each one is turned into a marker through a one-point
        // ArDataSource and appended, and then the whole accumulated list is passed to ARData, not
        // only the new marker.
        if (point.getType() == Point.PointType.publicity) {
            if (CFApp.isTestDevice()) {
                Toast.makeText(getActivity(), "PUBLICITY!!!", Toast.LENGTH_SHORT).show();
            }
            if (otherPointsMarkers == null) otherPointsMarkers = new ArrayList<Marker>();
            ArDataSource arDataSource = new ArDataSource(getResources(), ListUtils.list(new Point[]{point}));
            otherPointsMarkers.addAll(arDataSource.getMarkers());
            ARData.addMarkers(otherPointsMarkers);
        }
    }

    @Override
    public void onExitingPoint(RoutePoint point) {
    }

    @Override
    public void onSection(RoutePoint routePoint, RoutePoint nextRoutePoint, double progress) {
    }

    @Override
    public void onEnteringStop(RoutePoint stop) { /* new stop, new markers! */
        // Dropping the list means the next update no longer shows the publicity markers from the
        // previous stop.
        otherPointsMarkers = null;
    }

    @Override
    public void onExitingStop(RoutePoint stop) {
    }

    /**
     * Used for SPECIFIC_POINTS. It replaces all markers with the given points, sorted by distance
     * and possibly truncated, and sets the zoom from the furthest one.
     */
    public void setPoints(List<Point> points) {
        /* remove old markers */
        ARData.clearMarkers();

        /* sort and filter markers (mutates further)*/
        MutableInt further = new MutableInt(-1);
        points = sortAndFilter(points, further);

        /* create markers */
        ArDataSource dataSource = new ArDataSource(getResources(), points);

        /* set new zoom level (might be out of range, that is OK)*/
        float maxZoom = further.getValue() / 1000;
        if (!(maxZoom > 0)) maxZoom = 1;
        setMaxZoom(maxZoom);

        /* add new markers (will be refreshed in the next step) */
        ARData.addMarkers(dataSource.getMarkers());
    }

    /**
     * Gets current location or a last known fix (if the current one is empty).<br>
     * Sorts the collection so that closest points come first.<br>
     * Filters the collection if {@link #MAX_POINTS} is > 0.
     *
     * @param further MutableInt to be filled with the distance of the furthest point.
     */
    private static List<Point> sortAndFilter(Collection<Point> points, MutableInt further) {
        Location myLoc = ARData.getCurrentLocation();
        // A fix at exactly 0,0 is treated as no fix. The fallback order is the manager's last
        // location, then ARData's location again if that is null.
        if (myLoc.getLatitude() == 0 && myLoc.getLongitude() == 0)
            myLoc = MySightLocationManager.getManager().getLastLocation();
        if (myLoc == null) myLoc = ARData.getCurrentLocation();

        List<RCLocation> locations = new ArrayList<RCLocation>();
        
        for (Point point : points) {
            locations.add(new RCLocation(point, myLoc));
        }

        Collections.sort(locations);

        if (MAX_POINTS > 0 && locations.size() > MAX_POINTS) {
            // For example, with MAX_POINTS 5 and 8 points, only the 5 closest are kept; subList
            // returns a view of the sorted list.
            locations = locations.subList(0, MAX_POINTS);
        }

        /* fetch RoutePoints and disconnect */
        int furthest = locations.isEmpty() ? (int) MAX_DISTANCE_METERS : (int) (locations.get(locations.size()-1).distance);
        ArrayList<Point> newPoints = new ArrayList<Point>();
        for (RCLocation l : locations) {
            newPoints.add(l.stop);
        }
        // Points are copied out before the clear, which also empties the backing list when
        // locations is a subList view.
        locations.clear();
        
        Log.i(TAG, "New Points: " + points + " further: " + furthest);
        if (further != null) further.setValue(furthest);


        return newPoints;
    }

    @Override
    public void onLocationChanged(Location l) {
        if (l != null) {
            /*
             * Don't bother with these heavy computations if the last one was less than UPDATE_INTERVAL_IN_MILLIS ms ago
             */
            if (System.currentTimeMillis() >= nextUpdate) {
                Log.v(TAG, "onLocationChanged - updating markers");
                if (delegate.getArMode() == ARMode.CURRENT_STOP || delegate.getArMode() == ARMode.CLOSEST_POINTS) {
                    // Set before update so that sortAndFilter measures distances from this fix.
                    ARData.setCurrentLocation(l);

                    update(l);
                }
                nextUpdate = System.currentTimeMillis() + UPDATE_INTERVAL_IN_MILLIS;
            }
            super.onLocationChanged(l);
        }
    }

    /**
     * Rebuilds all markers from the current route's POI and user points, sorted and filtered. It
     * then adds the stops for the mode, plus any publicity markers, and sets the zoom to 1.5 times
     * the furthest POI distance in km.
     */
    private void update(Location l) {

        ARData.clearMarkers();

        List<Marker> markers = null;
        ArDataSource arDataSource;
        Collection<Point> routePoints;

        /*
         * Add all the POIs of the current route
         */
        MutableInt further = new MutableInt(-1);
        // Requires routePositioning to have a current route.
        routePoints = routePositioning.getRoute().getPoisOfType(Point.PointType.POI, Point.PointType.user);
        routePoints = sortAndFilter(routePoints, further);
        arDataSource = new ArDataSource(getResources(), routePoints);

        // This is the data source's own list, so the additions below change that list; a fresh
        // data source is built for each update.
        markers = arDataSource.getMarkers();

        /*
         * If current stop, add the closest stops
         */
        if (delegate.getArMode() == ARMode.CURRENT_STOP) {
            List<RouteCoreHelper.OriginalStop> stops = RouteCoreHelper.getClosestStops(l);
            if (stops != null) {
                // These stop markers are drawn as route-colored stripes by
                // OriginalStopArDataSource.
                OriginalStopArDataSource stopsDataSource = new OriginalStopArDataSource(getResources(), ListUtils.firsts(stops, MAX_POINTS));
                markers.addAll(stopsDataSource.getMarkers());
            }
        }

        /*
         * If closest stops, add the closest stops ON THIS ROUTE
         */
        if (delegate.getArMode() == ARMode.CLOSEST_POINTS) {
            ArrayList<RoutePoint> allPoints = new ArrayList<RoutePoint>(routePositioning.getRoute().getRoutePoints());
            if (!allPoints.isEmpty()) {
                List<Marker> stops = new ArrayList<Marker>();
                for (RoutePoint point : allPoints) {
                    // A marker is added for each Stop on the route, with no distance sorting or
                    // MAX_POINTS limit, and without setting radarIcon.
                    if (point.isOfType(Point.PointType.Stop.name())) {
                        Bitmap icon = UIL.getIconDP(point.getFirstGalleryString(), 50, 50);
                        stops.add(new TargetMarker(point.getName() + "\n", point.getLat(), point.getLng(), 0d, icon));
                    }
                }
                markers.addAll(stops);
            }
        }

        /*
         * Add the POIs you walked into.
         */
        if (otherPointsMarkers != null) {
            markers.addAll(otherPointsMarkers);
        }

        /* set new zoom level (might be out of range, that is OK)*/
        float maxZoom = (float) (further.getValue() / 1000f * 1.5);
        setMaxZoom(maxZoom);

        Log.i(TAG, "Update. Markers: " + markers.size());

        ARData.addMarkers(markers);
    }

    @Override
    protected void markerTouched(Marker marker) {
    }

    /**
     * Replaces all markers with the given original stops. The largest distance is only logged, and
     * unlike setPoints the zoom is left unchanged.
     */
    public void setOriginalPoints(List<RouteCoreHelper.OriginalStop> points) {
        /* remove old markers */
        ARData.clearMarkers();

        /* create markers */
        OriginalStopArDataSource dataSource = new OriginalStopArDataSource(getResources(), points);

        int maxValue = 0;
        for (RouteCoreHelper.OriginalStop stop : points) {
            maxValue = (int) Math.max(maxValue, stop.distance);
        }
        Log.i(TAG, "New Points: " + points.size() + " further: " + maxValue);

        /* add new markers (will be refreshed in the next step) */
        ARData.addMarkers(dataSource.getMarkers());
    }

    /**
     * Implemented by the host activity. getArMode is read on every lifecycle and location
     * callback, while getPoints is used only in SPECIFIC_POINTS mode.
     */
    public interface ARDataSourceDelegate {

        List<Point> getPoints();

        ARMode getArMode();
    }
}
