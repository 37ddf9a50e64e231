/*
 * Database helper for this app, built on the shared DatabaseHelper and reached through the single
 * instance that getHelper creates on first use. Table creation, removal and upgrades all defer to
 * the base class.
 */
package pt.beware.mysight;

import android.database.sqlite.SQLiteDatabase;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import pt.beware.RouteCore.DatabaseHelper;

public class AppDatabaseHelper extends DatabaseHelper {
    private static final String TAG = CodeUtils.getTag(AppDatabaseHelper.class);

    /**
     * Creates the helper lazily in the base class's static sInstance. If that field already holds
     * another DatabaseHelper subclass, the cast throws ClassCastException.
     */
    public static AppDatabaseHelper getHelper() {
        if (sInstance == null) {
            sInstance = new AppDatabaseHelper();
        }
        return (AppDatabaseHelper)sInstance;
    }

    public AppDatabaseHelper() {
        Log.i(TAG, "Initializing the Database");
    }

    /**
     * Only delegates, so the table set is whatever the base class creates; an app-specific table
     * would be added here after the super call.
     */
    @Override protected void createTables(ConnectionSource connectionSource) throws SQLException {
        super.createTables(connectionSource);
    }


    @Override protected void destroyTables(ConnectionSource connectionSource) throws SQLException {
        super.destroyTables(connectionSource);
    }

    /**
     * Migration is left entirely to the base class.
     */
    @Override public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        super.onUpgrade(database, connectionSource, oldVersion, newVersion);
    }
}
