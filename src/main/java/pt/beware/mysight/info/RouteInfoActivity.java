/*
 * A tabbed screen for one route. It reads the route id from the intent, resolves it through
 * RouteCore, colours the chrome and nav bar with the route colour, and adds description, route and
 * map tabs. It acts as the route provider and map content handler for those fragments. It asks the
 * map to display the route, turns off user tracking, and supplies no extra points or POI types. A
 * missing or unknown id finishes the activity before any layout is set.
 */
package pt.beware.mysight.info;

import android.os.Bundle;
import android.util.Log;

import com.renleren.common.utils.CodeUtils;
import com.google.android.gms.maps.model.Marker;

import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.MySightMapFragment;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.routes.RouteFragment;

public class RouteInfoActivity extends MySightFlatTabActivity implements BaseRouteFragment.RouteDisplayInterface,
        BaseRouteCoreGoogleMapBridge.MapContentHandler {

    /**
     * Key of an int intent extra that holds the route id; a missing extra reads as -1.
     */
    public static final String ROUTE_KEY = "route";
    private static final String TAG = CodeUtils.getTag(RouteInfoActivity.class);

    /**
     * Set only by getSelectedRoute; it stays null when onCreate finishes early.
     */
    Route route;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Returning right after finish skips setContentView and the tabs, which all depend on
        // route being non-null.
        if (!getSelectedRoute()) {
            finish();
            return;
        }

        setContentView(R.layout.route_info_screen);

        setViewBasedOnRoute();

        setupTabs();
    }

    private boolean getSelectedRoute() {
        try {
            // The default of -1 marks a missing extra, so a route whose id is -1 cannot be opened
            // this way.
            int routeId = getIntent().getIntExtra(ROUTE_KEY, -1);
            if (routeId == -1) {
                Log.e(TAG, "No Route Selected.");
                return false;
            }
            route = RouteCore.getCore().getRoute(routeId);
            if (route == null) {
                Log.e(TAG, "Route " + routeId + " not found.");
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    private void setViewBasedOnRoute() {
        setChromeColor(route.getColor());
        navBar.setTitle(route.getName()).setColor(route.getColor());
    }

    private void setupTabs() {
        initialiseTabHost(R.id.realtabcontent);

        // Kept in a variable because onTabChanged selects a tab by title, which must match the
        // string given to setupTab.
        String descriptionTitle = Localization.t("description");
        setupTab(descriptionTitle, R.drawable.description_tab_icon, RouteDescriptionFragment.class);
        setupTab(Localization.t("route"), R.drawable.route_button, RouteFragment.class);
        setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);
        // Makes the description tab the one shown first.
        onTabChanged(descriptionTitle);
    }

    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_ROUTE;
    }

    @Override
    public Route getRoute() {
        return route;
    }

    @Override
    public void routePointClicked(Point point) {
        if (point instanceof RoutePoint) {
            startActivity(PointActivity.getIntent(this, route, (RoutePoint) point, false));
        }
    }

    /**
     * This and the following callbacks give the map nothing extra: null for POI types, the single
     * point, the point list and the route point, and no action on marker clicks.
     */
    @Override
    public EnumSet<Point.PointType> getPoiTypes() { return null; }

    @Override
    public Point getPoint() { return null; }

    /**
     * The map shown here never follows the user's location.
     */
    @Override
    public boolean shouldTrackUser() { return false; }

    @Override
    public List<Point> getPoints() { return null; }

    @Override
    public void markerClicked(Marker marker) { }
    
    @Override
    public RoutePoint getRoutePoint() {
    	return null;
    }

}
