/*
 * Route is a persisted tour stored in the routes table through ORMLite and filled from JSON by
 * Gson. After parsing, performAfterJSONSerialization turns the JSON-only fields (date strings, day
 * and season lists, multimedia object, colour map) into the column values that are saved. Derived
 * data is built lazily and cached in fields: indexRoutePoints fills three SparseArrays of route
 * points, getLines and getLine parse the stored coordinate string, and the multimedia reference
 * sets are rebuilt only when the requested regex changes. POIs are tied to stops through StopPoint
 * links or a closestPoint reference, and splitLine gives each stop the slice of the line that runs
 * up to the next stop. Persisted changes go through the DAOs from DatabaseHelper, followed by a
 * refresh that reloads the row and its foreign collections.
 */
package pt.beware.RouteCore;

import android.graphics.Color;
import android.location.Location;
import android.util.Pair;
import android.util.SparseArray;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pt.beware.common.BaseSync;
import pt.beware.common.Localization;

/**
 * Equality and hashCode use id_route plus version, while compareTo orders by id_route alone, so
 * two versions of one route sort together but are not equal.
 */
@DatabaseTable(tableName = Route.TABLE_NAME)
@SuppressWarnings({"UnusedDeclaration"})
public class Route extends BaseSync<Route, Integer> implements Comparable<Route>, Multimedia.Contains,
        Localization.Connection {
    private static final String TAG = CodeUtils.getTag(Route.class);

    public static final String TABLE_NAME = "routes";
    public static final String COLUMN_NAME_ID = "id_route";
    public static final String LINE_COORDINATE_LIST_SPLITTER = ",";

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
    // DATABASE VARIABLES

    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = false, id = true)
    Integer id_route;

    // Filled from the JSON key originalRouteId; toString prints it before id_route as
    // #original/id.
    @SerializedName("originalRouteId")
    @DatabaseField
    Integer original_route_id;

    @DatabaseField
    int id4Booking;

    /**
     * Order of this route.
     */
    @DatabaseField
    int num_order;

    @DatabaseField
    int version;

    // Stays -1 until performAfterJSONSerialization finds a three-entry colour map and packs it
    // with Color.rgb.
    @DatabaseField
    int colorValue = -1;

    @DatabaseField
    String code_name, code_summary, code_description;

    // Stored as the enum constant's name so getType can rebuild it with RouteType.valueOf.
    @SerializedName("routeTypeCode")
    @DatabaseField
    String type = RouteType.sequential.toString();

    /**
     * Radius around the Point the visitor can see the POI.
     */
    @DatabaseField
    public int poiFenceRadius;

    // VALIDITY
    @DatabaseField
    public Date startDate, endDate;

    // Read from JSON but not persisted; performAfterJSONSerialization parses both strings into
    // startDate and endDate, and only when start_date is present.
    private String start_date;
    private String end_date;

    // Persisted JSON text of the valid days, while valid_days_list (JSON key valid_days) holds the
    // parsed list; performAfterJSONSerialization writes the list into this string and getValidDays
    // parses it back when the list is missing.
    @SerializedName("_valid_days")
    @DatabaseField
    private String valid_days;

    @SerializedName("valid_days")
    private ArrayList<String> valid_days_list;

    // Same pairing as the valid days: persisted JSON text here, parsed list from the JSON key
    // seasons in valid_seasons_list.
    @DatabaseField
    private String valid_seasons;

    @SerializedName("seasons")
    private ArrayList<String> valid_seasons_list;

    // -------------------------------
    // LINE
    @DatabaseField
    private String line;

    // -------------------------------
    // DOWNLOAD STATUS
    @DatabaseField
    DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;

    // Holds the version string given to setMediaDownloaded; null means no media download has been
    // recorded, which is what isMediaDownloaded tests.
    @DatabaseField(canBeNull = true)
    String mediaDownloaded = null;

    // -------------------------------
    // GALLERIES
    @SerializedName("_m")
    @DatabaseField
    private String multimedia;
    // Either parsed from the JSON key multimedia or rebuilt lazily from the persisted multimedia
    // string by getMultimedia.
    @SerializedName("multimedia")
    private Multimedia multimediaObj;
    // Persisted as a serialized File so getFirstGallery can skip asking Multimedia again after the
    // route is reloaded.
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private File firstGalleryCache;

    // Absolute path last saved by setMultimediaPath; an equal path there skips the database
    // update.
    @DatabaseField
    private String multimediaStr;

    // -------------------------------
    // OLD STUFF, TO BE REMOVED
    @Deprecated
    @DatabaseField
    String code_schedule;

    // -------------------------------
    // CONTENTS

    @DatabaseField
    private String exec_time;
    // getDistance and getDistanceInMeters treat null, zero and negative values alike as unknown.
    @DatabaseField
    public Double distance;

    // -------------------------------
    // COLLECTIONS

    @ForeignCollectionField
    ForeignCollection<RoutePoint> route_points;

    @ForeignCollectionField()
    ForeignCollection<RouteActivity> activities;

    // Loaded eagerly, unlike route_points and activities; methods that use it still call refresh
    // first when it is null.
    @ForeignCollectionField(eager = true)
    ForeignCollection<Point> pois;

    // &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&
    // NON DATABASE / JSON VARIABLES

    // -------------------------------
    // PLUMBING
    RouteType rType;
    // Colour read from JSON; only a map with exactly three entries, read under the keys red, green
    // and blue, becomes colorValue.
    Map<String, Integer> color;

    @SerializedName("type")
    String hackBoostType;

    // -------------------------------
    // DERIVED
    SparseArray<RoutePoint> indexedRoutePoints;
    // Built together by indexRoutePoints: indexedRoutePoints keyed by point id, orderedRoutePoints
    // by point order and stopsByStopNumber by stop number with stops only. SparseArray keeps keys
    // sorted, so walking valueAt goes in ascending key order.
    SparseArray<RoutePoint> orderedRoutePoints;
    SparseArray<RoutePoint> stopsByStopNumber;

    // Sorted copy built once by getRoutePoints; later changes to route_points are not picked up.
    private ArrayList<RoutePoint> routePointsList;

    @DatabaseField
    private String baseMultimediaUrl;

    private List<String> availableLanguages;

    // -------------------------------
    // MULTIMEDIA
    private Set<String> files;
    // Once downloadStatus is ALL_DOWNLOADED this set is no longer recomputed.
    private Set<String> nonExistentFiles;
    /** The regex each of the two sets above was built with. */
    private String filesRegex, nonExistentFilesRegex;
    private File multimediaPath;
    // Listeners are held through WeakReference so registering does not keep them alive; cleared
    // references stay in the list until removeListener drops them.
    private List<WeakReference<PointUpdateListener>> pointUpdateListeners;

    // -------------------------------
    // LINE

    private String warning;

    // getLine concatenates every segment of linesObj into this single list.
    private ArrayList<RCLocation> lineObj;
    // One list per line segment; a stored line starting with [ is a JSON array of segment strings.
    private ArrayList<List<RCLocation>> linesObj;
    // Both cached by computeMapBounds on first use.
    private Location lineCenter;
    private Pair<Integer, Integer> mapSpan;

    private Collection<? extends Point> nonStops;

    public Route() {
    }

    public Route(JSONObject object, JSONObject object1) {
    }

    // Builds a fresh list on each call by concatenating the non-stop points of every route point,
    // in route_points iteration order.
    public Collection<? extends Point> getNonStops() {
        ArrayList<Point> pois = new ArrayList<>();
        for (RoutePoint routePoint : route_points) {
            pois.addAll(routePoint.getNonStops());
        }

        return pois;
    }

    public void setNonStops(Collection<? extends Point> nonStops) {
        this.nonStops = nonStops;
    }

    // Setting -1 makes the next getActivitiesCount sum the activities again.
    public void clearCaches() {
        _activitiesCount = -1;
    }

    // E.g. id_route 12 at version 3 gives Route-12-3, so each route version has its own
    // translation key.
    @Override public String getTranslationConnection() { return "Route-" + id_route + "-" + version; }

    public RoutePoint getPointById(int id) {
        // Reindexes when the index was never built or held no stops, so points loaded later get
        // indexed.
        if (indexedRoutePoints == null || stopsByStopNumber.size()==0) indexRoutePoints();
        return indexedRoutePoints.get(id);
    }

    public RoutePoint getPointByPosition(int pos) {
        if (orderedRoutePoints == null) indexRoutePoints();
        return orderedRoutePoints.get(pos);
    }

    private void indexRoutePoints() {
        // route_points is a lazy foreign collection; when it is null the entity is refreshed once,
        // and if it stays null all three indexes are left as they were.
        if (route_points == null) {
            refresh();
            if (route_points == null) {
                Log.wtf(TAG, "There are no stops?"); // FIXME : Do something about this!
                return;
            }
        }
        final int size = route_points.size();
        indexedRoutePoints = new SparseArray<>(size);
        orderedRoutePoints = new SparseArray<>(size);
        stopsByStopNumber = new SparseArray<>();

        for (RoutePoint p : route_points) {
            // A later point with the same order, id or stop number overwrites the earlier one in
            // that array.
            orderedRoutePoints.put(p.order, p);
            indexedRoutePoints.put(p.id, p);
            if (p.isStop()) stopsByStopNumber.put(p.getStopNumber(), p);
        }

        // Because keys are sorted, the last value is the stop with the highest stop number, e.g.
        // stops numbered 1, 2 and 5 flag stop 5 as last.
        if (stopsByStopNumber.size() == 0) {
            Log.wtf(TAG, "There are no stops?");
        } else {
            // Set the last point as the last point.
            stopsByStopNumber.valueAt(stopsByStopNumber.size() - 1).isLast = true;
        }
    }

    public List<RoutePoint> getRoutePointsOfType(String type) {
        final List<RoutePoint> points = new ArrayList<>();
        // Reads orderedRoutePoints directly, so the index must already exist from
        // getAllPointsOrdered, getAllStops or another indexing call; results follow ascending
        // point order.
        for (int i = 0; i < orderedRoutePoints.size(); i++) {
            RoutePoint routePoint = orderedRoutePoints.valueAt(i);
            if (routePoint.isOfType(type)) points.add(routePoint);
        }
        return points;
    }

    /**
     * Marks all the STOPS in the route as being associated by the given POI and then adds this
     * POI to the list of POIs for this route.
     *
     * @param p point to add
     */
    public void addPoiToAllStops(final pt.beware.RouteCore.Point p) {
        if (p == null) return;
        if (pois == null) refresh();
        // Links and the pois add happen only when the route is not a no_sequence route in
        // ROUTELISTING mode; otherwise the POI is ignored entirely. All StopPoint writes run
        // inside one callBatchTasks call.
        if (getType() != RouteType.no_sequence || RouteCore.getCore().mode != RouteCore.MODE.ROUTELISTING) { // TODO: Revise this
            final SparseArray<RoutePoint> allStops = getAllStops();
            DatabaseHelper.getStopPointDao().callBatchTasks(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    for (int i = 0; i < allStops.size(); i++) {
                        RoutePoint routePoint = allStops.valueAt(i);
                        StopPoint.set(routePoint, p);
                    }
                    return null;
                }
            });
            pois.add(p);
        }
    }

    public void addPoiToAllStopsInsideRadius(final pt.beware.RouteCore.Point p) {
        if (p == null) return;
        if (pois == null) refresh();
        if (getType() != RouteType.no_sequence || RouteCore.getCore().mode != RouteCore.MODE.ROUTELISTING) { // TODO: Revise this
            final SparseArray<RoutePoint> allStops = getAllStops();
            DatabaseHelper.getStopPointDao().callBatchTasks(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    for (int i = 0; i < allStops.size(); i++) {
                        RoutePoint routePoint = allStops.valueAt(i);
                        // Links only stops strictly closer than poiFenceRadius metres; with a
                        // radius of 0 no stop qualifies, yet the POI is still added to pois.
                        final boolean insideRadius = routePoint.getLocation().distanceTo(p.getLocation()) < poiFenceRadius;
                        if (insideRadius) {
                            StopPoint.set(routePoint, p);
                        }

                    }
                    return null;
                }
            });
            pois.add(p);
        }
    }

    public void addPoi(pt.beware.RouteCore.Point poi) {
        if (poi == null) return;
        if (pois == null) refresh();
        if (getType() != RouteType.no_sequence || RouteCore.getCore().mode != RouteCore.MODE.ROUTELISTING) { // TODO: Revise this
            SparseArray<RoutePoint> allStops = getAllStops();

            // Picks the nearest stop by straight-line distance; the strict comparison keeps the
            // lowest stop number on a tie. The POI is added to pois even when the
            // no_sequence/ROUTELISTING case skips the search.
            float lastDistance = Float.MAX_VALUE;
            for (int i = 0; i < allStops.size(); i++) {
                RoutePoint p = allStops.valueAt(i);
                float distance = p.getLocation().distanceTo(poi.getLocation());
                if (distance < lastDistance) {
                    lastDistance = distance;
                    poi.closestPoint = allStops.valueAt(i);
                }
            }
        }
        pois.add(poi);
    }

    public void addPoi(pt.beware.RouteCore.Point poi, int closestPointOriginalID) {
        if (poi == null) return;
        if (pois == null) refresh();

        // Takes the stop whose original id matches; when none matches and closestPoint is still
        // null, falls back to the nearest-stop search in addPoi, which also adds the POI.
        SparseArray<RoutePoint> allStops = getAllStops();
        for (int i = 0; i < allStops.size(); i++) {
            RoutePoint p = allStops.valueAt(i);
            int id = p.getOriginalId();
            if (id == closestPointOriginalID) {
                poi.closestPoint = allStops.valueAt(i);
                break;
            }
        }
        if (poi.closestPoint == null) {
            addPoi(poi);
        } else {
            pois.add(poi);
        }
    }

    // Each getPoisOfType overload filters getPois and keeps its order; with radius association
    // every call queries the database afresh.
    public List<pt.beware.RouteCore.Point> getPoisOfType(Point.PointType type) {
        final ArrayList<pt.beware.RouteCore.Point> pois = new ArrayList<>();
        for (Point poi : getPois()) {
            if (poi.getType() == type) pois.add(poi);
        }
        return pois;
    }

    public List<pt.beware.RouteCore.Point> getPoisOfType(EnumSet<pt.beware.RouteCore.Point.PointType> types) {
        final ArrayList<pt.beware.RouteCore.Point> pois = new ArrayList<>();
        for (Point poi : getPois()) {
            if (types.contains(poi.getType())) pois.add(poi);
        }
        return pois;
    }

    public List<pt.beware.RouteCore.Point> getPoisOfType(Point.PointType... types) {
        final ArrayList<pt.beware.RouteCore.Point> pois = new ArrayList<>();
        for (Point poi : getPois()) {
            // Breaking at the first match adds a POI once even when its type is listed twice.
            for (Point.PointType type : types) {
                if (type == poi.getType()) {
                    pois.add(poi);
                    break;
                }
            }
        }
        return pois;
    }

    /** Does not change any relationships. Only use to add POIs that are not related to stops! */
    public void addAPoi(Point poi) {
        if (pois == null) refresh();

        try {
            // The collection is refreshed after the add and the size change is logged; any
            // exception is logged and swallowed, so listeners are not notified when the add fails.
            final int initialSize = pois.size();
            pois.add(poi);
            pois.refreshCollection();
            final int finalSize = pois.size();
            Log.d(TAG, "Adding a poi. After a refresh, the collection changed by " + (finalSize - initialSize));

            // Listeners already garbage-collected are skipped but not removed.
            if (pointUpdateListeners != null) {
                for (WeakReference<PointUpdateListener> listener : pointUpdateListeners) {
                    PointUpdateListener pointUpdateListener = listener.get();
                    if (pointUpdateListener != null) {
                        pointUpdateListener.poiAdded(poi);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void addListener(PointUpdateListener pointUpdateListener) {
        if (pointUpdateListeners == null) {
            pointUpdateListeners = new ArrayList<>();
        }
        WeakReference<PointUpdateListener> listenerWeakReference = new WeakReference<>(pointUpdateListener);
        pointUpdateListeners.add(listenerWeakReference);
    }

    public void removeListener(PointUpdateListener pointUpdateListener) {
        if (pointUpdateListeners != null) {
            // The list holds weak references, so match on the referenced listener.
            for (int i = pointUpdateListeners.size() - 1; i >= 0; i--) {
                // Passing null removes entries whose listener has been collected, because their
                // get() returns null.
                if (pointUpdateListeners.get(i).get() == pointUpdateListener) pointUpdateListeners.remove(i);
            }
        }
    }

    public interface PointUpdateListener {
        void poiAdded(Point point);
    }

    public Collection<RoutePoint> getAllPoints() {
        // Returns the foreign collection unindexed and unsorted; it can be null until the entity
        // is refreshed.
        return route_points;
    }

    public SparseArray<RoutePoint> getAllPointsOrdered() {
        if (orderedRoutePoints == null) indexRoutePoints();
        return orderedRoutePoints;
    }

    public SparseArray<RoutePoint> getRoutePointsById() {
        // Returns null until another call has run indexRoutePoints; it does not build the index.
        return indexedRoutePoints;
    }

    public SparseArray<RoutePoint> getAllStops() {
        // Rebuilds when the stop index is missing or empty, so a route without stops reindexes on
        // every call.
        if (stopsByStopNumber == null || stopsByStopNumber.size() == 0) indexRoutePoints();
        return stopsByStopNumber;
    }

    public int getStopCount() {
        return getAllStops().size();
    }

    public RoutePoint getStop(int n) {
        // Returns null for a stop number not in the route.
        if (stopsByStopNumber == null) indexRoutePoints();
        return stopsByStopNumber.get(n);

    }

    // START - UTILS
    // -----------------------------------------------------------------

    private void updateMetadata(Route newRoute) {
        // Copies only version, the three translation codes and the season and day lists, then
        // reruns performAfterJSONSerialization so the copied lists reach their persisted JSON
        // strings; points, POIs, line and multimedia stay as they were.
        Log.d(TAG, "updating " + id_route);
        this.version = newRoute.version;

        this.code_name = newRoute.code_name;
        this.code_description = newRoute.code_description;
        this.code_summary = newRoute.code_summary;

        this.valid_seasons_list = newRoute.valid_seasons_list;
        this.valid_days_list = newRoute.valid_days_list;

        performAfterJSONSerialization();
    }

    @Override
    public String toString() {
        // Debug text with name, original id/id, version, type, download status, point and activity
        // counts and any warning set by splitLine; dashes mark collections that are not loaded.
        return String.format("%s \u2022 #%d/%d v%d  %s %s \u2022 Pnts:%s Acts:%s %s",
                Localization.anyTranslation(code_name),
                original_route_id,
                id_route,
                version,
                getType().toShortString(),
                downloadStatus != null ? downloadStatus.shortText() : "?",
                route_points != null ? route_points.size() : "-",
                (route_points != null && activities != null) ? activities.size() : "\u2014",
                warning != null ? "\n" + warning : "");
    }

    public enum RouteType {
        sequential,
        invisible_sequence,
        no_sequence,
        sequential_indoor,
        no_sequence_indoor;

        public String toShortString() {
            switch (this) {
                case sequential:
                    return "seq";
                case invisible_sequence:
                    return "inv. seq";
                case no_sequence:
                    return "no seq";
                case sequential_indoor:
                    return "seq indoor";
                case no_sequence_indoor:
                    return "no seq indoor";
                default:
                    return "wtf??";
            }
        }
    }

    public enum MapOptions {
        DISPLAY_ROUTE,
        DISPLAY_ALL_POINTS,
        DISPLAY_STOPS,
        DISPLAY_ACTIVITIES,
        DISPLAY_RADIUS,
        DISPLAY_POINTS_AND_ACTIVITIES,
        DISPLAY_ONLY_NEXT,
        DISPLAY_MAP
    }

    public enum DownloadStatus {
        NOT_DOWNLOADED,
        TEXT_DOWNLOADED,
        ALL_DOWNLOADED,
        DOWNLOAD_FAILED,
        DOWNLOADING;

        /**
         * Compact label printed by toString.
         */
        public String shortText() {
            switch (this) {
                case NOT_DOWNLOADED:
                    return "\u00acD";
                case TEXT_DOWNLOADED:
                    return "Txt";
                case ALL_DOWNLOADED:
                    return "D";
                case DOWNLOAD_FAILED:
                    return "\u00acDX";
                case DOWNLOADING:
                    return "D\u2026";
                default:
                    return "\u00bfD?";
            }
        }
    }

    // END - UTILS
    // -----------------------------------------------------------------

    // ACTIVITIES
    // -----------------------------------------------------------------

    public int getActivitiesCount() {
        // Returns 0 in ROUTELISTING mode without touching the cache; otherwise sums once and
        // caches, e.g. points with 2, 0 and 3 activities give 5 until clearCaches.
        if (RouteCore.getCore().mode == RouteCore.MODE.ROUTELISTING) return 0;
        if (_activitiesCount == -1) {
            _activitiesCount = 0;
            SparseArray<RoutePoint> pc = getAllPointsOrdered();
            for (int i = 0; i < pc.size(); i++) {
                RoutePoint p = pc.valueAt(i);
                _activitiesCount += p.getActivities().size();
            }
        }
        return _activitiesCount;
    }

    // -1 marks the count as not yet computed.
    private int _activitiesCount = -1;

    public boolean isActive() {
        return active;
    }

    // POI
    // -----------------------------------------------------------------
    public boolean isPoisByRadius() { return RouteCore.CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS && poiFenceRadius > 0; }

    // END - POI

    // START - GETTERS/SETTERS

    public String getCodeName() {
        return code_name;
    }

    public String getCodeSummary() {
        return code_summary;
    }

    public String getCodeDescription() {
        return code_description;
    }

    public DownloadStatus getDownloadStatus() { return downloadStatus; }

    public void setDownloadStatus(DownloadStatus downloadStatus) { this.downloadStatus = downloadStatus; }

    /** Very, very
     * inneficient.
     */
    public void setDownloadStatusAndUpdate(DownloadStatus downloadStatus) {
        // Persists the status at once through updateAndRefresh, whereas setDownloadStatus changes
        // only the field.
        this.downloadStatus = downloadStatus;
        updateAndRefresh();
    }

    /** Very, very
     * inneficient.
     */
    private void updateAndRefresh() {
        final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        // The three DAO object caches are cleared first so the refresh that follows reads rows
        // from the database instead of returning cached instances.
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        routeDao.update(this);
        routeDao.refresh(this);
    }

    public RouteType getType() {
        if (rType == null) {
            // Cached after the first call; RouteType.valueOf throws IllegalArgumentException for a
            // name that is not a constant, and a null type maps to sequential.
            if (type != null)
                rType = RouteType.valueOf(type);
            else
                rType = RouteType.sequential;
        }
        return rType;
    }

    public EnumSet<MapOptions> mapOptions() {
        EnumSet<MapOptions> o;
        switch (getType()) {
            case no_sequence:
                o = EnumSet.of(
                        MapOptions.DISPLAY_MAP,
                        MapOptions.DISPLAY_ACTIVITIES
                );
                break;
            case invisible_sequence:
                o = EnumSet.of(
                        MapOptions.DISPLAY_MAP
                );
                break;
            case sequential:
                o = EnumSet.of(
                        MapOptions.DISPLAY_MAP,
                        MapOptions.DISPLAY_ROUTE,
                        MapOptions.DISPLAY_POINTS_AND_ACTIVITIES
                );
                break;
            // The two indoor types reach this branch and get an empty set.
            default:
                o = EnumSet.noneOf(MapOptions.class);
                break;
        }
        return o;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            // Parsed from the persisted multimedia string on first use and kept for later calls.
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    public Task<Multimedia> getMultimediaTask() {
        if (multimediaObj != null) {
            return Task.forResult(multimediaObj);
        } else {
            // When nothing is cached, parsing runs on a Bolts background thread, which also stores
            // the result in multimediaObj.
            return Task.callInBackground(new Callable<Multimedia>() {
                @Override public Multimedia call() throws Exception {
                    multimediaObj = Multimedia.createMultimediaObject(multimedia);
                    return multimediaObj;
                }
            });
        }
    }

    public File getFirstGallery() {
        if (firstGalleryCache == null) {
            // A null result is not cached, so it is looked up again on each call.
            firstGalleryCache = getMultimedia().getFirstFile("gallery");
        }
        return firstGalleryCache;
    }

    public String getFirstGalleryString() {
        File gallery = getFirstGallery();
        return gallery != null ? gallery.getName() : null;
    }

    public Set<String> getAllMultimediaReferences() {
        return getAllMultimediaReferences(null);
    }

    /**
     * Iterates through all multimedia components and returns a set with all the multimedia files
     * found.
     *
     * @param multimediaTypesRegex
     *         Can be <code>null</code>.
     */
    public Set<String> getAllMultimediaReferences(Pattern multimediaTypesRegex) {
        // Each of the two reference methods keeps its own set, built again for another regex.
        String regex = String.valueOf(multimediaTypesRegex);
        // String.valueOf turns a null pattern into the text null, so calls without a pattern share
        // one cache slot, as do patterns with the same source. The set merges references from the
        // route, its points, POIs and activities with the core's files for the current language.
        if (files == null || !regex.equals(filesRegex)) {
            filesRegex = regex;
            files = Multimedia.GetAllFiles(multimediaTypesRegex, this, getAllPoints(), getPois(), activities);
            files.addAll(RouteCore.getAllMultimediaFilesForCurrentLang(multimediaTypesRegex));
        }
        return files;
    }

    /**
     * Iterates through all multimedia components and returns a set with all the multimedia files
     * found that don't exist on disk.
     *
     * @param multimediaTypesRegex
     *         Can be <code>null</code>.
     */
    public Set<String> getAllNonExistentMultimediaReferences(Pattern multimediaTypesRegex) {
        String regex = String.valueOf(multimediaTypesRegex);
        // Once the route is ALL_DOWNLOADED the set is never recomputed, and an empty set is
        // supplied if none was built.
        if (downloadStatus != DownloadStatus.ALL_DOWNLOADED) {
            if (nonExistentFiles == null || !regex.equals(nonExistentFilesRegex)) {
                nonExistentFilesRegex = regex;
                nonExistentFiles = Multimedia.GetAllNonExistentFiles(multimediaTypesRegex, this, getAllPoints(), getPois(), activities);
                final List<String> allMultimediaFiles = RouteCore.getAllMultimediaFilesForCurrentLang(multimediaTypesRegex);
                if (allMultimediaFiles != null) {
                    for (String allMultimediaFile : allMultimediaFiles) {
                        final File fp = Utils.getFullPath(allMultimediaFile);
                        // Each language-wide file is checked on disk through Utils.getFullPath and
                        // added when missing.
                        if (!fp.exists()) nonExistentFiles.add(allMultimediaFile);
                    }
                }

                // Marks the route ALL_DOWNLOADED in memory only; saving the status needs a
                // separate update.
                if (nonExistentFiles.isEmpty()) downloadStatus = DownloadStatus.ALL_DOWNLOADED;
            }
        } else {
            if (nonExistentFiles == null) nonExistentFiles = new HashSet<>();
        }
        return nonExistentFiles;
    }

    public int getOrder() {
        return num_order;
    }

    public List<RoutePoint> getRoutePoints() {
        if (routePointsList == null) {
            routePointsList = new ArrayList<>(route_points);
            Collections.sort(routePointsList);
        }
        return routePointsList;
    }

    public Collection<Point> getPois() {
        if (isPoisByRadius()) {
            // With radius association, POIs come from the point table by the id_route column
            // instead of the pois collection.
            return DatabaseHelper.getPointRuntimeDao().queryForEq("id_route", id_route);
        } else {
            if (pois == null) refresh();
            return pois;
        }
    }

    /**
     * Overriding to catch the exception.
     */
    @Override public int refresh() {
        // Any exception from the parent refresh is rethrown wrapped in RuntimeException, so
        // callers such as indexRoutePoints and getPois need no try block.
        try { return super.refresh(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Returns the POIs INSIDE THE ROUTE closer than a given radius of the given location.
     * @param location centre of the radius.
     * @param radius in meters.
     */
    public List<pt.beware.RouteCore.Point> getPoisCloserThan(Location location, int radius) {
        final ArrayList<pt.beware.RouteCore.Point> result = new ArrayList<>();
        for (Point poi : getPois()) {
            final float distance = poi.distanceTo(location);
            // Inclusive bound: a POI exactly radius metres away is kept.
            if (distance <= radius) result.add(poi);
        }

        return result;
    }

    public boolean isDownloaded() {
        // TEXT_DOWNLOADED already counts as downloaded; DOWNLOADING and DOWNLOAD_FAILED do not.
        return downloadStatus == DownloadStatus.TEXT_DOWNLOADED || downloadStatus == DownloadStatus.ALL_DOWNLOADED;
    }

    public boolean isMediaDownloaded() { return mediaDownloaded != null; }

    public String getMediaDownloaded() { return mediaDownloaded; }

    public void setMediaDownloaded(String version) { mediaDownloaded = version; }

    public void setLine(String line) {
        this.line = line;
        // Drops the flattened line so the next getLine rebuilds it.
        lineObj = null;
    }

    public ArrayList<String> getValidDays() {
        if (valid_days_list == null) {
            // Null text and the single-empty-string array both give an empty list. On malformed
            // JSON the error is logged, valid_days is cleared and this call returns null; the next
            // call then builds an empty list.
            if (valid_days == null || "[\"\"]".equals(valid_days)) {
                valid_days_list = new ArrayList<>();
            } else {
                try {
                    valid_days_list = new Gson().fromJson(valid_days, new TypeToken<ArrayList<String>>(){}.getType());
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                    valid_days = null;
                }
            }
        }
        return valid_days_list;
    }

    public ArrayList<String> getValidSeasons() {
        if (valid_seasons_list == null) {
            if (valid_seasons == null || "[\"\"]".equals(valid_seasons)) {
                valid_seasons_list = new ArrayList<>();
            } else {
                // Malformed season text is not caught here, so the JsonSyntaxException reaches the
                // caller.
                valid_seasons_list = new Gson().fromJson(valid_seasons, new TypeToken<ArrayList<String>>(){}.getType());
            }
        }
        return valid_seasons_list;
    }

    public String calendarToString() {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The date range appears in yyyy-MM-dd form only when startDate is set, and endDate is
        // formatted with it.
        return code_name
                + " S:" + getValidSeasons()
                + " D:" + getValidDays()
                + ((startDate != null) ? " [" + f.format(startDate) + " > " + f.format(endDate) + "]" : "")
                ;
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    // MAP STUFF
    // -------------------------------------------------------------------------------------------------------------------------------


    public ArrayList<List<RCLocation>> getLines() {
        if (linesObj == null) {
            linesObj = new ArrayList<>();

            // Parsed once; a missing line is logged and leaves an empty list, which stays cached.
            if (line == null || line.isEmpty()) {
                Log.w(TAG, toString() + "It seems that there is no line. One will be made for you.");
            } else {
                // Segments that convert to null, the empty strings, are dropped.
                if (line.startsWith("[")) {
                    List<String> lines = new Gson().fromJson(line, new TypeToken<List<String>>(){}.getType());
                    for (String s : lines) {
                        final ArrayList<RCLocation> convertedLine = convertSingleLine(s);
                        if (convertedLine != null) linesObj.add(convertedLine);
                    }
                } else {
                    final ArrayList<RCLocation> convertedLine = convertSingleLine(line);
                    if (convertedLine != null) linesObj.add(convertedLine);
                }
            }
        }

        return linesObj;
    }

    /** Get a single complete line. */
    public ArrayList<RCLocation> getLine() {
        if (lineObj == null) {
            lineObj = new ArrayList<>();
            // Positions in this list run across segment boundaries; splitLine and getSubLine work
            // with these positions.
            for (List<RCLocation> ls : getLines()) {
                lineObj.addAll(ls);
            }
        }
        return lineObj;
    }

    /** Parses a "lon lat,lon lat,..." string into a list of locations. */
    private ArrayList<RCLocation> convertSingleLine(String line) {
        // Empty input gives null, which getLines skips.
        if (line.isEmpty()) return null;
        // TODO to be refined
        RCLocation lastCoordinate = null;
        ArrayList<RCLocation> locations = new ArrayList<>();

        // E.g. "10.5 40.25,10.6 40.3" gives two coordinates in lon lat order: latitude 40.25,
        // longitude 10.5, then latitude 40.3, longitude 10.6.
        String[] coordinates = line.split(LINE_COORDINATE_LIST_SPLITTER);
        if (coordinates.length == 0) {
            Log.w(TAG, toString() + "Can't split the line.");
            return null;
        }

        for (int i = 0; i < coordinates.length; i++) {
            String curCoordinate = coordinates[i];
            String[] split = curCoordinate.split(" ");

            // A pair without a space throws ArrayIndexOutOfBoundsException and a non-number throws
            // NumberFormatException; neither is caught, so one bad pair fails the whole line.
            final double lat = Double.parseDouble(split[1]);
            final double lon = Double.parseDouble(split[0]);

            // Only a literal NaN value is skipped; each kept location receives the previous kept
            // one and its split position i, so skipped entries leave gaps in the positions.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                lastCoordinate = new RCLocation(lat, lon, lastCoordinate, i);
                locations.add(lastCoordinate);
            }
        }
        return locations;
    }

    /**
     * Tries to asign each point of the line to a stop.
     *
     * It can be a costly operation.
     */
    public void splitLine(RuntimeExceptionDao<RoutePoint, Integer> stopDao) {
        final List<RCLocation> locationList = getLine();
        final SparseArray<RoutePoint> allStops = getAllStops();
        if (allStops.size() == 0) return;
        // Stops are matched in ascending stop-number order; prevIndex is where the previous stop's
        // slice starts and prevPointIndex counts the stops matched so far.
        int prevIndex = 0, prevPointIndex = 0;

        RoutePoint routePoint = allStops.valueAt(prevPointIndex);
        RoutePoint prevRoutePoint = null;

        for (int index = 0; index < locationList.size(); index++) {
            RCLocation loc = locationList.get(index);

            // A stop is matched at the first line point inside it; up to nine following points are
            // then checked for a smaller distance, stopping at the first beyond the stop's radius,
            // and the walk resumes from the best one.
            if (routePoint.isInside(loc)) {
                RCLocation closest = new RCLocation(routePoint, loc, index);

                for (int j = index + 1; j < index + 10 && j < locationList.size(); j++) {
                    final RCLocation following = locationList.get(j);
                    RCLocation candidate = new RCLocation(routePoint, following, j);
                    if (candidate.distance > routePoint.radius) {
                        break;
                    }
                    if (candidate.distance < closest.distance) {
                        closest = candidate;
                    }
                }

                index = closest.index;

                // The first matched stop gets no slice here; it starts at 0 and is set when the
                // second stop matches. E.g. stops A, B, C matched at 3, 20 and 45 on a 60-point
                // line give A 0..20, B 20..45 and C 45..59.
                if (prevPointIndex > 0) {
                    prevRoutePoint.setLine(prevIndex, index);
                    prevIndex = index;
                }

                prevPointIndex++;
                prevRoutePoint = routePoint;

                // After the last stop matches it takes the rest of the line, all stops are saved
                // through stopDao when one is given, and the method returns before the warning
                // code.
                if (prevPointIndex == allStops.size()) {
                    routePoint.setLine(prevIndex, locationList.size() - 1);
                    if (stopDao != null) {
                        for (int i = 0; i < allStops.size(); i++) {
                            final RoutePoint stop = allStops.valueAt(i);
                            stopDao.update(stop);
                        }
                    }
                    return;
                }

                routePoint = allStops.valueAt(prevPointIndex);
            }

        }

        // Reached only when the line ends before every stop is matched: the slices set so far are
        // logged and saved, and warning names the first unmatched stop so toString shows it.
        for (int i = 0; i < allStops.size(); i++) {
            final RoutePoint rp = allStops.valueAt(i);
            Log.v(TAG, rp.toString() + " " + rp.getLine().size());
        }

        if (stopDao != null) {
            for (int i = 0; i < allStops.size(); i++) {
                final RoutePoint stop = allStops.valueAt(i);
                stopDao.update(stop);
            }
        }

        Log.e(TAG, "NOT ALL MAP POINTS HAVE BEEN ASSIGNED TO STOPS! COULD NOT MATCH STOP " + routePoint);
        warning = "Line Problem @ Point " + routePoint.getStopNumber(true);
    }

    // MAP STUFF ------------------------------------------------------------------------------------------------------------

    public Location getCenter() {
        if (lineCenter == null) computeMapBounds();
        return lineCenter;
    }

    public Pair<Integer, Integer> getMapSpan() {
        if (mapSpan == null) computeMapBounds();
        return mapSpan;
    }

    protected void computeMapBounds() {
        // Bounding box of the flattened line; the centre is its midpoint, and e.g. latitudes 10.0
        // to 10.5 give a latitude span of 500000 micro-degrees.
        double maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
        double minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE;

        List<RCLocation> line = getLine();
        for (RCLocation geoPoint : line) {
            double p_lat = geoPoint.getLatitude();
            double p_lon = geoPoint.getLongitude();

            maxLat = Math.max(p_lat, maxLat);
            minLat = Math.min(p_lat, minLat);
            maxLon = Math.max(p_lon, maxLon);
            minLon = Math.min(p_lon, minLon);
        }

        lineCenter = new Location("");
        lineCenter.setLatitude((maxLat + minLat) / 2.0);
        lineCenter.setLongitude((maxLon + minLon) / 2.0);

        // Spans are in micro-degrees.
        Integer laSpan = (int) ((maxLat - minLat) * 1E6);
        Integer loSpan = (int) ((maxLon - minLon) * 1E6);
        mapSpan = new Pair<>(laSpan, loSpan);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------
    // **********************************************************************************************************************************
    /**
     * Orders routes by id.
     */
    @Override public int compareTo(Route another) {
        return this.id_route - another.id_route;
    }

    public RoutePoint getFirstStop() {
        // Stops are sorted by stop number, so this is the lowest-numbered stop.
        return getAllStops().valueAt(0);
    }

    public String getName() {
        // Without a name code the result is R: plus the id, e.g. R:12.
        if (code_name == null) return "R:" + id_route;
        return Localization.t(code_name);
    }

    public String getSummary() {
        return Localization.t(code_summary);
    }

    public String getDescription() {
        return Localization.t(code_description);
    }

    @Deprecated
    public String getSchedule() {
        return Localization.t(code_schedule);
    }

    public List<String> getAvailableLanguages() {
        if (availableLanguages == null) {
            availableLanguages = Localization.languagesForKey(code_name);
        }
        return availableLanguages;
    }

    private File fullRoutePath;

    private File getFullRoutePath() {
        if (fullRoutePath == null) {
            // Resolved once under the app's external files directory, e.g. route 12 gives the
            // folder route_12/ there.
            fullRoutePath = new File(RouteCore.getInstance().context.getExternalFilesDir(null), getRoutePath());
        }
        return fullRoutePath;
    }

    private String getRoutePath() {
        return "route_" + id_route + "/";
    }

    @Override public boolean equals(Object o) {
        if ((o instanceof Route)) {
            Route r = (Route) o;
            return this.id_route.equals(r.id_route) && this.version == r.version;
        }
        return false;
    }

    @Override public int hashCode() {
        return CodeUtils.hashCode(2, this.id_route, this.version);
    }

    public void updateToVersion(Route newRoute) {
        // Accepts only a strictly newer version of the same route; an equal or lower version is
        // logged as unchanged.
        if (!newRoute.id_route.equals(this.id_route)) {
            Log.e(TAG, "Can't update route. Different ID's: " + this.id_route + " vs " + newRoute.id_route);
            return;
        }

        if (newRoute.version <= this.version) {
            Log.i(TAG, toString() + " unchanged");
            return;
        }


        updateMetadata(newRoute);

        // update writes the copied metadata, then refresh reloads the row and its foreign
        // collections.
        update();
        refresh();
    }

    /** Converts the values read from JSON into their stored forms. */
    public void performAfterJSONSerialization() {
        // endDate is parsed only when start_date is present; a ParseException is logged and skips
        // the remaining date.
        if (start_date != null) {
            try {
                startDate = CalendarManager.convertDate(start_date);
                endDate = CalendarManager.convertDate(end_date);
            } catch (ParseException e) {
                Log.e(TAG, "Exception", e);
            }
        }

        // Null lists leave the stored strings unchanged.
        if (valid_seasons_list != null) {
            valid_seasons = new Gson().toJson(valid_seasons_list);
        }
        if (valid_days_list != null) {
            valid_days = new Gson().toJson(valid_days_list);
        }

        // Routing through getMultimedia writes the object from the multimedia JSON key into the
        // persisted string, and getFirstGallery fills the gallery cache.
        multimedia = getMultimedia().toJson();
        getFirstGallery();

        if (color != null && color.size() == 3) {
            colorValue = Color.rgb(color.get("red"), color.get("green"), color.get("blue"));
        }
    }

    public List<RCLocation> getSubLine(Integer from, Integer to) {
        final List<RCLocation> line = getLine();
        // to is inclusive unless it equals the line size: from 20 and to 45 returns the 26 points
        // 20..45.
        return line.subList(from, to == line.size() ? to : to + 1);
    }

    public void setMultimediaPath(File multimediaPath) {
        this.multimediaPath = multimediaPath;
        if (multimediaPath.getAbsolutePath().equals(multimediaStr)) return;
        multimediaStr = multimediaPath.getAbsolutePath();
        update();
    }

    public String getBaseMultimediaUrl() { return baseMultimediaUrl; }

    public void setBaseMultimediaUrl(String baseMultimediaUrl) { this.baseMultimediaUrl = baseMultimediaUrl; }

    public String getRouteFolderName() {
        // Same folder name as getRoutePath, without the trailing slash.
        return "route_" + id_route;
    }

    public Integer getOriginalId() {
        return original_route_id;
    }

    public Integer getId4Booking() {
        return id4Booking;
    }

    @Override
    public Integer getId() {
        return id_route;
    }

    public RouteActivity getActivityOriginalId(String originalId) {
        // originalId must be numeric, else Integer.parseInt throws NumberFormatException; returns
        // the first activity with that original id, or null.
        int aid = Integer.parseInt(originalId);

        for (RouteActivity r : activities) {
            if (r.getOriginalId() == aid) return r;
        }

        return null;
    }

    public ForeignCollection<RouteActivity> getActivities() {
        return activities;
    }

    public int getColor() { return colorValue; }

    // A dash stands in for a missing execution time.
    public String getExecTime() { return exec_time == null ? "-" : exec_time; }

    public Double getDistance() {
        return distance != null && distance > 0 ? distance : null;
    }

    public Integer getDistanceInMeters() {
        // Multiplied by 1000 and truncated, e.g. 2.5 gives 2500; null or non-positive gives null.
        return distance != null && distance > 0 ? (int) (distance * 1000) : null;
    }
}
