/*
 * Singleton helper for the routeCore.db SQLite database, built on BaseDatabase. It lists the
 * entity classes handed to the base class and exposes a typed runtime DAO for each entity through
 * getRTDao. onUpgrade migrates older schemas, either by recreating the database or by adding
 * columns version by version. Static helpers place a prepopulated database file and build a
 * database file name for each group.
 */
package pt.beware.RouteCore;

import android.database.sqlite.SQLiteDatabase;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.LocalizationEntry;

public class DatabaseHelper extends BaseDatabase<DatabaseHelper> {

    private static final String TAG = CodeUtils.getTag(DatabaseHelper.class);

    public static final String DATABASE_NAME = "routeCore.db";

    /**
     * Current schema version. The onUpgrade steps go up to 62, so raising this number needs a
     * matching step there.
     */
    private static final int DATABASE_VERSION = 62;

    public static final String INSTALLED_DB_VERSION = "INSTALLED_DB_VERSION";

    /**
     * Version number that placePrePopulatedDatabase passes on. It is separate from the schema
     * version above.
     */
    private static final int POPULATED_DATABASE_VERSION = 4;

    /**
     * Creates the instance on first use and stores it in the sInstance field inherited from
     * BaseDatabase.
     */
    public static DatabaseHelper getHelper() {
        if (sInstance == null) sInstance = new DatabaseHelper();
        return (DatabaseHelper) sInstance;
    }

    public DatabaseHelper() {
        super(CFApp.getContext(), DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * Entity classes handed to BaseDatabase. StopPoint is included here, and onUpgrade creates its
     * table separately when upgrading from before version 60.
     */
    @Override
    protected ArrayList<Class<? extends BaseDaoEnabled>> getClassList() {
        return ListUtils.list(
                Roadbook.class,
                Route.class,
                RoutePoint.class,
                Point.class,
                RouteActivity.class,
                LocalizationEntry.class,
                Season.class,
                CustomDay.class,
                Metadata.class,
                Session.class,
                SessionEntry.class,
                AccessiblePoint.class,
                StopPoint.class
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading DB from v" + oldVersion + " to v" + newVersion);

        // Downgrades and versions older than 56 go through recreateDatabase instead of the
        // stepwise changes.
        if (oldVersion > newVersion || oldVersion < 56) recreateDatabase();
        else {

            // The steps are separate ifs, not else-ifs, so they add up. For example, oldVersion 58
            // runs the 59, 60, 61 and 62 blocks in that order.
            if (oldVersion < 57) {
                // The raw SQL names its table, so the DAO used only carries the statement. These
                // calls have no try, so an unchecked exception from the runtime DAO ends the
                // upgrade.
                DatabaseHelper.getRouteDao().executeRaw("ALTER TABLE `routes` ADD COLUMN distance DOUBLE PRECISION;");
                DatabaseHelper.getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN distance DOUBLE PRECISION;");
                DatabaseHelper.getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN distance DOUBLE PRECISION;");
            }

            if (oldVersion < 59) {
                DatabaseHelper.getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN additionalInfoStr VARCHAR;");
                DatabaseHelper.getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN additionalInfoStr VARCHAR;");
            }

            if (oldVersion < 60) {
                DatabaseHelper.getRouteDao().executeRaw("ALTER TABLE `routes` ADD COLUMN poiFenceRadius VARCHAR;");
                try {
                    // A failure to create the table is logged, and the later steps still run.
                    TableUtils.createTable(connectionSource, StopPoint.class);
                }
                catch (SQLException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
            }

            // Each ALTER has its own try, so a failing statement, such as one for a column that
            // already exists, is logged and the next one still runs.
            if (oldVersion < 61) {
                try {
                    DatabaseHelper.getPointRuntimeDao().executeRaw("ALTER TABLE `pois` ADD COLUMN isFixed SMALLINT;");
                }
                catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
                try {
                    DatabaseHelper.getRoutePointDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN isFixed SMALLINT;");
                }
                catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
            }

            if (oldVersion < 62) {
                try {
                    DatabaseHelper.getPointRuntimeDao().executeRaw("ALTER TABLE `pois` ADD COLUMN id4Booking SMALLINT;");
                }
                catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
                try {
                    DatabaseHelper.getRoutePointDao().executeRaw("ALTER TABLE `routes` ADD COLUMN id4Booking SMALLINT;");
                }
                catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
            }

        }


    }

    public static RuntimeExceptionDao<Route, Integer> getRouteDao() {
        return getRTDao(Route.class);
    }

    public static RuntimeExceptionDao<Roadbook, Integer> getRoadbookDao() {
        return getRTDao(Roadbook.class);
    }

    public static RuntimeExceptionDao<RoutePoint, Integer> getRoutePointDao() {
        return getRTDao(RoutePoint.class);
    }

    public static RuntimeExceptionDao<Point, Integer> getPointRuntimeDao() {
        return getRTDao(Point.class);
    }

    public static RuntimeExceptionDao<AccessiblePoint, Integer> getAccessiblePointDao() {
        return getRTDao(AccessiblePoint.class);
    }

    public static RuntimeExceptionDao<StopPoint, Integer> getStopPointDao() {
        return getRTDao(StopPoint.class);
    }

    public static RuntimeExceptionDao<Metadata, Integer> getMetadataDao() {
        return getRTDao(Metadata.class);
    }

    public static RuntimeExceptionDao<CustomDay, Integer> getCustomDayDao() {
        return getRTDao(CustomDay.class);
    }

    public static RuntimeExceptionDao<Season, Integer> getSeasonDao() {
        return getRTDao(Season.class);
    }

    public static RuntimeExceptionDao<LocalizationEntry, String> getLocalizationEntryDao() {
        return getRTDao(LocalizationEntry.class);
    }

    public static RuntimeExceptionDao<RouteActivity, String> getActivityDao() {
        return getRTDao(RouteActivity.class);
    }

    public static RuntimeExceptionDao<Session, Integer> getSessionDao() {
        return getRTDao(Session.class);
    }

    public static RuntimeExceptionDao<SessionEntry, Integer> getSessionEntryDao() {
        return getRTDao(SessionEntry.class);
    }

    /**
     * @see BaseDatabase#placePrePopulatedDatabase(String, int, boolean)
     */
    public static int placePrePopulatedDatabase(String internalDB_name, boolean deleteOldDb) {
        return placePrePopulatedDatabase(internalDB_name, POPULATED_DATABASE_VERSION, deleteOldDb);
    }

    /**
     * A null or empty group gives plain "routeCore.db", and group "a" gives "arouteCore.db".
     */
    public static String getDbName(String group) {
        return StringUtils.defaultIfEmpty(group, "") + DATABASE_NAME;
    }
}
