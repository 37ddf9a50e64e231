/*
 * Loads routes and roadbooks from the ORMLite database, keeps them in memory, syncs them with the
 * remote API and queues their multimedia files for download. init builds the single instance in
 * ROUTELISTING or ROADBOOK mode and preloads the matching collection. The routes map, roadbook
 * array, valid-route list and point-to-route mapping are lazy caches; clearCaches drops them
 * together with the DAO object caches after bulk writes. A sync is a Bolts task chain: fetch the
 * listing, diff it against stored rows in processRoutesFromServer, fetch descriptions (and, for
 * roadbooks, activities) of new or undownloaded routes, then scan stored text for file references
 * and hand missing files to FileDownloader. Each chain raises a SyncState counter at its start and
 * lowers it in its final continueWith, which runs on success and on failure.
 */
package pt.beware.RouteCore;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.FileDownloader.Download;
import com.renleren.common.utils.FileDownloader.FileDownloaderNotifier;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.ListUtils.ListComparator;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Sync.ActivitiesJSON;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.Sync.RoadbooksJSON;
import pt.beware.RouteCore.Sync.RouteDescriptionJSON;
import pt.beware.RouteCore.Sync.RouteListingJSON;
import pt.beware.common.Localization;
import pt.beware.common.LocalizationEntry;
import pt.beware.common.SyncState;
import pt.beware.common.TranslationsJSON.TranslationsContainerJSON;

import static com.renleren.common.utils.TaskUtils.getLogErrorContinuation;
import static com.renleren.common.utils.TaskUtils.getPassThruLogErrorContinuation;
import static com.renleren.common.utils.TaskUtils.logAggregateException;
import static pt.beware.RouteCore.DatabaseHelper.getActivityDao;
import static pt.beware.RouteCore.DatabaseHelper.getLocalizationEntryDao;
import static pt.beware.RouteCore.DatabaseHelper.getPointRuntimeDao;
import static pt.beware.RouteCore.DatabaseHelper.getRoadbookDao;
import static pt.beware.RouteCore.DatabaseHelper.getRouteDao;
import static pt.beware.RouteCore.DatabaseHelper.getRoutePointDao;
import static pt.beware.RouteCore.DatabaseHelper.getSessionDao;
import static pt.beware.RouteCore.DatabaseHelper.getStopPointDao;
import static pt.beware.common.Localization.getCurrentLanguage;
import static pt.beware.common.SyncState.syncDecrement;
import static pt.beware.common.SyncState.syncIncrement;

public class RouteCore {

    public static final int MAX_RETRIES = 10;
    private static final String TAG = CodeUtils.getTag(RouteCore.class);

    /**
     * Read by updateWithRouteDescription for non-fixed POIs that are not placed by radius: true
     * passes the POI's own radius to Route.addPoi, false uses the plain addPoi overload.
     */
    public static boolean GET_CLOSEST_POINT_FROM_RADIUS = false;
    /**
     * Global switch ANDed with Route.isPoisByRadius in arePoisAssociatedByRadius; setting it false
     * sends every route's non-fixed POIs down the non-radius branch.
     */
    public static boolean CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS = true;
    /**
     * Metadata key written by checkMultimedia: true when a check found nothing to fetch, false
     * right after a batch was handed to FileDownloader.
     */
    public static final String DOWNLOADED = "Downloaded";
    public static final String CALENDAR_VERSION = "calendarVersion";
    public static final String ROUTE_SCHEDULES = "routeSchedules";
    /**
     * Optional hook that fullRouteSync calls after route descriptions are stored and before the
     * multimedia check; when null an empty whenAll stands in, which completes at once so the chain
     * carries on.
     */
    public static Callable<Task<Void>> additionalSync;

    static {
        // Runs once at class load and forwards every FileDownloader lifecycle callback (start,
        // end, cancel, queue size, failed URL) to the matching SyncState event, so listeners
        // follow downloads through SyncState alone.
        FileDownloader.setNotifier(new FileDownloaderNotifier() {
            @Override public void start(int fileNumber) {SyncState.postFileDownloadsStart(fileNumber);}
            @Override public void finished() { SyncState.postFileDownloadsEnd(); }
            @Override public void canceled() {SyncState.postFileDownloadsCanceled();}
            @Override public void queueUpdate(int count) {SyncState.postFileDownloadQueue(count);}
            @Override public void fileFailed(String url) {SyncState.postFileDownloadFailed(url);}
        });
    }

    /**
     * Roadbooks keyed by roadbook id; null means not loaded yet, getRoadbooks fills it and
     * clearCaches sets it back to null.
     */
    SparseArray<Roadbook> roadbooks;
    /**
     * Routes keyed by id_route; null means not loaded, getRoutes fills it. Static lookups such as
     * getRouteByOriginalId read it through instance.
     */
    HashMap<Integer, Route> routes;
    /**
     * Routes valid on the date of the first getValidRoutes call; the list is not recomputed when
     * the day changes, only after clearCaches.
     */
    ArrayList<Route> validRoutes;

    public Context context;
    public final MODE mode;
    /**
     * Set by init; getInstance and getCore return null before that, and static helpers that
     * dereference it need init to have run.
     */
    private static RouteCore instance;
    /**
     * Handle on a static no-argument getHelper declared on DatabaseHelper or a subclass; it is
     * invoked with a null receiver, so that method must be static.
     */
    private static Method databaseHelperMethod;
    private File roadbookPath;
    /**
     * Type filter used by the no-argument download helpers; in getStuffToDownload a null or empty
     * set restricts matches to image extensions.
     */
    public EnumSet<Multimedia.Type> limitAutoDownloadTo;
    /**
     * Maps a point's originalId to the routes valid today that share it; built once by
     * getRoutesForPoint and reset by clearCaches.
     */
    private SparseArray<Route[]> routePointMapping;

    /**
     * Installs the default DatabaseHelper only when no helper class was registered yet, so a
     * subclass set through setHelperClass before init is kept.
     */
    private RouteCore(Context context, MODE mode) {
        this.context = context;
        this.mode = mode;

        if (databaseHelperMethod == null) {
            RouteCore.setHelperClass(DatabaseHelper.class);
        }
    }

