/*
 * ORMLite entity for one point of a route, stored in route_points. Its relations to other points
 * are kept as JSON strings, which are turned into objects on first access and cached in plain
 * fields: conflicts, accessible points and the map line. Each section is a stop plus the non-stop
 * points ordered between it and the next stop; getNonStops, getActivitiesForSection and the
 * section distance methods build on getNextStop and getLine, which need route to be set. Nothing
 * in this class clears those caches, so data changed after first access is not reflected. Visit
 * status is read from the RoutePositioning singleton when one exists.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.util.SparseArray;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A point of a route, stored in the route_points table.
 */
@DatabaseTable(tableName = "route_points")
public class RoutePoint extends Point implements Comparable<RoutePoint> {
    public static final String TABLE_NAME = "route_points";
    private static final String TAG = CodeUtils.getTag(RoutePoint.class);

    /**
     * Stops are numbered from 0, which is why getStopNumber(true) adds one.
     */
    static final short startingStopNumber = 0;
    private static final boolean DEBUG_CONFLICTS = true;
    static final String COLUMN_NAME_PARENT_STOP = "parent_stop";
    /**
     * Cache filled by getLine; stays null until the first call or after a JSON parse error.
     */
    private List<RCLocation> line;


    /** List of conflicts' routePoints, built from conflictsStr. */
    ArrayList<RoutePoint> conflictsObj;

    @DatabaseField String conflict_method;

    /**
     * JSON array [startPoi, endPoi] written by setLine and read by getLine.
     */
    @DatabaseField String mapPoints;

    /** List of conflicts' ids. */
    ArrayList<Integer> conflicts;

    /** Defines the order in the route. */
    @DatabaseField int order;

    /** If <i>true</i> marks the last point in the route. */
    boolean isLast;

    /** Cached next stop in the route. */
    RoutePoint nextStop;

    /** Number of the stop in the route. */
    @DatabaseField int stopNumber;

    /** Parent stop of this point. */
    @DatabaseField(columnName = COLUMN_NAME_PARENT_STOP, foreign = true) RoutePoint parent_stop;


    /**
     * JSON array of point ids, written by performAfterJSONSerialization from conflicts and parsed
     * by getConflicts.
     */
    @DatabaseField(columnName = "conflicts") private String conflictsStr;

    /**
     * JSON list of point ids resolved by getAccessiblePoints through RouteCore.getRoutePointById.
     */
    @DatabaseField private String accessiblePoints;

    /**
     * Loaded eagerly with the row and ordered by the "order" column of the activities.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "order")
    ForeignCollection<RouteActivity> activities;

    @DatabaseField int max_time_to_next;
    /** If <i>true</i> the point is hidden. */
    @DatabaseField boolean hidden;
    @ForeignCollectionField ForeignCollection<AccessiblePoint> canBeStartedFrom;
    @ForeignCollectionField ForeignCollection<AccessiblePoint> canStartRoute;
    @ForeignCollectionField ForeignCollection<Point> closestPois;
    List<RoutePoint> nonStops;
    RoutePoint stopBefore;
    private boolean _hasRefreshedActivities;


    /**
     * A negative value means not yet computed; getSectionDistance replaces it and then keeps it.
     */
    private double sectionDistance = -1;

    /**
     * ORMLite needs a no-argument constructor to create rows.
     */
    RoutePoint() {
    }

    /**
     * With properties, activities are re-read from the database before listing; a SQLException is
     * logged and the current contents are listed. It also calls getLine, which fills the line
     * cache.
     */
    public String toString(boolean properties) {
        String toString = toString();
        if (properties) {
            toString += "\n - Descr: " + code_description;
            toString += "\n - Summary: " + code_summary;
            toString += "\n - @: " + lat + "," + lng;
            toString += "\n - Multimedia: " + getMultimedia();
            toString += "\n - Conflitcs: " + getConflicts();
            toString += "\n - Conf.Meth: " + conflict_method;
            toString += "\n - AccPoints: " + getAccessiblePoints();
            try {
                activities.refreshCollection();
            } catch (SQLException e) {
                Log.e(TAG, "Exception", e);
            }

            toString += "\n - Activities: ";
            for (RouteActivity activity : activities) {
                toString += "\n      " + activity.toString();
            }
            toString += "\n - #mapPoints: " + getLine().size();
            toString += "\n";
        }
        return toString;
    }


