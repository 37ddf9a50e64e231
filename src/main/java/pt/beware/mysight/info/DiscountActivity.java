/*
 * Shows one discount point in two tabs, a description and a map, and acts as the data source those
 * fragments query. Callers normally build the launch intent with makeIntent, which also leaves the
 * point in a static weak reference and the siblings flag in a static field. onCreate reuses that
 * cached point only when its original id matches the intent's, and otherwise looks it up through
 * RouteCore. With siblings on, getPoints lazily loads from the database every point sharing that
 * original id across the valid routes; otherwise it returns just this point.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.DatabaseHelper;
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
import pt.beware.mysight.routes.MySightMapFragment;
import pt.beware.mysight.routes.PointDescriptionFragment;
import pt.beware.mysight.utils.Helper;

public class DiscountActivity extends MySightFlatTabActivity implements BaseRouteCoreGoogleMapBridge.MapContentHandler, BaseRouteFragment.RouteDisplayInterface {

    private static final String TAG = CodeUtils.getTag(DiscountActivity.class);
    public static final String CHROME_COLOR = "chrome_color";
    public static final String POINT_ID = "point_id";
    static final String SIBLINGS = "siblings";

    /**
     * Weak, so a point handed over by makeIntent is not kept alive once nothing else holds it;
     * onCreate then falls back to a lookup.
     */
    private static WeakReference<Point> cachedPoint;
    private static boolean displaySiblings;

    private Point point;
    private List<Point> _list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a missing extra; the screen cannot work without a point, so it closes at once.
        int poiId = getIntent().getIntExtra(POINT_ID, -1);
        if (poiId == -1) {
            Log.e(TAG, "No point id specified. Finishing.");
            finish();
            return;
        }

        if (cachedPoint != null) {
            point = cachedPoint.get();
        }

        // A stale cache, either a cleared reference or a point from an earlier launch with another
        // original id, triggers a lookup. DiscountsActivity.routePointClicked launches without
        // makeIntent, so this check keeps that launch from showing an old point.
        if (point == null || point.getOriginalId() != poiId) {
            point = RouteCore.getInstance().getPoiByOriginalId(poiId);
        }

        if (point == null) {
            Log.e(TAG, "Point id " + poiId + " not found. Finishing.");
            finish();
            return;
        }

        // Defaulting to the current static value means a launch without the extra keeps whatever
        // the last makeIntent stored.
        displaySiblings = getIntent().getBooleanExtra(SIBLINGS, displaySiblings);

        setChromeColor(MySightApp.MAIN_COLOR);

        setContentView(R.layout.route_info_screen);
        navBar.setTitle(point.getName());

        setupTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.setScreenName(this, this, point.getName());
    }

    private void setupTabs() {
        initialiseTabHost(R.id.realtabcontent);

        String description = Localization.t("description");

        setupTab(description, R.drawable.description_tab_icon, PointDescriptionFragment.class);
        setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);

        // Selects the description tab, the one the first setupTab call added.
        onTabChanged(description);
    }

    @Override
    public void routePointClicked(Point point) {

    }

    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_POIS;
    }

    @Override
    public boolean shouldTrackUser() {
        return true;
    }

    @Override
    public Route getRoute() {
        return null;
    }

    @Override
    public EnumSet<Point.PointType> getPoiTypes() {
        return null;
    }

    @Override
    public Point getPoint() {
        return point;
    }

    @Override
    public RoutePoint getRoutePoint() {
        return null;
    }

    @Override
    public void markerClicked(Marker marker) {

    }

    @Override
    public List<Point> getPoints() {
        // The result is cached in _list after the first successful query; if the query throws,
        // _list stays null, null is returned, and the next call tries again.
        if (displaySiblings) {
            if (_list == null) {
                RouteCore.getHelperOrFail();
                QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
                try {
                    // Matches rows whose originalId equals this point's and whose route is among
                    // the valid routes, so points from every valid route that share this original
                    // id are returned.
                    qb.where().eq("originalId", getPoint().getOriginalId()).and().in("id_route", RouteCore.getCore().getValidRoutes());
                    _list = qb.query();
                } catch (SQLException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
            }
            return _list;
        }
        return ListUtils.list(point);
    }

    public static Intent makeIntent(Context from, Point point, boolean displaySiblings) {
        // The intent carries only the id and the flag, and onCreate reads this reference to avoid
        // a lookup.
        cachedPoint = new WeakReference<Point>(point);
        DiscountActivity.displaySiblings = displaySiblings;

        Integer poiId = point.getOriginalId();
        Intent intent = new Intent(from, DiscountActivity.class);
        intent.putExtra(POINT_ID, poiId);
        intent.putExtra(SIBLINGS, displaySiblings);

        // The chrome color extra is added only when the caller is a flat tab activity; other
        // callers send none.
        if (from instanceof MySightFlatTabActivity) {
            intent.putExtra(CHROME_COLOR, ((MySightFlatTabActivity) from).getChromeColor());
        }

        return intent;
    }
}