    /**
     * Empties the point, stop, route-point, route, roadbook, activity and localization tables, in
     * that order, then reloads app translations and drops caches. A SQLException stops at the
     * failing table: later tables keep their rows and caches are not cleared.
     */
    public void deleteAllRouteData() {
        try {
            getPointRuntimeDao().deleteBuilder().delete();
            getStopPointDao().deleteBuilder().delete();
            getRoutePointDao().deleteBuilder().delete();
            getRouteDao().deleteBuilder().delete();
            getRoadbookDao().deleteBuilder().delete();
            getActivityDao().deleteBuilder().delete();

            // Localization rows include the app's own strings, which is why
            // getAppTranslations(true) follows to fetch them again.
            getLocalizationEntryDao().deleteBuilder().delete();

            // force=true takes the branch that skips the in-flight guard, so the reload starts
            // even if an online request is already running.
            getCore().getAppTranslations(true);
            // Without this the routes map and DAO object caches would keep handing out rows that
            // were just deleted.
            clearCaches();

            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Same sequence as deleteAllRouteData but keeps the LocalizationEntry table, so route names
     * and texts stay until the next sync overwrites them.
     */
    public void deleteAllRouteDataExceptTranslations() {
        try {
            getPointRuntimeDao().deleteBuilder().delete();
            getStopPointDao().deleteBuilder().delete();
            getRoutePointDao().deleteBuilder().delete();
            getRouteDao().deleteBuilder().delete();
            getRoadbookDao().deleteBuilder().delete();
            getActivityDao().deleteBuilder().delete();

            getCore().getAppTranslations(true);
            clearCaches();

            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * POIs of one type, limited to one route when route is non-null. Grouping by originalId
     * collapses the copies a POI gets per route or per generated instance into one row each.
     */
    public static List<Point> getRoutePoisOfType(Route route, String poiType) {
        QueryBuilder<Point, Integer> qb = getPointRuntimeDao().queryBuilder();
        try {
            Where<Point, Integer> where = qb.where();
            where.eq("point_type", poiType);
            if (route != null) {
                where.eq("id_route", route.getId());
                where.and(2);
            }
            qb.groupBy("originalId");
            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * No grouping here, so a POI present in several routes or generated as several instances comes
     * back once per row.
     */
    public static List<Point> getPoisOfType(String poiType) {
        QueryBuilder<Point, Integer> qb = getPointRuntimeDao().queryBuilder();
        try {
            qb.where().eq("point_type", poiType);
            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public static List<Point> getPoisOfType(Point.PointType... types) {
        // User points are checked through UserPoint.Manager.checkDB before the table is read when
        // that type is requested.
        if (ArrayUtils.contains(types, Point.PointType.user)) {
            UserPoint.Manager.checkDB();
        }

        QueryBuilder<Point, Integer> qb = getPointRuntimeDao().queryBuilder();
        try {
            // The Object[] cast makes the enum array the varargs list, so each type becomes one
            // value of the IN clause.
            qb.where().in("point_type", (Object[]) types);
            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Caches are dropped before the database is recreated so no in-memory object outlives its
     * table; getHelperOrFail throws if no helper method is registered.
     */
    public void reset() {
        clearCaches();
        getHelperOrFail().recreateDatabase();
    }

    public static List<String> getAvailableLanguagesFromRoutes() {
        try {
            // In SQL LIKE the underscores in 'Route_name_%' also match any single character, so
            // the filter is a loose prefix match on route-name keys.
            GenericRawResults<Object[]> stringQuery = getLocalizationEntryDao().queryRaw("SELECT DISTINCT lang FROM LocalizationEntry WHERE \"key\" LIKE 'Route_name_%'", new DataType[]{DataType.STRING});
            List<String> ret = new ArrayList<>();
            for (Object[] objects : stringQuery.getResults()) {
                ret.add((String) objects[0]);
            }
            return ret;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public static List<RoutePoint> getRoutePoints() {
        return getRoutePointDao().queryForAll();
    }

    /**
     * Non-positive ids return null without a query. The loaded map is searched first; otherwise
     * the first database row with that original_route_id is returned, or null.
     */
    public static Route getRouteByOriginalId(int originalId) {
        if (originalId <= 0) return null;
        if (instance.routes != null) {
            for (Route route : instance.routes.values()) {
                if (route.original_route_id == originalId) return route;
            }
        }
        return ListUtils.first(getRouteDao().queryForEq("original_route_id", originalId));
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // Core

    static RouteCore init(Context context, MODE mode) {
        // The instance is assigned before setups runs, so anything reached from setups that calls
        // getCore already sees it; Localization is initialised before routes are loaded.
        instance = new RouteCore(context, mode);
        Localization.init();
        instance.setups();
        return instance;
    }

    /**
     * Preloads only the collection the mode works with: roadbooks in ROADBOOK mode, routes in
     * ROUTELISTING mode.
     */
    private void setups() {
        if (mode == MODE.ROADBOOK) {
            getRoadbooks();
        } else if (mode == MODE.ROUTELISTING) {
            getRoutes();
        }
    }

    public static RouteCore getInstance() {
        return instance;
    }

    public static RouteCore getCore() {
        return instance;
    }

    /**
     * Returns null instead of throwing when no helper method is registered; a reflective failure
     * is logged and rethrown as RuntimeException.
     */
    public static DatabaseHelper getHelper() {
        if (databaseHelperMethod == null) return null;
        try {
            return (DatabaseHelper) databaseHelperMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same lookup as getHelper but an unregistered helper method is an error, for callers that
     * cannot continue without a database.
     */
    public static DatabaseHelper getHelperOrFail() {
        if (databaseHelperMethod == null) {
            throw new RuntimeException("databaseHelperMethod not set");
        }
        try {
            return (DatabaseHelper) databaseHelperMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * If you have a subclass of DatabaseHelper, you need to get the instance with this method
     */
    static void setHelperClass(Class<? extends DatabaseHelper> aClass) {
        try {
            // getDeclaredMethod finds only methods declared on aClass itself, so a subclass must
            // declare its own static getHelper; otherwise NoSuchMethodException is rethrown as
            // RuntimeException.
            databaseHelperMethod = aClass.getDeclaredMethod("getHelper");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the route map on first use; an unknown id returns null, a null id throws.
     */
    public Route getRoute(Integer id) {
        if (id == null) throw new NullPointerException("ID is Null!");
        if (routes == null) getRoutes();

        return routes.get(id);
    }

    /**
     * Builds the route map on the first call. If reading the table throws, the route, route-point
     * and POI tables are emptied so the next sync rebuilds them, and an empty collection is
     * returned.
     */
    public Collection<Route> getRoutes() {
        if (routes == null) {
            routes = new HashMap<>();
            RuntimeExceptionDao<Route, Integer> routeDao = getRouteDao();
            Collection<Route> result = null;
            try {
                result = routeDao.queryForAll();
            } catch (RuntimeException e) {
                Log.w(TAG, e);
                try {
                    routeDao.deleteBuilder().delete();
                    getRoutePointDao().deleteBuilder().delete();
                    getPointRuntimeDao().deleteBuilder().delete();

                } catch (SQLException e1) {
                    Log.e(TAG, "" + e1.getMessage(), e1);
                }
            }

            if (result != null) {
                for (Route route : result) {
                    routes.put(route.id_route, route);
                    // In ROUTELISTING mode each route gets its own multimedia folder named
                    // route_<id>.
                    if (mode == MODE.ROUTELISTING)
                        route.setMultimediaPath(Utils.getFullPath("route_" + route.getId()));
                }
            }
            // The first call returns the query's list in database order; later calls return the
            // map's values view. Both hold the same routes unless two rows share an id.
            return result == null ? routes.values() : result;
        }
        return routes.values();
    }

    /**
     * Queries the table afresh on every call and sorts by order. If the row count differs from the
     * cached map, for example 5 rows against 3 cached after a sync inserted two, caches are
     * dropped and the map is rebuilt.
     */
    public ArrayList<Route> getRoutesList() {
        ArrayList<Route> routes = (ArrayList<Route>) getRouteDao().queryForAll();
        // Ascending by getOrder; routes with equal order keep their database order because
        // Collections.sort is stable.
        Collections.sort(routes, new Comparator<Route>() {@Override public int compare(Route o1, Route o2) { return o1.getOrder() - o2.getOrder(); }});

        for (Route route : routes) {
            if (mode == MODE.ROUTELISTING)
                route.setMultimediaPath(Utils.getFullPath("route_" + route.getId()));
        }
        if (routes.size() != getRoutes().size()) {
            clearCaches();
            getRoutes();
        }
        return routes;
    }

    /**
     * Built once from the table and reused until clearCaches; the mode does not matter here.
     */
    public SparseArray<Roadbook> getRoadbooks() {
        if (roadbooks == null) {
            roadbooks = new SparseArray<>();
            for (Roadbook roadbook : getRoadbookList()) {
                roadbooks.put(roadbook.id, roadbook);
            }
        }
        return roadbooks;
    }

    private static List<Roadbook> getRoadbookList() {
        return getRoadbookDao().queryForAll();
    }

    public Roadbook getRoadbook(Integer id) {
        if (id == null) throw new NullPointerException("ID is Null!");
        return getRoadbooks().get(id);
    }

    /**
     * Calling getRoadbooks in the loop condition guarantees the field is loaded before valueAt
     * reads it. Returns the first roadbook whose route list contains the route, or null after
     * logging a warning.
     */
    public Roadbook getRoadbookContainingRoute(Route route) {
        for (int i = 0; i < getRoadbooks().size(); i++) {
            if (roadbooks.valueAt(i).getRoutes().contains(route)) {
                return roadbooks.valueAt(i);
            }
        }
        Log.w(TAG, "getRoadbookContainingRoute did not found roadbook for route " + route);
        return null;
    }

    /**
     * Caches the routes valid at the moment of the first call; later calls return that same list.
     */
    public ArrayList<Route> getValidRoutes() {
        if (validRoutes == null) {
            validRoutes = getValidRoutesOnDate(new Date());
        }
        return validRoutes;
    }

    public static List<Route> getValidRoutesForLanguage() {
        return getValidRoutesForLanguage(getCurrentLanguage());
    }

    /**
     * Route ids whose name key (Route_name_%) has a translation in the lowercased language, joined
     * to routes through code_name and ordered by num_order, then filtered by CalendarManager for
     * the current time.
     */
    public static List<Route> getValidRoutesForLanguage(final String code) {
        if (code == null) throw new RuntimeException("Code must not be null!");
        ArrayList<Route> result = new ArrayList<>();
        try {
            GenericRawResults<String> queryRaw = getRouteDao().queryRaw("" +
                            "SELECT DISTINCT routes.id_route FROM LocalizationEntry join routes on key = code_name " +
                            "WHERE key like \"Route_name_%\" and lang = ? " +
                            "ORDER BY num_order ASC",
                    new RawRowMapper<String>() {@Override public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException { return resultColumns[0]; } }, code.toLowerCase());
            List<String> results = queryRaw.getResults();

            Date currentDate = new Date();

            // A device year before 2015 only triggers a toast; the calendar filter still runs with
            // that clock.
            if (Calendar.getInstance().get(Calendar.YEAR) < 2015) {
                CodeUtils.toast("Your phone seems to have a wrong date.");
            }


            for (String id : results) {
                // Routes are looked up in the instance cache, so an id present in the database but
                // missing from the map yields null and is skipped.
                Route route = instance.getRoute(Integer.parseInt(id));
                if (route != null && CalendarManager.isRouteValidOnDate(route, currentDate)) result.add(route);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return result;
        }
        return result;
    }


    /**
     * Filters every loaded route through CalendarManager.isRouteValidOnDate; the result keeps
     * getRoutes' iteration order.
     */
    public ArrayList<Route> getValidRoutesOnDate(Date date) {
        ArrayList<Route> validRoutes = new ArrayList<>();
        Collection<Route> allRoutes = getRoutes();
        for (Route route : allRoutes)  {
            //check the date
            if (CalendarManager.isRouteValidOnDate(route, date)) {
                validRoutes.add(route);
            }
        }
        return validRoutes;
    }

    public static RoutePoint getRoutePointById(int id) {
        return getRoutePointDao().queryForId(id);
    }

    /**
     * Looks in route_points first and falls back to pois, so when both tables use the same id the
     * route point wins.
     */
    public static Point getPointById(int id) {
        RoutePoint routePoint = getRoutePointById(id);
        if (routePoint != null) return routePoint;
        return getPointRuntimeDao().queryForId(id);
    }

    /**
     * First route point with that server id, or null when none exists or the query fails.
     */
    public static RoutePoint getRoutePointByOriginalId(int originalId) {
        try {
            QueryBuilder<RoutePoint, Integer> qb = getRoutePointDao().queryBuilder();
            qb.where().eq("originalId", originalId);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Restricts the lookup to POIs belonging to a currently loaded route; the Route objects are
     * given for the foreign id_route column.
     */
    public Point getPoiByOriginalId(int originalId) {
        try {
            QueryBuilder<Point, Integer> qb = getPointRuntimeDao().queryBuilder();
            Where<Point, Integer> where = qb.where();
            where.eq("originalId", originalId);
            where.in("id_route", getRoutes());
            where.and(2);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return null;
        }
    }

//--------------------------------------------------------------------------------------------------------------------------------------------------
    // Debug

    public static void printAllRoadbooks() {
        for (Roadbook roadbook : getRoadbookDao().queryForAll()) {
            roadbook.isDownloaded(true);
            Log.i(TAG, "" + roadbook);
            List<Route> routes = roadbook.getRoutes();
            if (!routes.isEmpty()) {
                for (int i = 0; i < routes.size() - 1; i++) {
                    Route r = routes.get(i);
                    Log.i(TAG, "\u251c\u2500 " + r);
                }
                Log.i(TAG, "\u2514\u2500 " + routes.get(routes.size() - 1));
            }

        }
    }

    public static void printAllRoutes () {
        for (Route route : getRouteDao().queryForAll()) {
            Log.i(TAG, "\u2014\u2014 " + route.toString());
        }
    }

//--------------------------------------------------------------------------------------------------------------------------------------------------
    // Updates

    public Task<ListComparator<Route>> checkForUpdates() {
        Log.i(TAG, "check For Updates");
        if (mode != MODE.ROUTELISTING) throw new UnsupportedOperationException("Updates for Roadbooks haven't been implemented yet.");
        return fetchRouteListingAsyncSilent()
                .onSuccess(new Continuation<RouteListingJSON, ListComparator<Route>>() {
                    @Override
                    public ListComparator<Route> then(Task<RouteListingJSON> task) throws Exception {
                        ArrayList<Route> data = task.getResult().getRoutes();
                        ListComparator<Route> comparison = ListComparator.compute2(getRoutesList(), data);
                        if (comparison.hasChanges()) {
                            SyncState.postStickyHasUpdate();
                        }
                        return comparison;
                    }
                })
                .continueWith(getPassThruLogErrorContinuation());
    }

    /**
     * ROUTELISTING only. When force is set or no translations are stored, requests with
     * offline=true, stores the result under "APP" and then starts a normal request. Otherwise the
     * normal request runs only if none is in flight. Other cases return a completed null task.
     */
    public Task<Object> getAppTranslations(boolean force) {
        if (mode == MODE.ROUTELISTING) {
            boolean offline = force || Localization.isEmpty();
            // When offline is true the compareAndSet is short-circuited, so that request never
            // takes the flag and must not release it, which is what the check before set(false)
            // does.
            if (offline || requestingTranslations.compareAndSet(false, true)) {
                return MySightApi2.getAppTranslations(offline)
                        .onSuccess(new Continuation<TranslationsContainerJSON, Void>() {
                            @Override
                            public Void then(Task<TranslationsContainerJSON> t) throws Exception {
                                if (t.getResult() != null) {
                                    t.getResult().translations.store("APP");
                                    // The follow-up request is started but not awaited; its task
                                    // is dropped and it runs under the in-flight guard.
                                    if (offline) getAppTranslations(false);
                                } else {
                                    // A null result becomes a failed task, so the continuation
                                    // below logs it and rethrows instead of reporting success.
                                    throw new RuntimeException("Translations returned nothing!");
                                }
                                return null;
                            }
                        }).continueWith(new Continuation<Void, Object>() {
                            @Override
                            public Object then(Task<Void> task) throws Exception {
                                // Released before the error check so a failed request does not
                                // leave the guard taken and block all later ones.
                                if (!offline) requestingTranslations.set(false);
                                if (TaskUtils.hasErrors(TAG, "handleAppTranslations error", task)) {
                                    throw task.getError();
                                }
                                return task.getResult();
                            }
                        });
            }
        }
        Log.v(TAG, "Skipping app translations");
        return Task.forResult(null);
    }

    /**
     * Shared by getAppTranslations and getOnlineAppTranslations so at most one guarded translation
     * request runs at a time; a second caller gets a completed null task.
     */
    private AtomicBoolean requestingTranslations = new AtomicBoolean();

    /**
     * Requests translations with offline=false under the shared guard and stores them under "APP";
     * the guard is released whether or not storing succeeded, then errors are rethrown.
     */
    public Task<Void> getOnlineAppTranslations() {
        if (mode == MODE.ROUTELISTING) {
            if (requestingTranslations.compareAndSet(false, true)) {
                return MySightApi2.getAppTranslations(false)
                        .onSuccess(new Continuation<TranslationsContainerJSON, Void>() {
                            @Override
                            public Void then(Task<TranslationsContainerJSON> task) throws Exception {
                                task.getResult().translations.store("APP");
                                return null;
                            }
                        }).continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                requestingTranslations.set(false);
                                if (TaskUtils.hasErrors(TAG, "handleAppTranslations error", task)) {
                                    throw task.getError();
                                }
                                return task.getResult();
                            }
                        });
            }
        }
        Log.v(TAG, "Skipping app translations");
        return Task.forResult(null);
    }

    @Deprecated
    private boolean isDifferentFromCurrent(Route route) {
        Route thisRoute = getRoute(route.getId());
        return thisRoute == null || thisRoute.version != route.version || thisRoute.downloadStatus == Route.DownloadStatus.NOT_DOWNLOADED;

    }

    @Deprecated
    private boolean isDifferentFromCurrent(Roadbook roadbook) {
        Roadbook thisRoadbook = getRoadbook(roadbook.getId());
        return thisRoadbook == null || thisRoadbook.version != roadbook.version;
    }

    /**
     * Drops the four in-memory caches and the ORMLite object caches of six DAOs so the next reads
     * hit the database; required after any bulk insert or delete or getRoute hands out stale
     * objects.
     */
    private void clearCaches() {
        routes = null;
        roadbooks = null;
        validRoutes = null;
        routePointMapping = null;
        getRoutePointDao().clearObjectCache();
        getRoadbookDao().clearObjectCache();
        getRouteDao().clearObjectCache();
        getPointRuntimeDao().clearObjectCache();
        getActivityDao().clearObjectCache();
        getStopPointDao().clearObjectCache();
        UserPoint.Manager.reload();
    }

    void deleteRoutes(List<Route> routes) {
        for (Route route : routes) {
            deleteRoute(route);
        }
    }

    /**
     * Deletes child rows first (stop points, route points, POIs, translations for the route's
     * connection), removes the route from the map if loaded, then deletes the route row; the
     * logged counts show the table shrinking by one.
     */
    void deleteRoute(Route route) {
        RuntimeExceptionDao<Route, Integer> routeDao = getRouteDao();

        StopPoint.clearRoute(route);
        deleteRoutePoints(route);
        deletePOIs(route);
        Localization.deleteTranslationsForConnection(route.getTranslationConnection());
        if (routes != null) this.routes.remove(route.id_route);
        long count = routeDao.countOf();
        int id = route.id_route;
        routeDao.delete(route);
        Log.v(TAG, "Deleted route " +  id + ". Table count before: " + count + " now: " + routeDao.countOf());
    }

    /**
     * Null route is a no-op; otherwise deletes every POI row whose id_route equals the route's id
     * and logs table counts before and after.
     */
    private static void deletePOIs(Route route) {
        if (route == null) return;
        RuntimeExceptionDao<Point, Integer> pointDao = getPointRuntimeDao();
        try {
            DeleteBuilder<Point, Integer> db = pointDao.deleteBuilder();
            long count = pointDao.countOf();
            Where<Point, Integer> where = db.where();
            where.eq("id_route", route.getId());
            int delete = db.delete();

            Log.v(TAG, "Deleted " + delete + " pois. Table count before: " + count + " now: " + pointDao.countOf());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Same shape as deletePOIs for the route_points table; child points must go before the route
     * row that references them.
     */
    private static void deleteRoutePoints(Route route) {
        if (route == null) return;
        RuntimeExceptionDao<RoutePoint, Integer> dao = getRoutePointDao();
        try {
            DeleteBuilder<RoutePoint, Integer> db = dao.deleteBuilder();
            long count = dao.countOf();
            Where<RoutePoint, Integer> where = db.where();
            where.eq("id_route", route.getId());
            int delete = db.delete();

            Log.v(TAG, "Deleted " + delete + " route points. Table count before: " + count + " now: " + dao.countOf());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Compares the foreign route_id column with the Route object; called by
     * updateWithRouteDescription in ROADBOOK mode before a route's content is rebuilt.
     */
    private static void deleteRouteActivities(Route route) {
        RuntimeExceptionDao<RouteActivity, String> dao = getActivityDao();
        try {
            DeleteBuilder<RouteActivity, String> db = dao.deleteBuilder();
            Where<RouteActivity, String> where = db.where();
            where.eq("route_id", route);
            int delete = db.delete();
            Log.v(TAG, "Deleted " + delete + " activities.");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Releases the helper obtained through ORMLite's OpenHelperManager; calls must balance the
     * acquisitions so the helper can close.
     */
    public static void finish() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Runs the check on a Bolts background thread with the auto-download filter; the task's result
     * is the number of files queued.
     */
    public Task<Integer> checkMultimediaAsync() {
        return Task.callInBackground(new Callable<Integer>() {
            @Override public Integer call() throws Exception { return checkMultimedia(limitAutoDownloadTo); }
        });
    }

    /**
     * Quiet variant: no SyncState counter and no end event when nothing needs fetching, for checks
     * the user should not see as a sync.
     */
    public Task<Integer> checkMultimediaAsyncQuiet() {
        return Task.callInBackground(new Callable<Integer>() {
            @Override public Integer call() throws Exception { return checkMultimedia(limitAutoDownloadTo, true, null); }
        });
    }

    /**
     * Checks if files were properly downloaded and downloads the ones that don't exist. Posts notifications.
     * @return the amount of downloads that may need to be done.
     */
    public int checkMultimedia() {
        return checkMultimedia(limitAutoDownloadTo);
    }

    public int checkMultimedia(EnumSet<Multimedia.Type> limitDownloadTo) {
        return checkMultimedia(limitDownloadTo, false, null);
    }

    /**
     * When downloads is null the list is computed from the database. An empty result marks
     * DOWNLOADED true and, unless quiet, posts the end event itself because FileDownloader is not
     * started. The counter is lowered in finally so it stays balanced even when the scan throws.
     */
    public int checkMultimedia(EnumSet<Multimedia.Type> limitDownloadTo, boolean quiet, Collection<Download> downloads) {
        if (!quiet) syncIncrement("checkMultimedia");

        try {
            if (downloads == null) downloads = getStuffToDownload(limitDownloadTo);
            int count = downloads.size();

            Log.i(TAG, "Requesting " + count + " files.");
            for (Download d : downloads)
                Log.v(TAG, "" + d.file);

            if (count != 0) {
                FileDownloader.downloadFiles(downloads);
                Metadata.getMetadata().put(DOWNLOADED, false);
            } else {
                Metadata.getMetadata().put(DOWNLOADED, true);
                if (!quiet) SyncState.postFileDownloadsEnd();
            }

            return count;
        } finally {
            if (!quiet) syncDecrement("checkMultimedia");
        }
    }

    public Collection<Download> getStuffToDownload() {
        return getStuffToDownload(limitAutoDownloadTo);
    }

    /**
     * An empty route table returns at once; the guard also keeps getAnyBaseMultimediaUrl from
     * calling next on an empty iterator. Text columns from four tables are scanned for file
     * references, missing files become Downloads, and the target folder is created at the end.
     */
    public Collection<Download> getStuffToDownload(EnumSet<Multimedia.Type> typesToDownload) {
        if (getRoutes().isEmpty()) return new ArrayList<>();

        HashSet<Download> set = new HashSet<>();

        File file = Utils.getFullPath("");
        String baseUrl = getAnyBaseMultimediaUrl();

        // Each text value may hold several references, so the matcher below loops find over it
        // instead of matching once.
        Pattern p = getPattern(typesToDownload);

        try {
            // UNION also drops duplicate text values across the tables, so identical JSON stored
            // on several rows is scanned once.
            GenericRawResults<String[]> urls = getRouteDao().queryRaw("" +
                    "SELECT multimedia FROM routes where multimedia is not NULL\n" +
                    "union \n" +
                    "Select multimedia from route_points where multimedia is not NULL\n" +
                    "union \n" +
                    "Select multimedia from activities where multimedia is not NULL\n" +
                    "union \n" +
                    "select multimedia from pois where multimedia is not NULL\n" +
                    "union \n" +
                    "select additionalInfoStr from pois where additionalInfoStr is not NULL\n" +
                    "union \n" +
                    "select additionalInfoStr from route_points where additionalInfoStr is not NULL\n" +
                    "union \n" +
                    "select DISTINCT icon_link from pois where icon_link is not NULL\n" +
                    "union \n" +
                    "select DISTINCT icon_link from route_points where icon_link is not NULL"
            );
            for (String[] strings : urls.getResults()) {
                Matcher matcher = p.matcher(strings[0]);
                while (matcher.find()) {
                    processStrToDownload(set, file, baseUrl, matcher.group(1));
                }
            }

            // Spoken audio lives in translation rows rather than the scanned columns, so AUDIO
            // additionally pulls the current language's mp3 translations.
            if (typesToDownload != null && typesToDownload.contains(Multimedia.Type.AUDIO)) {
                List<String> files = getAllMultimediaFilesForCurrentLang(p);
                if (files != null) {
                    for (String fname : files) {
                        processStrToDownload(set, file, baseUrl, fname);
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        file.mkdirs();

        return set;
    }

    /**
     * Builds Downloads for given names under the app's external files folder using the same rules
     * as the database scan; duplicates collapse in the set.
     */
    public Collection<Download> filenameListToDownloads(Collection<String> filenames) {
        HashSet<Download> set = new HashSet<>(filenames.size());
        String baseUrl = getAnyBaseMultimediaUrl();
        File file = context.getExternalFilesDir(null);
        for (String fname : filenames) {
            processStrToDownload(set, file, baseUrl, fname);
        }
        return set;
    }


    /**
     * Group 1 is a run of non-quote characters ending in an allowed extension, case-insensitive.
     * With no types, the text {"img":"photo/Big Cat.JPG"} yields photo/Big Cat.JPG. Given types
     * are joined by their string form into the extension alternation.
     */
    protected static Pattern getPattern(EnumSet<Multimedia.Type> typesToDownload) {
        Pattern p;
        if (typesToDownload == null || typesToDownload.isEmpty()) {
            p = Pattern.compile("([^\"]+\\.(?:jpg|jpeg|gif|bmp|png))", Pattern.CASE_INSENSITIVE);
        } else {
            String regEx = "([^\"]+\\.(?:" + StringUtils.join(typesToDownload, "|") + "))";
            p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        }
        return p;
    }

    /**
     * Returns the first non-blank base URL found among the routes. If all are blank it logs an
     * error and returns that blank value; with no routes at all next throws
     * NoSuchElementException.
     */
    protected String getAnyBaseMultimediaUrl() {
        Iterator<Route> iterator = getRoutes().iterator();
        String baseUrl = iterator.next().getBaseMultimediaUrl();
        while (StringUtils.isBlank(baseUrl) && iterator.hasNext()) baseUrl = iterator.next().getBaseMultimediaUrl();
        if (StringUtils.isBlank(baseUrl)) {
            Log.e(TAG, new RuntimeException("No BaseMultimediaURL found on routes!"));
        }
        return baseUrl;
    }

    /**
     * Turns one matched reference into a Download. Spaces become %20. A relative reference is
     * appended to baseUrl and is saved under Utils.machinify of its text, the name the readers
     * use. An absolute http(s) URL is saved under its last path segment. Example: "img/a b.jpg"
     * downloads from baseUrl + "img/a%20b.jpg" into "img/a_b.jpg" under the folder.
     */
    protected static void processStrToDownload(HashSet<Download> set, File file, String baseUrl, String string) {
        String originalUrl = string.replace(" ", "%20");
        String fileName;
        if (!originalUrl.startsWith("http")) {
            fileName = Utils.machinify(string);
            originalUrl = baseUrl + originalUrl;
        } else {
            fileName = UrlUtils.getLastSegmentOfURL(originalUrl);
        }

        // Files shipped with the app package are not downloaded again.
        if (UIL.existsOnPackage(fileName)) return;

        File target = new File(file, fileName);
        // The canonical check rejects references such as ../x.jpg whose target would land outside
        // the multimedia folder.
        if (!isInsideFolder(file, target)) {
            Log.w(TAG, "Skipping download outside of multimedia folder: " + string);
            return;
        }
        // Only absent files are queued; an existing file of any size counts as present here,
        // unlike downloadFiles which also refetches empty ones.
        if (!target.exists()) {
            set.add(new Download(originalUrl, target));
        }
    }

    /**
     * Compares canonical paths with a trailing separator on the base, so base /m accepts /m/a.jpg
     * but rejects /m2/a.jpg and /m/../x.jpg. A null base is the working directory; an IOException
     * rejects the target.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return false;
        }
    }

    public static List<String> getAllMultimediaFilesForCurrentLang(Pattern allowedExtensions) {
        try {
            RuntimeExceptionDao<LocalizationEntry, String> loc = getLocalizationEntryDao();
            QueryBuilder<LocalizationEntry, String> qb = loc.queryBuilder();
            qb.selectRaw("translation");
            // With no current language the pattern % matches every language.
            String lang = StringUtils.defaultString(getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: " + lang);
            qb.where().like("translation", "%.mp3").and().like("lang", lang);
            GenericRawResults<String[]> query = loc.queryRaw(qb.prepareStatementString());
            List<String> results = new ArrayList<>();
            for (String[] res : query.getResults()) {
                // matches needs the whole translation to fit the pattern, so a value with text
                // after the file name is dropped.
                if (allowedExtensions != null && !allowedExtensions.matcher(res[0]).matches()) continue;
                results.add(res[0]);
            }
            return results;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            // Returns null rather than an empty list on a database error; getStuffToDownload
            // checks for it.
            return null;
        }
    }

    /**
     * Lists mp3 names already present in the assets root and the external folder, then returns the
     * route's mp3 translations in the current language that are not among them. Returns null on a
     * database error; timings of each phase are logged.
     */
    public HashSet<String> getAllMp3ForCurrentLang(Route route) {
        long start = SystemClock.uptimeMillis();
        String connection = route.getTranslationConnection();

        try {
            long start2 = SystemClock.uptimeMillis();
            List<String> assets = FileUtils.assetsFileList(context.getResources(), null);
            List<String> ext = FileUtils.extFileList(null, Pattern.compile(".*\\.mp3", Pattern.CASE_INSENSITIVE));
            HashSet<String> existing = new HashSet<>(ListUtils.merge(assets, ext));
            long end2 = SystemClock.uptimeMillis() - start2;

            long start3 = SystemClock.uptimeMillis();
            RuntimeExceptionDao<LocalizationEntry, String> loc = getLocalizationEntryDao();
            QueryBuilder<LocalizationEntry, String> qb = loc.queryBuilder();
            qb.selectRaw("translation");
            String lang = StringUtils.defaultString(getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: " + lang);

            qb.where()
                    .like("translation", "%.mp3")
                    .and().like("lang", lang)
                    .and().eq("connection", connection);

            GenericRawResults<String[]> query = loc.queryRaw(qb.prepareStatementString());
            List<String[]> results = query.getResults();
            long end3 = SystemClock.uptimeMillis() - start3;

            long start4 = SystemClock.uptimeMillis();
            HashSet<String> result = new HashSet<>();

            for (String[] res : results) {
                // Exact string comparison: a translation matches only when it equals a listed file
                // name as written.
                if (!existing.contains(res[0])) {
                    result.add(res[0]);
                }
            }

            long end4 = SystemClock.uptimeMillis() - start4;

            long end = SystemClock.uptimeMillis() - start;
            Log.d(TAG, String.format("getAllMp3ForCurrentLang - Total: %d ms ; Gathering Existing: %d ms ; BD: %d ms ; Comparison: %d ms", end, end2, end3, end4));
            return result;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Collects icon links from POIs and route points, names the file after the last slash, skips
     * names in cacheList and links without an http prefix, and queues files missing from the
     * folder. The column index is found by name in the raw result.
     */
    private static void addPointLinkIcons(Collection<Download> set, File file, HashSet<String> cacheList) {
        GenericRawResults<String[]> rawResults = getPointRuntimeDao().queryRaw("" +
                "select DISTINCT icon_link from pois where icon_link is not NULL\n" +
                "union\n" +
                "select DISTINCT icon_link from route_points where icon_link is not NULL"
        );
        int linkColumnIndex = Arrays.asList(rawResults.getColumnNames()).indexOf("icon_link");
        try {
            for (String[] result : rawResults.getResults()) {
                String iconLink = result[linkColumnIndex];
                String fileName = iconLink.substring(iconLink.lastIndexOf("/") + 1);
                if (cacheList.contains(fileName)) continue;
                if (!iconLink.startsWith("http")) {
                    Log.w(TAG, new RuntimeException("Missing protocol! "+iconLink));
                    continue;
                }
                File target = new File(file, fileName);
                if (!target.exists()) {
                    set.add(new Download(iconLink, target));
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Replaces a route's stored content with the server description. Old stops, route points, POIs
     * and, in ROADBOOK mode, activities are deleted first so a re-sync leaves no orphans from the
     * previous version.
     */
    private void updateWithRouteDescription(Route currentRoute, RouteDescriptionJSON routeJSON) {
        RuntimeExceptionDao<RoutePoint, Integer> routePointDao = getRoutePointDao();
        RuntimeExceptionDao<Route, Integer> routeDao = getRouteDao();

        if (mode == MODE.ROADBOOK) {
            deleteRouteActivities(currentRoute);
        }
        StopPoint.clearRoute(currentRoute);
        deleteRoutePoints(currentRoute);
        deletePOIs(currentRoute);

        RoutePoint lastStop = null;
        currentRoute.setBaseMultimediaUrl(routeJSON.baseMultimediaUrl);
        // Stops are numbered from 0 and other points attach to the last stop before them; points
        // before any stop are hidden. Example [P,S,P,P,S]: P0 hidden, S1 stop 0, P2 and P3 under
        // S1, S4 stop 1.
        for (int i = 0, stopCount = 0; i < routeJSON.routePoints.size(); i++) {
            RoutePoint rp = routeJSON.routePoints.get(i);
            rp.setOrder(i);
            rp.setRoute(currentRoute);
            if (rp.isStop()) {
                rp.stopNumber = stopCount++;
                lastStop = rp;
            } else if (lastStop == null){
                rp.setHidden(true);
            } else
                rp.parent_stop = lastStop;
            // Icon links are fixed against the route's base URL before saving, so relative links
            // resolve like other multimedia.
            rp.fixIconLink(currentRoute.getBaseMultimediaUrl());
            routePointDao.createOrUpdate(rp);
        }

        for (Point poi : routeJSON.pois) {
            poi.fixIconLink(currentRoute.getBaseMultimediaUrl());
            poi.setRoute(currentRoute);
            // A single server POI can expand into several instances, each placed separately.
            ArrayList<Point> instances = Point.generateInstances(poi);

            boolean areByRadius = arePoisAssociatedByRadius(currentRoute);

            for (Point instance : instances) {
                // Fixed instances go to every stop; others go to stops inside their radius, or to
                // the closest point, with or without the radius limit, depending on the two static
                // switches.
                if (instance.isFixed()) {
                    currentRoute.addPoiToAllStops(instance);
                } else {
                    if (areByRadius) {
                        currentRoute.addPoiToAllStopsInsideRadius(instance);
                    } else {
                        if (GET_CLOSEST_POINT_FROM_RADIUS) {
                            currentRoute.addPoi(instance, instance.getRadius());
                        } else {
                            currentRoute.addPoi(instance);
                        }
                    }
                }
            }
        }

        currentRoute.setLine(routeJSON.mapPoint);
        // TEXT_DOWNLOADED marks text content stored; updateWithActivities later raises it to
        // ALL_DOWNLOADED on the roadbook path.
        currentRoute.setDownloadStatus(Route.DownloadStatus.TEXT_DOWNLOADED);

        routeDao.update(currentRoute);
        // refresh reloads the row so fields set by the database are current before splitLine reads
        // the route.
        routeDao.refresh(currentRoute);

        if (currentRoute.getType() == Route.RouteType.invisible_sequence) {
            try {
                // Only invisible_sequence routes split their line; a failure is logged and not
                // rethrown so translations below are still stored.
                currentRoute.splitLine(routePointDao);
            } catch (Exception e) {
                Log.e(TAG, "Exception on splitLine", e);
            }
        }
        Localization.storeTranslations(routeJSON.translations, currentRoute.getTranslationConnection());
    }

    private static boolean arePoisAssociatedByRadius(Route route) {
        return CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS && route.isPoisByRadius();
    }

    /**
     * A null response changes nothing. Otherwise activities are stored with their list index as
     * position, the route's caches are cleared and it is marked ALL_DOWNLOADED and saved, even
     * when the activity list is empty.
     */
    private static void updateWithActivities(Route currentRoute, ActivitiesJSON activitiesForRoute) {
        RuntimeExceptionDao<RouteActivity, String> activityDao = getActivityDao();

        if (activitiesForRoute != null) {
            if (activitiesForRoute.activities != null && !activitiesForRoute.activities.isEmpty()) {
                for (int i = 0; i < activitiesForRoute.activities.size(); i++) {
                    RouteActivity a = activitiesForRoute.activities.get(i);
                    a.setupFromJSON(currentRoute, i);
                    activityDao.createOrUpdate(a);
                }
            }
            currentRoute.clearCaches();
            currentRoute.setDownloadStatusAndUpdate(Route.DownloadStatus.ALL_DOWNLOADED);
            Localization.storeTranslations(activitiesForRoute.translations, currentRoute.getTranslationConnection());
        }
    }

    public static List<Session> getSessionsForTodayForRoute(Route route) {
        return getSessionsForDateAndRoute(new Date(), route);
    }

    public static List<Session> getSessionsForToday() {
        return getSessionsForDateAndRoute(new Date(), null);
    }

    /**
     * Matches sessions whose stored date text starts with the day as yyyy-MM-dd, newest first;
     * Locale.UK keeps the digits ASCII. A null roadbook returns sessions of all roadbooks for that
     * day.
     */
    public static List<Session> getSessionsForDateAndRoadbook(Date date, Roadbook roadbook) {
        RuntimeExceptionDao<Session, Integer> sessionDao = getSessionDao();
        String datestring = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(date)+"%";
        try {
            QueryBuilder<Session, Integer> queryBuilder = sessionDao.queryBuilder();
            Where<Session, Integer> where = queryBuilder.where();
            where.raw("date like '" + datestring+"'");
            if (roadbook != null) {
                where.and().eq("roadbook_id", roadbook);
            }
            return queryBuilder.orderBy("date", false).query();
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            return new ArrayList<>();
        }
    }

    /**
     * Same day matching as the roadbook variant, ordered by last_open descending; a null route
     * returns every session of the day.
     */
    public static List<Session> getSessionsForDateAndRoute(Date date, Route route) {
        RuntimeExceptionDao<Session, Integer> sessionDao = getSessionDao();
        String datestring = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(date)+"%";
        try {
            QueryBuilder<Session, Integer> queryBuilder = sessionDao.queryBuilder();
            Where<Session, Integer> where = queryBuilder.where();
            where.raw("date like '" + datestring+"'");
            if (route != null) {
                where.and().eq("route_id", route);
            }
            return queryBuilder.orderBy("last_open", false).query();
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            return new ArrayList<>();
        }
    }

    /**
     * Creates and persists a session stamped with the current time; the returned object carries
     * the id assigned on insert.
     */
    public static Session newSession(String name, Route route) {
        Session session = new Session(name, route, new Date());
        getSessionDao().create(session);
        return session;
    }

    public static Session newSession(String name, Roadbook roadbook, Route route) {
        Session session = new Session(name, roadbook, route, new Date());
        getSessionDao().create(session);
        return session;
    }

    // Roadbook
    private Roadbook cachedRoadbook;

    /**
     * An unset path is logged with a stack trace but still returned as null, so callers must
     * handle null.
     */
    public File getBasePath() {
        if (roadbookPath == null)
            Log.e(TAG, "Roadbook path NOT set!", new IllegalStateException());

        return roadbookPath;
    }

    public void setBasePath(File path) {
        roadbookPath = path;
    }

    /**
     * A null base URL skips the download with a warning. Otherwise every reference the roadbook
     * reports, with no type filter, is queued into the multimedia root folder.
     */
    public static void downloadRoadbookMultimedia(Roadbook currentRoadbook) {
        if (currentRoadbook.getBaseMultimediaUrl() == null)
            Log.w("Base Multimedia URL"
                    + " of Roadbook "
                    + currentRoadbook.getId()
                    + " is NULL! Skipping download roadbook multimedia");
        else {
            Set<String> fileReferences = currentRoadbook.getAllMultimediaReferences(null);
            Log.v(TAG, "Roadbook " + currentRoadbook.getId() + " Finished, contains " + fileReferences.size()+" multimedia files");
            downloadFiles(fileReferences, currentRoadbook.getBaseMultimediaUrl(), "");
        }
    }

    public void downloadRouteMultimedia(Route route) {
        downloadRouteMultimedia(route, limitAutoDownloadTo);
    }

    /**
     * Collects the route's references filtered by limit and queues the missing ones into the
     * multimedia root folder using the route's base URL.
     */
    public static void downloadRouteMultimedia(Route route, EnumSet<Multimedia.Type> limit) {
        downloadFiles(gatherFileReferences(route, limit), route.getBaseMultimediaUrl(), "");
    }

    /**
     * A null limit passes a null pattern to getAllMultimediaReferences; the set removes duplicate
     * references before downloading.
     */
    private static Set<String> gatherFileReferences(Route route, EnumSet<Multimedia.Type> limit) {
        Log.v(TAG, "gatherFileReferences downloadRouteMultimedia "+route.getId());
        Set<String> fileReferences = new HashSet<>();
        Pattern pattern = limit == null ? null : Multimedia.getPatternForTypes(limit);

        // Debug
        long t = System.currentTimeMillis();

        fileReferences.addAll(route.getAllMultimediaReferences(pattern));

        // Debug
        long d = System.currentTimeMillis()-t;
        Log.d(TAG, "gatherFileReferences downloadRouteMultimedia "+route.getId()+" getAllMultimediaReferences " + limit + " time " + d + "ms");

        return fileReferences;
    }

    /**
     * Roadbook counterpart of the route variant with the same null-limit handling and timing log.
     */
    private static Set<String> gatherFileReferences(Roadbook roadbook, EnumSet<Multimedia.Type> limit) {
        Log.v(TAG, "gatherFileReferences downloadRoadbookMultimedia " + roadbook.getId());
        Set<String> fileReferences = new HashSet<>();
        Pattern pattern = limit == null ? null : Multimedia.getPatternForTypes(limit);

        // Debug
        long t = System.currentTimeMillis();

        fileReferences.addAll(roadbook.getAllMultimediaReferences(pattern));

        // Debug
        long d = System.currentTimeMillis()-t;
        Log.d(TAG, "gatherFileReferences downloadRoadbookMultimedia " + roadbook.getId() + " getAllMultimediaReferences " + limit + " time " + d  + "ms");

        return fileReferences;
    }

    /**
     * References without a dot are skipped. The URL uses the reference with spaces as %20, the
     * file uses its machinified name, and paths outside the folder are rejected. File.length is 0
     * for missing and for empty files, so both are fetched; example ref "a b.mp3" fetches baseUrl
     * + "a%20b.mp3".
     */
    private static void downloadFiles(Set<String> fileReferences, String baseUrl, String subFolder) {
        File dstFile = Utils.getFullPath(subFolder);
        dstFile.mkdirs();

        List<Download> downloads = new ArrayList<>();

        for (String ref : fileReferences) {
            if (ref == null || !ref.contains(".")) continue;

            String encodedRef = ref.replace(" ", "%20");
            String machinified = Utils.machinify(ref);
            File file = new File(dstFile, machinified);
            if (!isInsideFolder(dstFile, file)) {
                Log.w(TAG, "Skipping download outside of multimedia folder: " + ref);
                continue;
            }
            if (file.length() == 0) {
                downloads.add(new Download(baseUrl + encodedRef, file));
            }
        }
        int count = downloads.size();
        Log.i(TAG, "Requested " + count + " files.");
        // With nothing to fetch FileDownloader is not called, so no download start or end events
        // are posted for this batch.
        if (count != 0) FileDownloader.downloadFiles(downloads);
    }

    public void setCachedRoadbook(Roadbook cachedRoadbook) {
        this.cachedRoadbook = cachedRoadbook;
    }

    public Roadbook getCachedRoadbook() {
        return cachedRoadbook;
    }

    /**
     * Maps a server point id to the local id of the first matching route point; null when none
     * exists or the query fails.
     */
    public static Integer convertPointServerIDToID(int originalId) {
        try {
            QueryBuilder<RoutePoint, Integer> querySql = getRoutePointDao().queryBuilder();
            querySql.selectColumns("id");
            querySql.where().eq("originalId", originalId);
            String[] result = querySql.queryRawFirst();
            if (result != null && result.length > 0) {
                return Integer.parseInt(result[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    public static Integer convertPointServerIDToOrder(String originalId) {
        try {
            QueryBuilder<RoutePoint, Integer> querySql = getRoutePointDao().queryBuilder();
            // Same lookup returning the point's order column; the id is taken as a string and
            // bound as given.
            querySql.selectColumns("order");
            querySql.where().eq("originalId", originalId);
            String[] result = querySql.queryRawFirst();
            if (result != null && result.length > 0) {
                return Integer.parseInt(result[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * Built once per cache lifetime: group_concat lists the route ids of each originalId, ids of
     * routes not valid today are dropped and nulls removed. Example: rows in routes 3,7,9 with
     * {3,9} valid give "3,7,9", then [r3,r9,null], then [r3,r9]. Unknown points return null.
     */
    public Route[] getRoutesForPoint(RoutePoint rp) {
        if (routePointMapping == null) {
            try {
                RuntimeExceptionDao<RoutePoint, Integer> routePointDao = getRoutePointDao();
                QueryBuilder<RoutePoint, Integer> qb = routePointDao.queryBuilder();
                qb.selectRaw("originalId", "group_concat(id_route, \",\") as routes");
                qb.groupBy("originalId");
                GenericRawResults<String[]> query = routePointDao.queryRaw(qb.prepareStatementString());

                routePointMapping = new SparseArray<>();
                SparseArray<Route> routesSA = new SparseArray<>();
                for (Route route : getValidRoutes()) {
                    routesSA.put(route.getId(), route);
                }

                for (String[] res : query) {
                    String[] routesStr = res[1].split(",");
                    Route[] routes = new Route[routesStr.length];
                    for (int i = 0, j = 0; i < routesStr.length; i++) {
                        int routeId = Integer.parseInt(routesStr[i]);
                        if (routesSA.indexOfKey(routeId) < 0) continue; // not valid today!
                        routes[j] = routesSA.get(routeId); j++;
                    }
                    routePointMapping.put(Integer.valueOf(res[0]), ArrayUtils.removeAllOccurrences(routes, null));
                }
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                // A failed query leaves the mapping unset, so the next call tries again after the
                // exception.
                throw new RuntimeException(e);
            }
        }

        return routePointMapping.get(rp.getOriginalId());
    }


    /**
     * Total rows across route_points and pois, computed in one scalar query.
     */
    public static long pointCount() {
        RuntimeExceptionDao<?, ?> dao = getRoutePointDao();
        return dao.queryRawValue("SELECT (SELECT COUNT(*) FROM route_points) + (select count(*) from pois)");
    }

    /**
     * Fetches and stores the roadbook list, fetches contents of the new roadbooks, then checks
     * multimedia. A failure in any step skips the later onSuccessTask steps and lands in the final
     * continueWith, which clears caches, posts the error, logs the roadbooks and lowers the
     * counter.
     */
    public Task<Void> fullRoadbookSync() {
        SyncState.syncIncrement("Roadbook Sync");
        return fetchRoadbooksAndProcessAsync()
                .onSuccessTask(new Continuation<List<Roadbook>, Task<Void>>() {
                    @Override public Task<Void> then(Task<List<Roadbook>> task) throws Exception {
                        return fetchRoadbookListContents(task.getResult());
                    }
                }).onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override public Task<Integer> then(Task<Void> task) throws Exception { return checkMultimediaAsync();
                    }
                }).continueWith(new Continuation<Integer, Void>() {
                    @Override public Void then(Task<Integer> task) throws Exception {
                        try {
                            clearCaches();
                            Exception error = task.getError();
                            if (error != null) {
                                Log.w(TAG, "Errors during full route sync.");
                                logAggregateException(error);
                                SyncState.postError("Errors during full route sync: " + error.getMessage());
                            }
                            RouteCore.printAllRoadbooks();
                            syncDecrement("Roadbook Sync");
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage(), e);
                        }
                        return null;
                    }
                });
    }

    /**
     * Processing runs on the background executor because it writes to the database. The counter is
     * lowered on both the error path and the success path, and the error is rethrown so
     * fullRoadbookSync sees it.
     */
    public Task<List<Roadbook>> fetchRoadbooksAndProcessAsync() {
        SyncState.syncIncrement("Get Roadbook List");
        SyncState.post(SyncState.State.FETCHING_LIST, null);
        return fetchRoadbooksAsync()
                .onSuccess(new Continuation<RoadbooksJSON, List<Roadbook>>() {
                    @Override public List<Roadbook> then(Task<RoadbooksJSON> task) throws Exception {
                        List<Roadbook> returnValue = processRoadbooks(task.getResult());
                        SyncState.post(SyncState.State.LIST_FETCHED, null);
                        return returnValue;
                    }
                }, Task.BACKGROUND_EXECUTOR)
                .continueWith(new Continuation<List<Roadbook>, List<Roadbook>>() {
                    @Override public List<Roadbook> then(Task<List<Roadbook>> task) throws Exception {
                        if (TaskUtils.hasErrors(TAG, "Errors processing roadbook list", task)) {
                            syncDecrement("Get Roadbook List");
                            throw task.getError();
                        }
                        syncDecrement("Get Roadbook List");
                        return task.getResult();
                    }
                });
    }

    /**
     * Starts a translation request without waiting for it, then fetches the listing, stores the
     * diff, fetches descriptions of routes needing content, runs additionalSync and checks
     * multimedia. The final continueWith reports any error and lowers the counter on every path.
     */
    public Task<Void> fullRouteSync() {
        SyncState.syncIncrement("Route Sync");
        getAppTranslations(false);

        return fetchRouteListingAsync()
                .continueWithTask(new Continuation<RouteListingJSON, Task<List<Route>>>() {
                    @Override public Task<List<Route>> then(Task<RouteListingJSON> task) throws Exception {
                        Log.v("will do processRouteListingAsync");
                        return processRouteListingAsync(task.getResult());
                    }
                }).onSuccessTask(new Continuation<List<Route>, Task<Void>>() {
                    @Override public Task<Void> then(Task<List<Route>> task) throws Exception {
                        Log.v("will do downloadRouteList");
                        return downloadRouteList(task.getResult());
                    }
                }).onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override public Task<Void> then(Task<Void> task) throws Exception {
                        Log.v("will do additionalSync ("+(additionalSync==null ? "none":"exists")+")");
                        return additionalSync != null ? additionalSync.call() : Task.whenAll(new ArrayList<Task<Void>>());
                    }
                }).onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override public Task<Integer> then(Task<Void> task) throws Exception {
                        Log.v("will do checkMultimediaAsync");
                        return checkMultimediaAsync();
                    }
                }).continueWith(new Continuation<Integer, Void>() {
                    @Override public Void then(Task<Integer> task) throws Exception {
                        Exception error = task.getError();
                        if (error != null) {
                            Log.w(TAG, "Errors during full route sync.");
                            logAggregateException(error);
                            SyncState.postError("Errors during full route sync: " + error.getMessage());
                        }

                        RouteCore.printAllRoutes();
                        syncDecrement("Route Sync");
                        return null;
                    }
                });
    }

    private Task<RoadbooksJSON> fetchRoadbooksAsync() {
        return MySightApi2.getRoadbooks();
    }

    private Task<RouteListingJSON> fetchRouteListingAsync() {
        return MySightApi2.getRouteListing();
    }

    private Task<RouteListingJSON> fetchRouteListingAsyncSilent() {
        return MySightApi2.getRouteListingSilent();
    }

    /**
     * Background wrapper around processRoadbooks for callers that need it off the calling thread.
     */
    private Task<List<Roadbook>> processRoadbooksAsync(final RoadbooksJSON result) {
        return Task.callInBackground(new Callable<List<Roadbook>>() {
            @Override
            public List<Roadbook> call() throws Exception {
                return processRoadbooks(result);
            }
        });
    }

    /**
     * Deletes stored roadbooks the server dropped, stores new ones, diffs the union of all server
     * roadbooks' routes (the set collapses routes shared by several roadbooks), stores
     * translations and returns only the new roadbooks, whose contents are fetched next.
     */
    private List<Roadbook> processRoadbooks(RoadbooksJSON result) {
        RuntimeExceptionDao<Roadbook, Integer> dao = getRoadbookDao();

        List<Roadbook> data = result.getRoadbooks();
        List<Roadbook> storedRoadbooks = getRoadbookList();
        ListComparator<Roadbook> comparison = ListComparator.compute(storedRoadbooks, data);
        dao.delete(comparison.oldObjects);
        BaseDatabase.storeCollectionOnDao(comparison.newObjects, dao);

        HashSet<Route> routes = new HashSet<>();
        for (Roadbook roadbook : data) {
            routes.addAll(roadbook.getRoutes());
        }

        processRoutesFromServer(routes);

        result.getTranslations().store();
        return comparison.newObjects;
    }

    private Task<List<Route>> processRouteListingAsync(final RouteListingJSON result) {
        return Task.callInBackground(new Callable<List<Route>>() {
            @Override
            public List<Route> call() throws Exception {
                // The calendar is updated before the route diff so validity checks made afterwards
                // use the new schedules.
                CalendarManager.update(getHelper(), result.getCalendarVersion());
                ListComparator<Route> comparison = processRoutesFromServer(result.getRoutes());

                result.getTranslations().store();
                //noinspection unchecked
                Log.d(""+comparison);
                // The list returned is the comparison's own newObjects list, extended in place
                // with stored routes whose content was never downloaded.
                List<Route> routesToDownload = comparison.newObjects;
                for (Route route : comparison.sameObjects) {
                    if (!route.isDownloaded()) routesToDownload.add(route);
                }
                return routesToDownload;
            }
        });
    }

    /**
     * Sorts server routes by order and compares each with stored ones: equal and same order goes
     * to same and is kept; a matching original_route_id otherwise makes it new, and the stored one
     * stays in old to be deleted; no match makes it new. Example: same route moved from order 2 to
     * 3 is deleted and reinserted.
     */
    protected ListComparator<Route> processRoutesFromServer(Collection<Route> result) {
        ArrayList<Route> serverRoutes = new ArrayList<>();
        serverRoutes.addAll(result);
        Collections.sort(serverRoutes, new Comparator<Route>() { @Override public int compare(Route o1, Route o2) { return o1.getOrder() - o2.getOrder(); } });

        ArrayList<Route> newRoutes = new ArrayList<>();
        ArrayList<Route> same = new ArrayList<>();
        // oldRoutes starts as every stored route and loses each one matched as same; what remains
        // is what the server no longer lists unchanged.
        ArrayList<Route> oldRoutes = new ArrayList<>(getRoutesList());
        Collection<Route> currentRoutes = getRoutesList();
        for (Route serverRoute : serverRoutes) {
            boolean found = false;
            for (Route currentRoute : currentRoutes) {
                if (serverRoute.equals(currentRoute) && serverRoute.getOrder() == currentRoute.getOrder()) {
                    same.add(serverRoute);
                    oldRoutes.remove(currentRoute);
                    found = true;
                    break;
                } else if (serverRoute.original_route_id.equals(currentRoute.original_route_id)) {
                    newRoutes.add(serverRoute);
                    found = true;
                    break;
                }

            }
            if (!found) newRoutes.add(serverRoute);
        }

        ListComparator<Route> comparison = new ListComparator<>(newRoutes, same, oldRoutes, null);
        RuntimeExceptionDao<Route, Integer> routeDao = getRouteDao();
        // Old rows are deleted before new ones are stored, so a replacement using the same id is
        // written after its predecessor's children are gone.
        deleteRoutes(comparison.oldObjects);

        for (Route route : comparison.newObjects) {
            route.setDownloadStatus(Route.DownloadStatus.NOT_DOWNLOADED);
            route.setMediaDownloaded(null);
            // A non-empty hackBoostType overrides type and clears rType, so the stored route takes
            // the overridden type.
            if (route.hackBoostType != null && !route.hackBoostType.isEmpty()) {
                route.type = route.hackBoostType;
                route.hackBoostType = null;
                route.rType = null;
            }
        }

        DatabaseHelper.storeCollectionOnDao(comparison.newObjects, routeDao);

        // getRoutesList above may already have refreshed the map; clearing again makes the next
        // reads see the rows just stored.
        clearCaches();
        return comparison;
    }

    /**
     * Starts the content fetch of every roadbook at once; whenAll completes when all finish and
     * faults if any task faulted.
     */
    protected Task<Void> fetchRoadbookListContents(List<Roadbook> data) {
        List<Task<Void>> tasks = new ArrayList<>();
        for (Roadbook roadbook : data) {
            tasks.add(fetchRoadbookContentsAsync(roadbook));
        }
        return Task.whenAll(tasks);
    }

    /**
     * Each route fetches its description, then its activities, then posts ROUTE_FETCHED;
     * FETCHING_ROUTE is posted for all routes before any request completes. ROADBOOK_FETCHED is
     * posted only when all route tasks succeed.
     */
    private Task<Void> fetchRoadbookContentsAsync(final Roadbook roadbook) {
        SyncState.post(SyncState.State.FETCHING_ROADBOOK, roadbook);
        List<Task<Void>> tasks = new ArrayList<>();
        for (final Route route : roadbook.getRoutes()) {
            SyncState.post(SyncState.State.FETCHING_ROUTE, route);
            tasks.add(getRouteDescriptionTask(route).onSuccessTask(new Continuation<Void, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            return fetchRouteActivityTask(route);
                        }
                    }).onSuccess(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            SyncState.post(SyncState.State.ROUTE_FETCHED, route);
                            return null;
                        }
                    })
            );
        }
        return Task.whenAll(tasks).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                SyncState.post(SyncState.State.ROADBOOK_FETCHED, roadbook);
                return null;
            }
        });
    }

    /**
     * Fetches one roadbook's route contents and checks multimedia, then always clears caches and
     * lowers the counter named after the roadbook id, logging any error instead of rethrowing it.
     */
    public Task<Void> syncSingleRoadbook(final Roadbook roadbook) {
        SyncState.syncIncrement("Sync Single Roadbook "+roadbook.id);
        return fetchRoadbookContentsAsync(roadbook)
                .onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<Void> task) throws Exception {
                        return checkMultimediaAsync();
                    }
                }).continueWith(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        Exception error = task.getError();
                        if (error != null) {
                            Log.w(TAG, "Error syncing single roadbook: "+roadbook);
                            logAggregateException(error);
                        }
                        clearCaches();
                        syncDecrement("Sync Single Roadbook "+roadbook.id);
                        return null;
                    }
                });
    }

    /**
     * ROUTELISTING path: fetches descriptions only; activities are fetched only on the roadbook
     * path.
     */
    protected Task<Void> downloadRouteList(List<Route> data) {
        List<Task<Void>> tasks = new ArrayList<>();
        for (Route route : data) {
            tasks.add(getRouteDescriptionTask(route));
        }
        return Task.whenAll(tasks);
    }

    /**
     * Stores the description through updateWithRouteDescription once the request succeeds; the
     * final continuation logs errors with the route in the message.
     */
    private Task<Void> getRouteDescriptionTask(final Route route) {

        return MySightApi2.getRouteDescription(route.id_route).onSuccess(new Continuation<RouteDescriptionJSON, Void>() {
            @Override public Void then(Task<RouteDescriptionJSON> task) throws Exception {
                updateWithRouteDescription(route, task.getResult());
                return null;
            }
        }).continueWith(getLogErrorContinuation(TAG, "Error requesting route " + route));
    }

    /**
     * Stores the route's activities once the request succeeds and logs errors with the route in
     * the message.
     */
    private Task<Void> fetchRouteActivityTask(final Route route) {
        return MySightApi2.getActivities(route.id_route).onSuccess(new Continuation<ActivitiesJSON, Void>() {
            @Override public Void then(Task<ActivitiesJSON> task) throws Exception {
                updateWithActivities(route, task.getResult());
                return null;
            }
        }).continueWith(getLogErrorContinuation(TAG, "Error requesting activities for route " + route));
    }

    /**
     * Selects which collection init preloads and gates ROUTELISTING-only features such as update
     * checks and app translations.
     */
    public enum MODE {
        ROUTELISTING,
        ROADBOOK
    }

}
