/*
 * Shows one route point as a tabbed screen: a description tab, a map tab, and a POI list tab and a
 * discounts tab added only when the point has nearby points of those types. Callers build the
 * launch intent with the static getIntent, which stores the route and point ids as extras and
 * keeps weak references to the objects. onCreate resolves the route from RouteCore, then the point
 * from the cache or the route, and finishes if either is missing. The activity then acts as the
 * data source for its fragments through the map-content, route-display and discounts interfaces.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;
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
import pt.beware.mysight.info.DiscountsListFragment;
import pt.beware.mysight.services.Pricing;

/**
 * Activity for displaying a point
 */
public class PointActivity extends MySightFlatTabActivity implements BaseRouteCoreGoogleMapBridge.MapContentHandler, BaseRouteFragment.RouteDisplayInterface, DiscountsListFragment.DiscountsDataSource {

    /**
     * Intent extra keys written by getIntent and read back in onCreate's lookups.
     */
    private static final String POINT_KEY = "point";
    private static final String ROUTE_KEY = "route";
    private static final String AUDIO_KEY = "audio";

    private static final String TAG = CodeUtils.getTag(PointActivity.class);

    public static Enum TYPEFACE;

    /**
     * Weak references, so these static caches do not keep a route or point alive after the caller
     * drops it.
     */
    private static WeakReference<Route> cachedRoute;
    private static WeakReference<RoutePoint> cachedPoint;

    /**
     * The route this screen's point belongs to.
     */
    private Route route;
    private RoutePoint routePoint;

    private PointActivity activity;
    private Context context;
    private ArrayList<Point> _discount_list;

