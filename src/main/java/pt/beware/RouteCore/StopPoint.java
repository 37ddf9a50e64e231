/*
 * Links a route stop to points, with one row per stop/point pair tagged with its route so that all
 * of a route's links can be removed in one delete. set writes a link, clearRoute deletes every
 * link of a route, and getPointsForStop reads back the points linked to a stop through a subquery.
 */
package pt.beware.RouteCore;

import android.util.Log;

import com.renleren.common.utils.CodeUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.beware.common.BaseSync;

@DatabaseTable(tableName = StopPoint.TABLE_NAME)
public class StopPoint extends BaseSync<StopPoint, String> {
	public final static String TABLE_NAME = "StopPoint";
	private final static String TAG = CodeUtils.getTag(StopPoint.class);

	private static final String STOP_ID_FIELD_NAME = "stopId";
	private static final String POINT_ID_FIELD_NAME = "pointId";

	/**
	 * Primary key built by getId from the pair, so storing the same pair again targets the same
	 * row.
	 */
	@DatabaseField(id = true)
	String id;

	@DatabaseField(columnName = STOP_ID_FIELD_NAME)
	Integer stopId;

	@DatabaseField(columnName = POINT_ID_FIELD_NAME)
	Integer pointId;

	@DatabaseField
	Integer routeId;

	public StopPoint() {};

	public StopPoint(Integer stopId, Integer pointId, Integer routeId) {
		this.stopId = stopId;
		this.pointId = pointId;
		this.routeId = routeId;
		id = getId();
	}

	@Override
	public String getId() {
		// For stop 12 and point 7 this yields "12-7". A null part is rendered as "null".
		return stopId + "-" + pointId;
	}

	public static void set(RoutePoint routePoint, Point point) {
		// Uses the route point's id as stopId and its route's id as routeId.
		new StopPoint(routePoint.id, point.id, routePoint.route.getId()).store();
	}

	public static void clearRoute(Route route) {
		try {
			final DeleteBuilder<StopPoint, Integer> qb = DatabaseHelper.getStopPointDao().deleteBuilder();
			// routeId has no columnName, so its column carries the field name used here.
			qb.where().eq("routeId", route.getId());
			qb.delete();
		} catch (SQLException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}

	public static List<Point> getPointsForStop(RoutePoint routePoint) {
		try {
			final QueryBuilder<StopPoint, Integer> pointIdsQuery = DatabaseHelper.getStopPointDao().queryBuilder();
			pointIdsQuery.selectColumns(POINT_ID_FIELD_NAME);
			pointIdsQuery.where().eq(STOP_ID_FIELD_NAME, routePoint.getId());

			QueryBuilder<Point, Integer> pointsQuery = DatabaseHelper.getPointRuntimeDao().queryBuilder();
			// Selects the points whose id appears in the pointId column of this stop's rows, all
			// in one SQL query.
			pointsQuery.where().in("id", pointIdsQuery);

			return pointsQuery.query();
		} catch (SQLException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
		// Reached only after a logged SQLException, so callers get an empty list, not null.
		return new ArrayList<Point>();
	}
}