    @Override public String toString() {
        return "{P "+id+" ("+route.getName()+":"+order+") "+getName()+" ("+point_type+")}";
    }

    /**
     * Parsed once and cached. Ids are looked up in this point's route, and zero ids are dropped:
     * "[4,0,9]" gives points 4 and 9. A null or empty column yields an empty list.
     */
    public ArrayList<RoutePoint> getConflicts() {
        if (conflictsObj == null) {
            conflictsObj = new ArrayList<>();
            if (conflictsStr == null || conflictsStr.isEmpty()) return conflictsObj;
            ArrayList<Integer> conflictsIds = new Gson().fromJson(conflictsStr, new TypeToken<ArrayList<Integer>>() {}.getType());
            for (int pointId : conflictsIds) {
                // Zero ids are skipped
                if (pointId != 0) conflictsObj.add(route.getPointById(pointId));
            }
        }
        return conflictsObj;
    }

    /**
     * Parsed again on every call. A null column makes Gson return null, which yields an empty
     * list; "[12,15]" gives the points with ids 12 and 15.
     */
    public List<RoutePoint> getAccessiblePoints() {
        List<Integer> ids = new Gson().fromJson(accessiblePoints, new TypeToken<List<Integer>>() {}.getType());

        if (ids == null) return new ArrayList<>(0);

        List<RoutePoint> points = new ArrayList<>(ids.size());

        for (Integer id : ids) {
            points.add(RouteCore.getRoutePointById(id));
        }
        return points;
    }

    /** True if the point_type is "stop" (case-insensitive). */
    public boolean isStop() {
        return "stop".equalsIgnoreCase(point_type);
    }

    public int getOrder() {
        return order;
    }

