/*
 * Shows the points of sale found on all currently valid routes, on a map hosted by this activity
 * and in TourSalesFragment's list. points() builds a static list once and shares it with every
 * instance and with static callers such as hasPoints(). The list stays cached across visits until
 * the activity finishes, when onStop clears it. Only getPoints and shouldTrackUser supply data to
 * the two map interfaces; the other members return null or do nothing.
 */
package pt.beware.mysight.info;

import android.os.Bundle;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.MySightMapFragment;
import pt.beware.mysight.utils.Helper;

public class TourSalesActivity extends MySightActivity implements BaseRouteFragment.RouteDisplayInterface,
        BaseRouteCoreGoogleMapBridge.MapContentHandler {

    /**
     * Cached points of sale shared by all instances and static callers; null means the list has
     * not been built yet or was dropped in onStop.
     */
    private static ArrayList<Point> _list;
    /**
     * Null until points() first runs, and again once the activity finishes; recomputed on every
     * points() call.
     */
    private static Boolean hasPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        MySightMapFragment fragment = (MySightMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_for_map);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.setScreenName(this, this, "Sell Points");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is dropped only when the activity is really leaving. The next visit, or
        // hasPoints(), then rebuilds it from the routes that are valid at that time.
        if (isFinishing()) {
            _list = null;
            hasPoints = null;
        }
    }


    @Override
    public List<Point> getPoints() {
        // Returns the shared static list itself, so the map and the fragment's adapter both see
        // the same list instance.
        return points();
    }

    /**
     * Builds the list only when it is null, by walking RouteCore's valid routes in iteration order
     * and each route's pos points in order. A point is kept only if no earlier point had the same
     * original id. For example, if two routes both hold a pos with original id 7, only the first
     * route's point is listed.
     */
    public static List<Point> points() {
        if (_list == null) {
            _list = new ArrayList<Point>();
            /* original ids already added, so each point of sale appears once */
            ArrayList<Object> ids = new ArrayList<Object>();
            Collection<Route> routesList = RouteCore.getCore().getValidRoutes();
            for (Route route : routesList) {
                for (Point point : route.getPoisOfType(Point.PointType.pos)) {
                    if (!ids.contains(point.getOriginalId())) {
                        _list.add(point);
                        ids.add(point.getOriginalId());
                    }
                }
            }
        }
        // Recomputed on every call, even from the cache, so hasPoints always matches the current
        // list.
        hasPoints = !_list.isEmpty();
        return _list;
    }

    /**
     * On the first call, this builds the whole list as a side effect through points(), which needs
     * RouteCore's valid routes to be available.
     */
    public static boolean hasPoints() {
        if (hasPoints == null) {
            points();
        }
        return hasPoints;
    }

    /**
     * Asks the map to follow the user's position while the points of sale are shown.
     */
    @Override public boolean shouldTrackUser() {
        return true;
    }

    @Override public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() { return null; }

    @Override public EnumSet<Point.PointType> getPoiTypes() { return null; }

    @Override public Route getRoute() { return null;}

    @Override public RoutePoint getRoutePoint() { return null;}

    @Override public void routePointClicked(Point routePoint) {}

    @Override public Point getPoint() { return null; }

    @Override
    public void markerClicked(Marker marker) {

    }

}
