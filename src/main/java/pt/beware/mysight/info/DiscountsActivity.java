/*
 * Gathers the discount points from the valid routes and shows them in three tabs, list, map and
 * augmented reality, supplying them through the data-source interfaces it implements. Two static
 * caches are built lazily. getPoints returns every discount point, with duplicates across routes,
 * while points() keeps one point per original id and records in hasPoints whether any exist, so
 * other code can call hasPoints() without opening this screen. Tapping a point opens
 * DiscountActivity with siblings always on.
 */
package pt.beware.mysight.info;

import android.content.Intent;
import android.os.Bundle;

import com.renleren.common.utils.CodeUtils;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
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
import pt.beware.mysight.app.MySightApp;
import pt.beware.mysight.routes.ArFragment;
import pt.beware.mysight.routes.MySightMapFragment;
import pt.beware.mysight.utils.Helper;

public class DiscountsActivity extends MySightFlatTabActivity implements BaseRouteFragment.RouteDisplayInterface, BaseRouteCoreGoogleMapBridge.MapContentHandler, DiscountsListFragment.DiscountsDataSource, ArFragment.ARDataSourceDelegate {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = CodeUtils.getTag(DiscountsActivity.class);

    /**
     * Static and shared with the static points() and hasPoints(), so they outlive any one
     * instance.
     */
    private static ArrayList<Point> _fullList, _list;
    private static Boolean hasPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChromeColor(MySightApp.MAIN_COLOR);
        setContentView(R.layout.route_info_screen);
        navBar.setTitle(Localization.t("discounts"));
        setupTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.setScreenName(this, this, "Promotions");
    }

    private void setupTabs() {
        initialiseTabHost(R.id.realtabcontent);
        String listTab = Localization.tf("List", "List");

        setupTab(listTab, R.drawable.ic_promotion, DiscountsListFragment.class);
        setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);
        setupTab(Localization.t("ar_hi"), R.drawable.ar_button, ArFragment.class);

        onTabChanged(listTab);

        // MAX_POINTS is a shared static that FindStopActivity sets to 2, so it is reset here
        // whenever this screen builds its tabs.
        ArFragment.MAX_POINTS = -1;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared only when finishing, not when the screen is merely hidden, so the next visit
        // or hasPoints() rebuilds the list from the current routes.
        if (isFinishing()) {
            _list = null;
            hasPoints = null;
        }
    }

    @Override
    public List<Point> getPoints() {
        // Built once from the routes valid at that moment; a discount that lies on two routes
        // appears twice.
        if (_fullList == null) {
            _fullList = new ArrayList<Point>();
            for (Route route : RouteCore.getCore().getValidRoutes()) {
                for (Point point : route.getPoisOfType(Point.PointType.discount)) {
                    _fullList.add(point);
                }
            }
        }
        return _fullList;
    }

    public static ArrayList<Point> points() {
        if (_list == null) {
            // Holds the original ids already taken, so the first point met for each id, in route
            // order, wins. For example, id 7 on routes A and B gives _fullList two entries and
            // _list one, the one from A.
            ArrayList<Integer> orig = new ArrayList<Integer>();
            _list = new ArrayList<Point>();
            for (Route route : RouteCore.getCore().getValidRoutes()) {
                for (Point point : route.getPoisOfType(Point.PointType.discount)) {
                    if (!orig.contains(point.getOriginalId())) {
                        _list.add(point);
                        orig.add(point.getOriginalId());
                    }
                }
            }
        }
        // Recomputed on every call, even when _list came from the cache.
        hasPoints = !_list.isEmpty();
        return _list;
    }

    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return null;
    }

    @Override
    public boolean shouldTrackUser() {
        return false;
    }

    @Override
    public Route getRoute() {
        return null;
    }

    @Override
    public void routePointClicked(Point point) {
        // A null point is ignored.
        if (point == null) return;
        Intent intent = new Intent(this, DiscountActivity.class);
        // Passes the original id and this screen's siblings choice.
        intent.putExtra(DiscountActivity.POINT_ID, point.getOriginalId());
        intent.putExtra(DiscountActivity.SIBLINGS, displaySiblings());
        startActivity(intent);
    }

    @Override
    public EnumSet<Point.PointType> getPoiTypes() {
        return null;
    }

    @Override
    public Point getPoint() {
        return null;
    }

    @Override
    public RoutePoint getRoutePoint() {
        return null;
    }

    @Override
    public void markerClicked(Marker marker) {

    }

    @Override
    public List<Point> getDiscountPoints() {
        return points();
    }

    /**
     * The Boolean stays null until points() has run, so that call fills it before it is unboxed.
     */
    public static boolean hasPoints() {
        if (hasPoints == null) {
            points();
        }
        return hasPoints;
    }

    @Override
    public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.SPECIFIC_POINTS;
    }

    @Override
    public boolean displaySiblings() {
        // Always true, so both a list tap (through makeIntent) and routePointClicked open
        // DiscountActivity in siblings mode.
        return true;
    }

}
