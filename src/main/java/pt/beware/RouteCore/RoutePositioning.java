/*
 * Tracks a device's progress along a Route from Android location fixes, deciding which stop or
 * extra point the user has entered or left, and how far along the current section they are. One
 * shared instance is created by initWithRoute and fed fixes through onLocationChanged, which runs
 * calculateChanges; beyond passing each fix to listeners, nothing happens until startCircle sets
 * started. Per-point statuses (NOT_VISITED, INSIDE, VISITED) sit in an in-memory SparseArray
 * backed by a string map read from a Session entry when one is given, so stops stored as INSIDE
 * are re-entered at construction. Entering a stop is gated by isConflictFree, whose cached answers
 * are dropped on every status change, and every transition is reported to the registered
 * RoutePositioningListeners.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;

public class RoutePositioning implements LocationListener {

    protected static final String TAG = CodeUtils.getTag(RoutePositioning.class);

    /**
     * Session entry key under which the status map and the "started" flag are kept.
     */
    public static final String POINT_STATUS_KEY = "ROUTE_POSITIONING_POINT_STATUS";

    /**
     * Replaced by each initWithRoute call and nulled by clear; static helpers such as
     * removeListener and getRouteStop act on whichever instance is current.
     */
    private static RoutePositioning instance;
    /**
     * When true, calculateChanges and the stop transitions write verbose trace logs.
     */
    public static boolean DEBUG_LOCATION = false;
    private static final boolean DEBUG_CONFLICTS = false;
    /**
     * At most one listener per concrete class name (see addListener); notification loops and
     * changes synchronize on this list.
     */
    private final ArrayList<RoutePositioningListener> handlers = new ArrayList<>();
    private Route route;
    private RoutePoint currentStop;
    /**
     * Last progress fraction through the current section, computed by performSectionUpdate and
     * passed to onSection.
     */
    private double ratio;
    private Route.RouteType routeType;
    /**
     * When true, getNearestKnownLocationInTheRoute skips stops whose isVisited() is true and
     * getNearestPointAndFigureOutSections only enters stops still NOT_VISITED; when false, both
     * consider every stop.
     */
    private boolean onlyNotifyOfFirstInside = true;
    /**
     * Distance from the last fix to nextStop, with the previous fix's value below it;
     * calculateChanges compares the two to tell approach from drifting away.
     */
    private double distanceToNextStop;
    private double previousDistanceToNextStop;
    private double sectionDistance;
    private boolean isInsideNextStop;
    /**
     * Memo of isConflictFree indexed by stop number; a null entry means not yet computed.
     */
    private Boolean[] conflictCache;
    /**
     * In-memory statuses keyed by point id; an id missing here is looked up in pointStatusStorage.
     */
    private SparseArray<PointStatus> pointStatus = new SparseArray<>();
    /**
     * Keyed by stop number; getNearestKnownLocationInTheRoute also reads it by index with valueAt,
     * which matches only if the keys run 0, 1, 2, … without gaps.
     */
    private final SparseArray<RoutePoint> allStopsByStopNumber;
    private final SparseArray<RoutePoint> allPointsByOrder;
    /**
     * Map from point id (as a string) to a PointStatus name, plus the "started" flag; taken from
     * the Session entry when a Session was given, otherwise a HashMap owned by this instance.
     */
    private Map<String, String> pointStatusStorage;
    /**
     * Point on the current stop's line nearest to the user; its index drives the ratio in
     * performSectionUpdate.
     */
    private RCLocation currentIntermediatePoint;
    private RoutePoint nextStop;
    private RCLocation currentLocation;
    /**
     * Points outside the stop sequence: publicity POIs for some app ids, fake POIs and the route's
     * non-stops. Each is removed once entered, so it fires only once.
     */
    private ArrayList<Point> otherGPSPoints;
    /**
     * Gate for everything in calculateChanges after the raw fix is broadcast; restored from the
     * stored "started" flag.
     */
    private boolean started;
    private Session session;

    /**
     * Clears the old instance's listeners before replacing it, so that instance notifies nobody if
     * it still receives fixes.
     */
    public static RoutePositioning initWithRoute(Route route) {

        if (instance != null) {
            instance.handlers.clear();
        }
        instance = new RoutePositioning(route);
        return instance;
    }

    /**
     * Unlike the Route overload, leaves the previous instance's listeners in place; the new
     * instance reads point statuses from the Session's entry.
     */
    public static RoutePositioning initWithRoute(Session session) {
        Log.i(TAG, "Initializing with Session: " + session);
        instance = new RoutePositioning(session.getRoute(), session);
        return instance;
    }

    public static RoutePositioning getInstance() {
        if (instance == null) Log.w(TAG, "Route Positioning wasn't initialized.");
        return instance;
    }

    public static RoutePositioning getInstance(boolean logIfNotLoaded) {
        if (instance == null && logIfNotLoaded) Log.w(TAG, "Route Positioning wasn't initialized.");
        return instance;
    }

    /**
     * For callers that cannot proceed without a route: throws instead of returning null.
     */
    public static RoutePositioning getOrFail() {
        if (instance == null) throw new IllegalStateException("Route Positioning wasn't initialized.");
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    public String toString() {
        return "RP " + route.getId() + ":" + route.getName() + " " + session.getName();
    }

    /**
     * Returns null, instead of throwing, when no instance or route is loaded.
     */
    public static RoutePoint getRouteStop(Integer stopNumber) {
        return instance != null && instance.route != null ? instance.route.getStop(stopNumber) : null;
    }

    /**
     * Statuses are stored by their constant names, so the stored values must stay parseable by
     * valueOf.
     */
    public enum PointStatus {NOT_VISITED, INSIDE, VISITED}

    /**
     * Builds the lookup tables, loads statuses, and replays entry into every stop stored as
     * INSIDE. No listeners exist yet, so the replay only rebuilds currentStop, nextStop and the
     * intermediate point. If several stops were stored INSIDE, each later one exits the earlier,
     * leaving only the last INSIDE.
     */
    private RoutePositioning(Route newRoute, Session session) {
        Assert.assertNotNull(newRoute);

        this.session = session;

        Localization.fillCache();
        route = newRoute;
        routeType = route.getType();
        allStopsByStopNumber = route.getAllStops();
        allPointsByOrder = route.getAllPointsOrdered();
        otherGPSPoints = new ArrayList<>();

        // The cache must exist before the loop below, because getStatus writes NOT_VISITED for
        // unseen stops and setStatus replaces the cache.
        clearConflictCache();

        if (session != null) {
            // Getting before creating keeps an existing entry's map; only a missing entry is
            // created.
            SessionEntry entry = session.getEntry(POINT_STATUS_KEY);
            if (entry == null) {
                entry = session.getOrCreateEntry(POINT_STATUS_KEY);
            }
            pointStatusStorage = entry.getAsMap(new TypeToken<HashMap<String, String>>(){});
        } else {
            pointStatusStorage = new HashMap<>();
        }

        // Stops are replayed in ascending stop number.
        for (int i = 0; i < allStopsByStopNumber.size(); i++) {
            if (getStatus(allStopsByStopNumber.valueAt(i)).equals(PointStatus.INSIDE)) {
                performInsideStop(allStopsByStopNumber.valueAt(i));
            }
        }

        // Publicity POIs are tracked only when the app id is 4 or 1; fake POIs and non-stops
        // always are.
        if (MySightApi2.Get().getAppId() == 4 || MySightApi2.Get().getAppId() == 1) otherGPSPoints.addAll(newRoute.getPoisOfType(Point.PointType.publicity));
        otherGPSPoints.addAll(newRoute.getPoisOfType(Point.PointType.fake));
        otherGPSPoints.addAll(newRoute.getNonStops());

        // A missing value, or any value other than "true", leaves tracking stopped until
        // startCircle.
        String storedStarted = pointStatusStorage.get("started");
        started = storedStarted != null && Boolean.valueOf(storedStarted);
    }

    public RoutePositioning(Route newRoute) {
        this(newRoute, null);
    }

    public boolean isOnlyNotifyOfFirstInside() {
        return onlyNotifyOfFirstInside;
    }

    public void setOnlyNotifyOfFirstInside(boolean onlyNotifyOfFirstInside) {
        this.onlyNotifyOfFirstInside = onlyNotifyOfFirstInside;
    }

    /**
     * A new listener whose class is already registered takes the old one's slot. If tracking has
     * started and a fix is known, that fix is replayed to the listener through a Handler bound to
     * the calling thread's Looper, so the caller needs one. The Runnable reads currentLocation
     * when it runs, so it sends the latest fix at that moment.
     */
    public void addListener(final RoutePositioningListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(currentLocation);
            }
        };

        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                RoutePositioningListener l = handlers.get(i);
                if (listener.getClass().getName().equals(l.getClass().getName())) {
                    handlers.set(i, listener);
                    if (started & currentLocation != null) {
                        new Handler().post(r);
                    }
                    return;
                }
            }
            handlers.add(listener);
        }

        if (started & currentLocation != null) {
            new Handler().post(r);
        }
    }

    /**
     * Removal runs on a Bolts background thread, so the listener can still receive callbacks until
     * that task takes the lock.
     */
    public static void removeListener(final RoutePositioningListener listener) {
        final RoutePositioning positioning = instance;
        if (positioning != null) {
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    synchronized (positioning.handlers) {
                        positioning.handlers.remove(listener);
                    }
                    return null;
                }
            });
        }
    }

    public void startCircle() {
        startCircle(false);
    }

    /**
     * Sets started in memory and in storage. With the flag true and the current stop already
     * INSIDE (for example after a restored status), listeners get onEnteringStop for it once more,
     * because the constructor's replay ran before any listener was registered.
     */
    public void startCircle(boolean fireExitingToCurrentStop) {
        started = true;
        pointStatusStorage.put("started", "true");

        //If inside Start point on startup, it only fires the event.
        if (fireExitingToCurrentStop && currentStop != null && currentStop.isInside()) {
            for (RoutePositioningListener l : handlers) {
                l.onEnteringStop(currentStop);
            }
        }
    }

    /**
     * Clears only the in-memory flag; the stored "started" value is left as it was.
     */
    public void stopTracking() {
        started = false;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Precondition: current is non-null. nextStop and sectionDistance are always derived from it
     * here.
     */
    public void setCurrentStop(RoutePoint current) {
        this.currentStop = current;
        nextStop = currentStop.getNextStop();

        sectionDistance = currentStop.getSectionDistance();
    }

    public RoutePoint getCurrentStop() {
        return currentStop;
    }

    public RCLocation getCurrentIntermediatePoint() {
        return currentIntermediatePoint;
    }

    /**
     * Handles one fix. Listeners always get the raw fix first; after that, with started set, the
     * order of checks sets priority: entering the next stop, staying in or leaving the current
     * stop, entering the current stop, its non-stops, other GPS points, and finally progress or
     * re-location. Most branches return right after an entry.
     */
    private void calculateChanges(Location location) {
        if (DEBUG_LOCATION) {
            Log.v(TAG, "————————————————");
            Log.v(TAG, "calculateChanges");
        }

        // Stored before the started check, so addListener can replay it even while tracking is
        // stopped.
        currentLocation = new RCLocation(location);

        synchronized (handlers) {
            for (RoutePositioningListener l : handlers) {
                l.onLocationChanged(location);
            }
        }

        if (!started) return;

        // No stop chosen yet: locate one from scratch.
        if (currentStop == null) {
            getNearestPointAndFigureOutSections(location);
            checkOtherPoints(location);
            return;
        }

        // Saved before the overwrite so the last block can compare. When nextStop is null the
        // distance is not recomputed, both values are equal, and the fix always falls through to
        // re-location.
        previousDistanceToNextStop = distanceToNextStop;

        if (nextStop != null) {
            distanceToNextStop = nextStop.distanceTo(location);

            isInsideNextStop = (distanceToNextStop <= nextStop.radius);

            // Jumping into the next stop wins over everything else; performInsideStop exits the
            // current stop first if it is INSIDE.
            if (!nextStop.isVisited() && isInsideNextStop && isConflictFree(nextStop)) {
                performInsideStop(nextStop);
                return;
            }
        }

        // While the fix stays within the current stop nothing else is evaluated. On leaving, the
        // stop is marked VISITED and the nearest stop or section is looked up again.
        if (currentStop.isInside()) {
            if (currentStop.isInside(location)) {
                return; // stay inside
            } else {
                performExitStop(currentStop);
                getNearestPointAndFigureOutSections(location);
            }
        }
        
        // Covers a current stop that was chosen by position but not yet entered, such as one set
        // by re-location.
        if (hasNotVisitedPoint(currentStop) && currentStop.isInside(location) && isConflictFree(currentStop)) {
            performInsideStop(currentStop);
            return;
        }

        // The first non-stop entered ends this fix, and it is also dropped from otherGPSPoints so
        // checkOtherPoints cannot fire it again. Non-stops that report inside but no longer
        // contain the fix are exited as the loop goes.
        for (RoutePoint point : currentStop.getNonStops()) {
            if (point.isNotVisited() && point.isInside(location) && isConflictFree(point)) {
                performInsidePoint(point);
                for (Iterator<Point> iterator = otherGPSPoints.iterator(); iterator.hasNext(); ) {
                    Point p = iterator.next();
                    if (p instanceof RoutePoint && point == p) {
                        iterator.remove();
                    }
                }
                return;
            } else if (point.isInside()) {
                if (point.isInside(location))
                    continue;
                else
                    performExitPoint(point);
            }
        }

        checkOtherPoints(location);

        // Example: 120 then 95 to the next stop means approaching, so only the ratio is refreshed;
        // 95 then 110 means moving away or sideways, so the nearest section is searched again.
        if (distanceToNextStop < previousDistanceToNextStop) {
            performSectionUpdate(location);
        } else {
            getNearestPointAndFigureOutSections(location);
        }
    }

    /**
     * Enters at most one point per fix. The break right after each removal matters: continuing to
     * iterate the ArrayList after remove would throw ConcurrentModificationException.
     */
    private void checkOtherPoints(Location location) {
        for (Point poi : otherGPSPoints) {
            if (poi instanceof RoutePoint && isConflictFree((RoutePoint) poi) && poi.isInside(location)) {
                otherGPSPoints.remove(poi);
                performInsidePoint(poi);
                break;
            }
            // Route points are entered only through the branch above, so a blocked one is kept.
            if (!(poi instanceof RoutePoint) && poi.isInside(location)) {
                otherGPSPoints.remove(poi);
                performInsidePoint(poi);
                break;
            }
        }
    }

    /**
     * Duplicates are judged by equals, so each point is tracked once.
     */
    public void addOtherPoint(RoutePoint point) {
        if (!otherGPSPoints.contains(point))
            otherGPSPoints.add(point);
    }

    /**
     * Used only when choosing the nearest stop: in invisible_sequence routes a stop can be jumped
     * to only once it is INSIDE or VISITED; every other type allows any stop.
     */
    private boolean routeTypeAllowsPointJumpingTo(RoutePoint stop) {
        switch (routeType) {
            case invisible_sequence:
                return hasVisited(stop);
            default:
                return true;
        }
    }

    /**
     * Stop 0 is always allowed. For invisible_sequence, stop n may be entered only when stop n-1
     * is INSIDE or VISITED (stop 3 needs stop 2); other types impose no order. Stop n-1 must exist
     * in allStopsByStopNumber.
     */
    boolean routeTypeAllowsEnteringStop(RoutePoint stop) {

        int stopNumber = stop.getStopNumber();

        int previousStopNumber = stopNumber - 1;
        if (previousStopNumber < 0) return true;

        switch (routeType) {
            case invisible_sequence:
                return hasVisited(allStopsByStopNumber.get(previousStopNumber));
            default:
                return true;
        }
    }

    /**
     * Turns the nearest location into one of three outcomes: progress within the current stop's
     * section, entering a different stop that contains the fix, or silently making that stop
     * current. A null nearest location keeps the current section and only refreshes the ratio.
     */
    private void getNearestPointAndFigureOutSections(Location location) {
        RCLocation result = getNearestKnownLocationInTheRoute(location);
        if (result != null) {
            Point stop = result.stop;
            if (stop != null) {
                if (currentStop != null && currentStop.equals(stop)) {
                    if (currentIntermediatePoint != null && !result.equals(currentIntermediatePoint)) {
                        newIntermediatePoint(result);
                    }
                    performSectionUpdate(location);
                } else {
                    if (stop instanceof RoutePoint) {
                        RoutePoint point = (RoutePoint) stop;

                        // && binds tighter than ||, so the stop is entered when the fix is inside
                        // it and either it is NOT_VISITED or onlyNotifyOfFirstInside is false.
                        if ((onlyNotifyOfFirstInside && hasNotVisitedPoint(point) || !onlyNotifyOfFirstInside) && stop.isInside(location)) {
                            if (isConflictFree(point)) {
                                performInsideStop(point);
                            } else {
                                // A blocked stop does not become current; progress keeps being
                                // measured on the old section.
                                performSectionUpdate(location);
                            }
                        } else {
                            // Outside the chosen stop: make it current without any enter event and
                            // measure from the nearest line point.
                            setCurrentStop(point);
                            currentIntermediatePoint = result;
                            performSectionUpdate(location);
                        }
                    }
                }
            } else {
                Log.wtf(TAG, "NO CURRENT STOP!");
            }
        } else {
            if (DEBUG_LOCATION) Log.v(TAG, "No Closest Point found! Falling back to plain current section update.");
            performSectionUpdate(location);
        }
    }

    /**
     * Exiting the previous stop first keeps at most one stop INSIDE through this path, and
     * listeners get the exit before the enter.
     */
    private void performInsideStop(RoutePoint point) {
        if (currentStop != null && getStatus(currentStop) == PointStatus.INSIDE) {
            performExitStop(currentStop);
        }

        setInside(point);

        if (DEBUG_LOCATION) Log.v(TAG, "INSIDE STOP: " + point + " Distance to Next: " + point.getSectionDistance());
        setCurrentStop(point);

        // Progress restarts at the first point of the new stop's line; with no line, the old
        // intermediate point remains.
        List<RCLocation> line = point.getLine();
        if (line != null && !line.isEmpty()) {
            currentIntermediatePoint = line.get(0);
        }

        synchronized (handlers) {
            for (RoutePositioningListener l : handlers) {
                l.onEnteringStop(point);
            }
        }
    }

    /**
     * The exited stop stays current, so nextStop and the section still start from it until another
     * stop is entered or chosen.
     */
    private void performExitStop(RoutePoint stop) {
        setVisited(stop);
        if (DEBUG_LOCATION) Log.v(TAG, "EXITING STOP: " + stop);
        setCurrentStop(stop);

        synchronized (handlers) {
            for (RoutePositioningListener l : handlers) {
                l.onExitingStop(stop);
            }
        }
    }

    /**
     * Used for non-stops and other GPS points; unlike the stop methods, it leaves currentStop
     * untouched and always logs.
     */
    private void performInsidePoint(Point poi) {
        Log.v(TAG, "POINT: " + poi);
        setInside(poi);
        synchronized (handlers) {
            for (RoutePositioningListener l : handlers) {
                l.onEnteringPoint(poi);
            }
        }
    }

    private void performExitPoint(RoutePoint gpsPoint) {
        setVisited(gpsPoint);
        synchronized (handlers) {
            for (RoutePositioningListener l : handlers) {
                l.onExitingPoint(gpsPoint);
            }
        }
    }

    /**
     * Does nothing while sectionDistance is 0, which includes the time before any stop is current,
     * since only setCurrentStop sets it. With fewer than two line points the ratio is a share of
     * straight-line metres: 30 from the current stop and 90 from the next gives 30/120 = 0.25.
     * Otherwise it is the along-line distance to the intermediate point over sectionDistance, such
     * as 150/600 = 0.25. The line branch needs currentIntermediatePoint; the other needs a next
     * stop.
     */
    private void performSectionUpdate(Location location) {
        if (sectionDistance > 0) {
            if (currentStop.getLine().size() < 2) {
                double distanceToCurrentStop = location.distanceTo(currentStop.getLocation());
                double distanceToNextStop = location.distanceTo(currentStop.getNextStop().getLocation());

                double total = distanceToCurrentStop + distanceToNextStop;
                ratio = 1.0 * distanceToCurrentStop / total;

                Log.v(TAG, "Section update" + " - ratio:" + (int) (ratio * 100) + " (" + (int) distanceToCurrentStop + " / " + (int) total + ")");
            } else {
                double sectionDistanceToLinePoint = currentStop.getSectionDistanceToLinePoint(currentIntermediatePoint.index);
                ratio = sectionDistanceToLinePoint / sectionDistance;

                Log.v(TAG, "Section update: #Line:" + currentIntermediatePoint.index + " ratio:" + (int) (ratio * 100) + " (" + (int) sectionDistanceToLinePoint + " / " + (int) sectionDistance + ")");
            }

            synchronized (handlers) {
                for (RoutePositioningListener l : handlers) {
                    l.onSection(currentStop, nextStop, ratio);
                }
            }
        }
    }

    public void setStatus(Point point, PointStatus status) {
        setStatus(point.id, status);
    }

    /**
     * Each write discards every cached conflict answer, since any stop's answer can depend on this
     * point, and mirrors the status name into storage under the id as a string.
     */
    private void setStatus(int id, PointStatus status) {
        pointStatus.put(id, status);
        clearConflictCache();
        if (pointStatusStorage != null) {
            pointStatusStorage.put(id + "", status.toString());
        }
    }

    /**
     * A stored value is returned without being copied into pointStatus, so later calls read
     * storage again. An unparsable stored name is logged and, like a missing one, overwritten with
     * NOT_VISITED, which also clears the conflict cache.
     */
    public PointStatus getStatus(RoutePoint stop) {
        if (pointStatus.indexOfKey(stop.id) < 0) {
            try {
                String s = pointStatusStorage.get(String.valueOf(stop.id));
                if (s != null) {
                    return PointStatus.valueOf(s);
                }
            } catch (Exception e) {
                Log.w(TAG, "" + e.getMessage(), e);
            }
            setStatus(stop, PointStatus.NOT_VISITED);
            return PointStatus.NOT_VISITED;
        } else {
            return pointStatus.get(stop.id);
        }
    }

    PointStatus getStatusByStopNumber(int stopNumber) {
        return getStatus(allStopsByStopNumber.get(stopNumber));
    }

    /**
     * The same lookup by raw id, but with no try, so a stored name that is not a PointStatus makes
     * valueOf throw IllegalArgumentException to the caller.
     */
    public PointStatus getStatusByID(int id) {
        if (pointStatus.indexOfKey(id) < 0) {
            String s = pointStatusStorage.get("" + id);
            if (s != null) {
                return PointStatus.valueOf(s);
            }
            setStatus(id, PointStatus.NOT_VISITED);
            return PointStatus.NOT_VISITED;
        } else {
            return pointStatus.get(id);
        }
    }

    /**
     * Reads allStopsByStopNumber, so order is treated as a stop number; a key absent from the map
     * gives getStatus a null stop.
     */
    public PointStatus getStatusByOrder(int order) {
        return getStatus(allStopsByStopNumber.get(order));
    }

    private void setVisited(RoutePoint point) {
        setStatus(point, PointStatus.VISITED);
    }

    private void setInside(Point point) {
        setStatus(point, PointStatus.INSIDE);
    }

    /**
     * Moves to a stop chosen by the caller rather than by position. The old stop is marked VISITED
     * without onExitingStop; listeners get only onEnteringStop for the new one, through
     * newCurrentStop.
     */
    public void changeToStop(RoutePoint next) {
        // setCurrentStop recomputes nextStop and sectionDistance from the new stop. Requires a
        // current stop and a non-empty line on the new one.
        if (currentStop.isInside()) {
            setVisited(currentStop);
        }
        setInside(next);
        setCurrentStop(next);
        newCurrentStop(next);
        newIntermediatePoint(new RCLocation(next.getLine().get(0), next, 0));
    }

    /**
     * Reassigns currentStop, which setCurrentStop already set in the caller, and broadcasts
     * onEnteringStop.
     */
    private void newCurrentStop(RoutePoint stop) {
        currentStop = stop;
        if (DEBUG_LOCATION) Log.v(TAG, "new current stop: " + stop.getCodeName());

        if (currentStop != null) { // There a currentStop
            synchronized (handlers) {
                for (RoutePositioningListener l : handlers) {
                    l.onEnteringStop(currentStop);
                }
            }
        }
    }

    /**
     * Null is ignored, keeping the previous intermediate point.
     */
    private void newIntermediatePoint(RCLocation point) {

        if (point == null) return;

        currentIntermediatePoint = point;

        if (DEBUG_LOCATION)
            Log.v(TAG, "CM: New Intermediate Point: " + currentStop.getStopNumber() + ":" + currentIntermediatePoint.index + " (" + point.distance + "m)");
    }

    public boolean hasStarted() {
        return route != null && started;
    }

    /**
     * Provider and status changes are ignored; only fixes drive this class.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Entry point for each fix from the Android location framework; all the work runs
     * synchronously on the delivering thread.
     */
    @Override
    public void onLocationChanged(Location location) {
        calculateChanges(location);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Scans stops in key order, skipping visited ones when onlyNotifyOfFirstInside is set and any
     * that are not conflict-free. The first stop whose radius contains the fix wins outright.
     * Otherwise the nearest jumpable stop is refined to the closest line point, first on the
     * previous stop's line (the section leading into it), then on its own. Returns null when there
     * are no stops, nothing qualifies, or the user is only approaching an unvisited nextStop.
     */
    public RCLocation getNearestKnownLocationInTheRoute(Location myLocation) {

        final String TAG_PROCESS = TAG + ".getNearestKnownLocation";
        if (allStopsByStopNumber.size() == 0) {
            Log.e(TAG_PROCESS, new RuntimeException("No Stops!?"));
            return null;
        }

        // This local shadows the field; it holds the best candidate so far, not the tracked point.
        RCLocation currentIntermediatePoint = null;
        boolean isCurrentStop = false;

        for (int i = 0; i < allStopsByStopNumber.size(); i++) {
            RoutePoint point = allStopsByStopNumber.valueAt(i);

            if ((onlyNotifyOfFirstInside && point.isVisited()) || !isConflictFree(point))
                continue;

            RCLocation closestRCLocation = new RCLocation(point, myLocation);

            if (closestRCLocation.distance <= point.radius) {
                return closestRCLocation;
            }
            if (routeTypeAllowsPointJumpingTo(point)) {
                if (currentIntermediatePoint == null || closestRCLocation.distance < currentIntermediatePoint.distance) {
                    currentIntermediatePoint = closestRCLocation;
                }
            }
        }
        if (currentIntermediatePoint == null) {
            Log.wtf(TAG_PROCESS, "Nearest location NOT Found! wtf?");
            return null;
        }

        RCLocation closestLocationInSection = null;

        RoutePoint closestStop = (RoutePoint) currentIntermediatePoint.stop;

        int previousStopNumber = closestStop.getStopNumber();
        if (previousStopNumber > 0) {
            // valueAt takes an index, so this is stop n-1 only when stop numbers are contiguous
            // from 0. Example: nearest stop 4 at distance 80 and a point at 15 on stop 3's line
            // make that stop 3 line point the result.
            RoutePoint previousStop = allStopsByStopNumber.valueAt(previousStopNumber-1);
            closestLocationInSection = previousStop.getClosestIntermediatePoint(myLocation);
            if (closestLocationInSection.distance < currentIntermediatePoint.distance) {
                currentIntermediatePoint = closestLocationInSection;
                isCurrentStop = true;
            }
        }

        // Approaching the unvisited next stop is not a jump; returning null lets the caller keep
        // measuring the current section.
        if (!isCurrentStop && closestStop.equals(nextStop) && nextStop.isNotVisited()) {
            Log.v(TAG_PROCESS, "Closest to the next stop than to anything else, but isn't quite there yet…");
            return null;
        }

        if (!isCurrentStop) {
            closestLocationInSection = closestStop.getClosestIntermediatePoint(myLocation);
            if (closestLocationInSection.distance < currentIntermediatePoint.distance) {
                currentIntermediatePoint = closestLocationInSection;
            }
        }

        Log.v(TAG_PROCESS, "----> " + currentIntermediatePoint);
        return currentIntermediatePoint;
    }

    /**
     * Checks in order: the route type's sequence rule, then true when the stop lists no conflicts,
     * then false if any listed conflict is still NOT_VISITED. Example: stop 5 with conflicts 2 and
     * 7 is blocked while 7 is NOT_VISITED, even with 2 VISITED. Null conflicts are skipped.
     */
    public boolean isConflictFree(RoutePoint stop) {
        int stopNumber = stop.getStopNumber();
        // The cache is an array sized to the number of stops and indexed by stop number, so stop
        // numbers must lie in 0..size-1. Every setStatus call replaces the array, because the
        // answer depends on other points' statuses. Points that are not stops all keep stop
        // number 0, so their answers go to a throwaway array rather than over the first stop's.
        final Boolean[] conflictCache = stop.isStop() ? this.conflictCache : new Boolean[stopNumber + 1];
        Boolean isConflictFree = conflictCache[stopNumber];
        if (isConflictFree != null) {
            return isConflictFree;
        }

        if (!routeTypeAllowsEnteringStop(stop)) {
            conflictCache[stopNumber] = false;
            return false;
        }

        ArrayList<RoutePoint> dependencies = stop.getConflicts();
        if (dependencies == null || dependencies.size() == 0) {
            conflictCache[stopNumber] = true;
            return true;
        }

        for (RoutePoint conflict : dependencies) {
            if (conflict != null && hasNotVisitedPoint(conflict)) {
                conflictCache[stopNumber] = false;
                return false;
            }
        }
        conflictCache[stopNumber] = true;
        return true;
    }

    private void logDependencies(RoutePoint stop, boolean b) {
    }

    /**
     * A fresh all-null array, so every stop is recomputed on its next query.
     */
    private void clearConflictCache() {
        conflictCache = new Boolean[allStopsByStopNumber.size()];
    }

    /**
     * INSIDE counts as visited for hasVisited, so the two methods always give opposite answers.
     */
    private boolean hasNotVisitedPoint(RoutePoint stop) {
        return getStatus(stop).equals(PointStatus.NOT_VISITED);
    }

    public boolean hasVisited(RoutePoint stop) {
        return getStatus(stop) != PointStatus.NOT_VISITED;
    }

}