    public boolean isLast() {
        return isLast;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public RoutePoint getParentStop() {
        return parent_stop;
    }

    public int getMaxTimeToNext() {
        return max_time_to_next;
    }
    public String getConflictMethod() {
        return conflict_method;
    }
    /**
     * Only rewrites the stored column; a line already cached by getLine is not rebuilt.
     */
    void setLine(int startPoi, int endPoi) {
        mapPoints = new JSONArray().put(startPoi).put(endPoi).toString();
    }
    /**
     * Cached only when found, so for the last stop route.getStop is queried on every call.
     */
    public RoutePoint getNextStop() {
        if (nextStop == null) nextStop = route.getStop(stopNumber + 1);
        return nextStop;
    }
    @Override public RCLocation getLocation() {
        if (location == null) location = new RCLocation(lat, lng, this);
        return location;
    }
    /**
     * In radius mode the POIs are computed by StopPoint each time; otherwise the stored foreign
     * collection is returned.
     */
    public Collection<Point> getClosestPois() {
        Assert.assertNotNull("Point is not associated with a route.", route);
        if (route.isPoisByRadius()) {
            return StopPoint.getPointsForStop(this);
        } else {
            return closestPois;
        }
    }
    public ArrayList<Point> getClosestPoisOfType(String type) {
        ArrayList<Point> ofType = new ArrayList<>();
        for (Point point : getClosestPois()) {
            if (point.isOfType(type)) ofType.add(point);
        }
        return ofType;
    }
    public ArrayList<Point> getClosestPoisOfType(PointType type) {
        ArrayList<Point> ofType = new ArrayList<>();
        for (Point point : getClosestPois()) {
            if (point.getType() == type) ofType.add(point);
        }
        return ofType;
    }
    public ArrayList<Point> getClosestPoisOfType(EnumSet<PointType> set) {
        ArrayList<Point> ofType = new ArrayList<>();
        for (Point point : getClosestPois()) {
            if (set.contains(point.getType())) ofType.add(point);
        }
        return ofType;
    }
    /**
     * An empty array matches nothing and gives an empty list.
     */
    public ArrayList<Point> getClosestPoisOfType(PointType... array) {
        List<PointType> set = Arrays.asList(array);
        ArrayList<Point> ofType = new ArrayList<>();
        for (Point point : getClosestPois()) {
            if (set.contains(point.getType())) ofType.add(point);
        }
        return ofType;
    }

    /**
     * Discounts are de-duplicated by originalId, keeping the one nearest this point. With id 8 at
     * 120 m and again at 40 m, the 40 m one is kept; a tie keeps the first seen because the
     * comparison is strict.
     */
    public ArrayList<Point> getClosestDiscounts() {
        ArrayList<Point> closestDiscounts = getClosestPoisOfType(PointType.discount);

        SparseArray<Point> validPoints = new SparseArray<>();

        for (Point newPoint : closestDiscounts) {
            Point currentPoint = validPoints.get(newPoint.getOriginalId());
            if (currentPoint == null) {
                //currentPoint not present yet, just add it
                validPoints.put(newPoint.getOriginalId(), newPoint);
            } else if(distanceTo(currentPoint) > distanceTo(newPoint)) {
                //currentPoint present, but this one is closer so let's replace the old for the new one
                validPoints.put(newPoint.getOriginalId(), newPoint);
            }
        }

        ArrayList<Point> sortedPoints = new ArrayList<>();
        ListUtils.sparseArrayToList(sortedPoints, validPoints);

        return sortedPoints;
    }

    /**
     * optInt returns 0 for a missing entry, so a one-element array asks for the sub-line from
     * startPoi to 0. On JSONException the error is logged, null is returned and the parse is
     * retried on the next call.
     */
    public List<RCLocation> getLine() {
        if (line == null) {
            try {
                if (mapPoints == null) line = new ArrayList<>();
                else {
                    JSONArray mapPointsArray = new JSONArray(mapPoints);
                    Integer startPoi = mapPointsArray.optInt(0);
                    Integer endPoi = mapPointsArray.optInt(1);

                    //noinspection ConstantConditions
                    line = new ArrayList<>(route.getSubLine(startPoi, endPoi));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return line;
    }

    /**
     * Not implemented; always returns -1.
     */
    public double calculateTraveledRatio(Location location) {
        return -1;
    }

    /**
     * allPoints is keyed by order, and the points strictly between this point and the next stop
     * are collected. Example: orders 0 (stop), 1, 2, 3 (stop) give points 1 and 2 for stop 0. With
     * no next stop, every point after this one is collected.
     */
    public List<RoutePoint> getNonStops() {
        if (nonStops == null) {
            SparseArray<RoutePoint> allPoints = route.getAllPointsOrdered();
            nonStops = new ArrayList<>();
            // Could be the last stop => size of points
            int size = allPoints.size();
            // Index of the next stop
            if (getNextStop() != null)
                size = allPoints.indexOfKey(getNextStop().order);
            // Index of this point
            int start = allPoints.indexOfKey(order);

            for (int i = start + 1; i < size; i++) {
                nonStops.add(allPoints.valueAt(i));
            }
        }
        return nonStops;
    }

    /**
     * All activities of this stop and of the non-stop points in its section.
     */
    public List<RouteActivity> getActivitiesForSection() {
        // Activities of the stop come first, then those of each non-stop point in route order.
        if (!isStop()) throw new RuntimeException("Can't perform section stuff from a non stop point.");
        List<RouteActivity> allActivities = new ArrayList<>();
        // Parent Stop activities
        allActivities.addAll(getActivities());
        // Non Stops activities
        for (RoutePoint np : getNonStops())
            allActivities.addAll(np.getActivities());
        return allActivities;
    }

    /**
     * Orders by the order field, the same key getNonStops uses to walk the route.
     */
    @Override public int compareTo(RoutePoint another) {
        return order - another.order;
    }

    /**
     * Returns this point's own location, with its distance to the given location.
     */
    public RCLocation getClosestIntermediatePoint(Location location) {
        // Only this point's own position is measured; no line point is examined.
        Location loc = getLocation();
        float distance = loc.distanceTo(location);
        return new RCLocation(loc, this, distance, 0);
    }

    public RCLocation getRCLocation() {
        return new RCLocation(getLocation(), this);
    }
    public Collection<RouteActivity> getActivities() {
        return activities;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns null when no RoutePositioning instance exists, so isVisited, isInside and
     * isNotVisited are all false then.
     */
    public RoutePositioning.PointStatus getStatus() {
        RoutePositioning positioning = RoutePositioning.getInstance();
        if (positioning != null) {
            return positioning.getStatus(this);
        } else return null;
    }

    public boolean isVisited() {
        return getStatus() == RoutePositioning.PointStatus.VISITED;
    }

    public boolean isInside() {
        return getStatus() == RoutePositioning.PointStatus.INSIDE;
    }

    public boolean isNotVisited() {
        return getStatus() == RoutePositioning.PointStatus.NOT_VISITED;
    }

    /**
     * The section is the line, or this point alone when the line is empty, plus the next stop
     * placed relative to the last line point. Distances are summed from the second element, so the
     * first point's own distance is ignored: a line of three points plus a next stop sums the last
     * three distances. A result of 0 (last stop with no line) is also kept, since only negative
     * values trigger a new calculation.
     */
    public double getSectionDistance() {
        if (sectionDistance < 0) {
            sectionDistance = 0;

            List<RCLocation> tempLine = new ArrayList<>(getLine());

            if (tempLine.isEmpty())
                tempLine.add(this.getLocation());

            // Add the next stop, if any, measured from the last line point
            RoutePoint next = getNextStop();
            if (next!=null) {
                tempLine.add(new RCLocation(next, tempLine.get(tempLine.size() - 1)));
            }

            // Sum the distance of all sub points
            for (int i = 1; i < tempLine.size(); i++) {
                sectionDistance += tempLine.get(i).distance;
            }
        }
        return sectionDistance;
    }

    /**
     * Not cached. Unlike getSectionDistance, the next stop is added through getRCLocation, not
     * relative to the last line point. Summing stops at the first element whose index exceeds the
     * given index; any exception is logged and the partial sum is returned.
     */
    public double getSectionDistanceToLinePoint(int index) {
        List<RCLocation> tempLine = new ArrayList<>(getLine());
        RoutePoint next = getNextStop();
        if (next!=null) tempLine.add(next.getRCLocation());

        Log.v(TAG, "getSectionDistanceToLinePoint index:"+index+" line size:"+tempLine.size());
        double dist = 0;

        try {
            for (int i = 1; i < tempLine.size(); i++) {
                RCLocation point = tempLine.get(i);
                if (point.index > index) break;
                dist += point.distance;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return dist;
    }

    /**
     * skipStart adds one to every stop number, not only the start one: 0 gives 1 and 3 gives 4.
     */
    public int getStopNumber(boolean skipStart) {
        int number = stopNumber;

        // Start stop should have number 1, but it has 0
        if (skipStart)
            number++;

        return number;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override public void performAfterJSONSerialization() {
        super.performAfterJSONSerialization();
        // Keeps the stored conflictsStr column in step with the conflicts ids after JSON
        // serialization. Without conflict ids the column stays null.
        conflictsStr = conflicts == null ? null : new Gson().toJson(conflicts);
    }

    @Override public boolean equals(Object o) {
        // Equality is by id only, so two instances loaded separately for the same row are equal.
        return o != null && o instanceof RoutePoint && id.equals(((RoutePoint) o).id);
    }
}
