/*
 * Represents a point of interest the user creates. Fluent setters fill the fields inherited from
 * Point, and the JSON constructor and toJson convert it to and from a JSON object using the same
 * keys. The nested Manager keeps one static in-memory list, loaded lazily from a JSON file, and
 * hands out new ids from a counter seeded with the highest stored originalId. It writes the list
 * back both to that file and to the point table through ORMLite. A point made by create is in the
 * list at once but is written out only when saveUserPoints runs; reload throws away the list and
 * counter, reads the file again and reconciles the database.
 */
package pt.beware.RouteCore;

import android.location.Location;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPoint extends Point {

	public UserPoint() {
		// Tags the point as user type. checkDB counts and deletes database rows by this type, so
		// the tag must be in place before a point is saved.
		setPointType(PointType.user);
	}

	//region Getters/Setters
	@Override
	public String getName() {
		return code_name;
	}

	@Override
	public String getDescription() {
		return code_description;
	}

	public UserPoint name(String name) {
		this.code_name = name;
		return this;
	}

	public UserPoint description(String description) {
		this.code_description = description;
		return this;
	}

	/**
	 * Stores the file in both caches and as the only "gallery" entry of the multimedia map. toJson
	 * later reads the image path back from firstGalleryCache.
	 */
	public UserPoint image(File file) {
		firstGalleryCache = file;
		firstGalleryStringCache = file.getAbsolutePath();
		getMultimedia().put("gallery", ListUtils.list(file.getAbsolutePath()));
		return this;
	}

	/**
	 * The route is taken from the stop, so it follows whichever stop the point is attached to.
	 * toJson writes closestPoint.originalId, which means a point needs a stop before it is
	 * serialized.
	 */
	public UserPoint stop(RoutePoint stop) {
		this.closestPoint = stop;
		super.setRoute(stop.getRoute());
		return this;
	}

	public UserPoint location(Location location) {
		this.lat = location.getLatitude();
		this.lng = location.getLongitude();
		return this;
	}

	public UserPoint icon(String icon_link) {
		this.icon_link = icon_link;
		return this;
	}

	public UserPoint subTypeCode(String subTypeCode) {
		this.subTypeNameCode = subTypeCode;
		return this;
	}
	//endregion

	//region JSON
	private static final String JSON_NAME = "name";
	private static final String JSON_DESC = "desc";
	private static final String JSON_ID = "id";
	private static final String JSON_IMAGE = "image";
	private static final String JSON_STOP = "stop";
	private static final String JSON_LAT = "lat";
	private static final String JSON_LNG = "lng";
	private static final String JSON_ICON = "icon";
	private static final String JSON_SUBTYPE = "subtype";

	/**
	 * optInt yields 0 when "id" is missing or not numeric, and that case throws. getUserPoints
	 * catches only JSONException, so this RuntimeException reaches the caller of the load.
	 */
	public UserPoint(JSONObject json) {
		this();
		id = json.optInt(JSON_ID);
		if (id == 0) throw new RuntimeException("json.id == 0! " + json);
		originalId = id;
		name(json.optString(JSON_NAME, null));
		description(json.optString(JSON_DESC, null));
		image(new File(json.optString(JSON_IMAGE,null)));
		// The stop is looked up by its originalId, with 0 used when "stop" is absent. When the
		// lookup gives null, closestPoint stays null and route is left as it was.
		closestPoint = RouteCore.getRoutePointByOriginalId(json.optInt(JSON_STOP, 0));
		if (closestPoint != null) route = closestPoint.getRoute();
		// Missing coordinates become 0.0.
		lat = json.optDouble(JSON_LAT, 0.0);
		lng = json.optDouble(JSON_LNG, 0.0);
		icon_link = json.optString(JSON_ICON,null);
		subTypeCode(json.optString(JSON_SUBTYPE,null));
	}

	/**
	 * Mirrors the JSON constructor key for key. Only id is written, and the constructor restores
	 * originalId from it, so the two must stay equal for the round trip to hold.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_ID, id);
		json.put(JSON_NAME, code_name);
		json.put(JSON_DESC, code_description);
		json.put(JSON_IMAGE, firstGalleryCache.getAbsolutePath());
		json.put(JSON_STOP, closestPoint.originalId);
		json.put(JSON_LAT, lat);
		json.put(JSON_LNG, lng);
		json.put(JSON_ICON, icon_link);
		json.put(JSON_SUBTYPE, subTypeNameCode);
		return json;
	}
	//endregion

	//region Manager

	/**
	 * Manager estatico para gerir a lista de intereses criados pelo utilizador
	 */
	public static final class Manager {

		private static final String TAG = CodeUtils.getTag(Manager.class);

		/**
		 * Null means the list is not loaded yet; getUserPoints fills it, and reload sets it back
		 * to null.
		 */
		static List<UserPoint> mUserPoints;
		private static File mPath;
		private Manager() {
		}

		/**
		 * Last id handed out. It stays null until getLastId or a load seeds it.
		 */
		static AtomicInteger mLastId;

		public static JSONArray toJson(List<UserPoint> points) throws JSONException {
			JSONArray json = new JSONArray();
			for (UserPoint point : points) {
				json.put(point.toJson());
			}
			return json;
		}

		public static List<UserPoint> fromJson(String jsonString) throws JSONException {
			ArrayList<UserPoint> points = new ArrayList<UserPoint>();
			JSONArray json = new JSONArray(jsonString);
			for (int i = 0; i < json.length(); i++) {
				points.add(new UserPoint(json.getJSONObject(i)));
			}
			return points;
		}

		/**
		 * Reads the file only while the list is null. A missing file, null content or a JSON error
		 * all end in an empty list, so callers never get null. A successful load also reseeds the
		 * id counter from the loaded points.
		 */
		public static List<UserPoint> getUserPoints() {
			if (mUserPoints == null) {
				File path = getPath();
				if (path.exists()) {
					String string = FileUtils.StrFromFile(path);
					if (string != null) {
						try {
							mUserPoints = fromJson(string);
							setLastIdFromPointList(mUserPoints);
						} catch (JSONException e) {
							Log.e(TAG, "" + e.getMessage(), e);
						}
					}
				}
			}
			if (mUserPoints == null) mUserPoints = new ArrayList<UserPoint>();
			return mUserPoints;
		}

		/**
		 * Compares counts only. When the number of user-type rows differs from the list size, it
		 * deletes every user row and inserts the list again; equal counts with different contents
		 * are left as they are. If the count query fails, count stays 0, so any non-empty list
		 * triggers the rewrite.
		 */
		public static void checkDB() {
			RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
			QueryBuilder<Point, Integer> qb = dao.queryBuilder();
			long count = 0;
			try {
				qb.where().eq("point_type", PointType.user);
				count = qb.countOf();
			} catch (SQLException e) {
				Log.e(TAG, "" + e.getMessage(), e);
			}
			Log.i(TAG, String.format("JSON count: %d DB Count: %d", getUserPoints().size(), count));
			if (count != getUserPoints().size()) {
				DeleteBuilder<Point, Integer> deleteBuilder = dao.deleteBuilder();
				try {
					deleteBuilder.where().eq("point_type", PointType.user);
					int deleted = deleteBuilder.delete();
					Log.i(TAG, "Deleted "+deleted);
				} catch (SQLException e) {
					Log.e(TAG, "" + e.getMessage(), e);
				}
				saveUserPointsOnDatabase();
			}
		}

		/**
		 * Writes the file first, then the database.
		 */
		public static void saveUserPoints() {
			saveUserPointsOnFile();
			saveUserPointsOnDatabase();
		}

		protected static void saveUserPointsOnFile() {
			try {
				FileUtils.StrToFile(toJson(getUserPoints()).toString(), getPath());
			} catch (JSONException e) {
				Log.e(TAG, "" + e.getMessage(), e);
			}
		}

		/**
		 * Reads mUserPoints directly instead of calling getUserPoints, so the list has to be
		 * loaded first; both callers guarantee this. createIfNotExists inside one batch skips rows
		 * that already exist, and clearing the object cache afterwards keeps later reads from
		 * returning stale cached objects.
		 */
		protected static void saveUserPointsOnDatabase() {
			final RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
			dao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (UserPoint point : mUserPoints) {
						Log.d(dao.createIfNotExists(point).toString());
					}
					return null;
				}
			});
			dao.clearObjectCache();
		}

		private static AtomicInteger getLastId() {
			if (mLastId == null) {
				mLastId = new AtomicInteger();
				setLastIdFromPointList(getUserPoints());
			}
			return mLastId;
		}

		/**
		 * The counter starts at the highest originalId. For example, stored ids 3, 7 and 5 give 7,
		 * so the next create issues 8. An empty list gives 0, so the first id issued is 1.
		 */
		protected static void setLastIdFromPointList(List<UserPoint> points) {
			int i = 0;
			for (UserPoint point : points) {
				i = Math.max(point.originalId, i);
			}
			mLastId = new AtomicInteger(i);
		}

		protected static File getPath() {
			if (mPath == null)
				mPath = Utils.getFullPath("UserPoints.json");
			return mPath;
		}

		/**
		 * Adds the point to the list right away, but it reaches the file and database only when
		 * saveUserPoints runs.
		 */
		public static UserPoint create() {
			UserPoint point = new UserPoint();
			point.id = getLastId().incrementAndGet();
			point.originalId = point.id;
			getUserPoints().add(point);
			return point;
		}

		/**
		 * Both fields are cleared before reloading so the counter is reseeded from the file.
		 * checkDB then runs against the freshly loaded list.
		 */
		public static void reload() {
			mUserPoints = null;
			mLastId = null;
			getUserPoints();
			checkDB();
		}
	}
	//endregion
}