    /**
     * Defaults to false and is set from the intent extra during onCreate.
     */
    private boolean canPlayAudios = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_screen);

        context = this;
        activity = this;

        // Order matters: getSelectedRoute assigns the route field that getSelectedPoint reads, and
        // the || short-circuit skips the point lookup when no route was found. Returning after
        // finish keeps the setup below from running with null fields.
        if (getSelectedRoute() == null || getSelectedPoint() == null) {
            finish();
            return;
        }

        getCanPlayAudios();

        setViewBasedOnRoute();

        setupTabs();
    }

    /**
     * Check from the intent field
     */
    private void getCanPlayAudios() {
        // A missing extra yields false.
        canPlayAudios = getIntent().getBooleanExtra(AUDIO_KEY, false);
    }

    public boolean canPlayAudios() {
        return canPlayAudios;
    }


    private void setViewBasedOnRoute() {
        // Relies on route and routePoint having been set by the lookups in onCreate.
        setChromeColor(route.getColor());

        navBar.setTitle(routePoint.getName());
        navBar.getTitleView().setMaxLines(2);
        navBar.setColor(route.getColor());
        navBar.setTypeface(TypeFaceManager.getTypeFace(TYPEFACE));

        navBar.findViewById(R.id.camera_button).setVisibility(View.GONE);

        navBar.findViewById(R.id.play_stop_button).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to InRouteCamera; no request-code filtering happens here.
        InRouteCamera.onActivityResult(this, requestCode, resultCode, data);
    }

    private Route getSelectedRoute() {
        Route _route = null;
        try {

            // -1 is the absent-extra default, so a route id of -1 is treated as no route selected.
            int routeId = getIntent().getIntExtra(ROUTE_KEY, -1);

            if (routeId == -1) {
                Log.e(TAG, "No Route Selected.");
                return null;
            }

            // Also assigns the route field as a side effect, which getSelectedPoint depends on.
            route = RouteCore.getCore().getRoute(routeId);

            if (route == null) {
                Log.e(TAG, "Route " + routeId + " not found.");
                return null;
            }

            _route = route;

        } catch (Exception e) {
            // The empty-string concatenation gives a printable message even when getMessage
            // returns null.
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return _route;
    }

    private RoutePoint getSelectedPoint() {
        int poiID = getIntent().getIntExtra(POINT_KEY, -1);

        if (poiID == -1) {
            Log.e(TAG, "No Point Selected.");
            return null;
        }

        // the cache is empty when the activity is recreated in a new process
        routePoint = cachedPoint != null ? cachedPoint.get() : null;
        // The cached point is used only if its id matches the extra; for example a cached point 7
        // with extra 9 falls back to the route lookup for 9.
        if (routePoint == null || routePoint.getId() != poiID) {
            routePoint = route.getPointById(poiID);
        }

        if (routePoint == null) {
            Log.e(TAG, "Route Point " + poiID + " not found.");
            return null;
        } else {
            return routePoint;
        }
    }

    private void setupTabs() {
        initialiseTabHost(R.id.realtabcontent);

        String description = Localization.t("description");
        setupTab(description, R.drawable.description_tab_icon, PointDescriptionFragment.class);

        // Uses the same query as PoiListFragment, so the list tab is added only when that fragment
        // will have rows.
        if (!routePoint.getClosestPoisOfType(Point.PointType.POI, Point.PointType.user).isEmpty()) {
            setupTab(Localization.t("points_of_interest"), R.drawable.pois_tab_icon, PoiListFragment.class);
        }

        setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);

        if (!routePoint.getClosestPoisOfType(Point.PointType.discount).isEmpty()) {
            setupTab(Localization.t("discounts"), R.drawable.ic_promotion, DiscountsListFragment.class);
        }

        // Selects the description tab as the initial tab.
        onTabChanged(description);
    }

    @Override
    public void onTabChanged(String s) {
        super.onTabChanged(s);
    }

    private static Bitmap getCurrencyBitmap() {
        // Draws the currency symbol in white onto a 17 by 25 dp transparent bitmap, with the text
        // filling the canvas in this class's typeface.
        Bitmap b = Bitmap.createBitmap(ImageUtils.dp2px(17), ImageUtils.dp2px(25), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        ImageUtils.placeTextFillingCanvas(c, Pricing.getCurrencySymbol(), Color.WHITE, TypeFaceManager.getTypeFace(TYPEFACE));
        return b;
    }

    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_POINT_AND_POIS;
    }

    @Override
    public Route getRoute() {
        return route;
    }

    @Override
    public RoutePoint getRoutePoint() {
        return routePoint;
    }

    @Override
    public boolean shouldTrackUser() {
        // MySightMapFragment reads this; false means the map neither starts location updates nor
        // listens to route positioning.
        return false;
    }

    @Override
    public Point getPoint() {
        return routePoint;
    }

    @Override
    public void routePointClicked(Point p) {
        Log.i(TAG, "CLICKED!!! " + p);
    }

    @Override
    public void markerClicked(Marker marker) {

    }

    @Override
    public boolean displaySiblings() {
        return false;
    }

    @Override
    public List<Point> getPoints() {
        return null;
    }

    @Override
    public EnumSet<Point.PointType> getPoiTypes() {
        // The map bridge is asked for these three point types around the displayed point.
        return EnumSet.of(Point.PointType.POI, Point.PointType.discount, Point.PointType.user);
    }

    @Override
    public List<Point> getDiscountPoints() {
        // Computed once from the route point on first call and reused afterwards.
        if (_discount_list == null) {
            _discount_list = routePoint.getClosestDiscounts();
        }
        return _discount_list;
    }

    //region STATIC


    public static Intent getIntent(Context context, Route route, RoutePoint point, boolean play_connected) {
        // Each call overwrites the static caches; onCreate reuses the cached point only when its
        // id matches the intent.
        cachedRoute = new WeakReference<>(route);
        cachedPoint = new WeakReference<>(point);
        Intent intent = new Intent(context, PointActivity.class);
        intent.putExtra(ROUTE_KEY, route.getId());
        intent.putExtra(POINT_KEY, point.getId());
        // Read back by getCanPlayAudios and exposed through canPlayAudios.
        intent.putExtra(AUDIO_KEY, play_connected);
        return intent;
    }

}
