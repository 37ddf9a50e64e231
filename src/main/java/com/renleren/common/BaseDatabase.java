package com.renleren.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * ORMLite helper base: makes and drops the tables of getClassList(), hands out DAOs of the
 * configured helper and places a database bundled in the assets.
 */
public abstract class BaseDatabase<T extends BaseDatabase<T>> extends OrmLiteSqliteOpenHelper {

    private static final String TAG = CodeUtils.getTag(BaseDatabase.class);
    private static final String INSTALLED_DB_VERSION = "INSTALLED_DB_VERSION";

    /** The shared helper, filled by the subclass's getHelper(). */
    protected static BaseDatabase sInstance;
    /** The helper class in use; its static getHelper() gives the helper. */
    public static Class<? extends BaseDatabase> DBClass;

    public BaseDatabase(Context ctx, String dbName, int dbVersion) {
        super(ctx, dbName, null, dbVersion);
    }

    /** The tables' classes. */
    protected abstract ArrayList<Class<? extends BaseDaoEnabled>> getClassList();

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        try {
            createTables(cs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    protected void createTables(ConnectionSource cs) throws SQLException {
        for (Class<? extends BaseDaoEnabled> c : getClassList()) {
            TableUtils.createTableIfNotExists(cs, c);
        }
    }

    protected void destroyTables(ConnectionSource cs) throws SQLException {
        for (Class<? extends BaseDaoEnabled> c : getClassList()) {
            TableUtils.dropTable(cs, c, true);
        }
    }

    /** Drops and makes all the tables again. */
    public void recreateDatabase() {
        try {
            destroyTables(getConnectionSource());
            createTables(getConnectionSource());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** The configured helper (DBClass's getHelper()), or sInstance; null when none is set up. */
    public static BaseDatabase getHelper() {
        if (DBClass == null) return sInstance;
        try {
            return (BaseDatabase) DBClass.getMethod("getHelper").invoke(null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static <D, ID> RuntimeExceptionDao<D, ID> getRTDao(Class<D> clazz) {
        return getHelper().getRuntimeExceptionDao(clazz);
    }

    @SuppressWarnings("unchecked")
    public static <D extends Dao<?, ?>> D getDao_(Class<?> clazz) {
        try {
            return (D) getHelper().getDao((Class<Object>) clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates or updates all items in one batch. */
    public static <D, ID> void storeCollectionOnDao(final Collection<D> items, final RuntimeExceptionDao<D, ID> dao) {
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                for (D item : items) {
                    dao.createOrUpdate(item);
                }
                return null;
            }
        });
    }

    /**
     * Copies the database bundled in the assets under dbName to the app's database dbName when
     * that is absent, when its bundled version is older than populatedVersion, or when
     * deleteOldDb asks to replace it. Without a bundled database nothing changes and the helper
     * makes the database. Returns the bundled version now installed (0: none).
     */
    public static int placePrePopulatedDatabase(String dbName, int populatedVersion, boolean deleteOldDb) {
        Context ctx = CFApp.getContext();
        SharedPreferences prefs = CFApp.getUserPreferences(BaseDatabase.class.getName());
        String key = INSTALLED_DB_VERSION + ":" + dbName;
        File target = ctx.getDatabasePath(dbName);
        int installed = target.exists() ? prefs.getInt(key, 0) : 0;
        if (target.exists() && !deleteOldDb && installed >= populatedVersion) return installed;

        try (InputStream in = ctx.getAssets().open(dbName)) {
            File dir = target.getParentFile();
            if (dir != null) dir.mkdirs();
            File tmp = new File(dir, dbName + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                FileUtils.copy(in, out);
            }
            ctx.deleteDatabase(dbName);
            if (!tmp.renameTo(target)) throw new IOException("Could not rename " + tmp + " to " + target);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "No bundled database " + dbName);
            return installed;
        } catch (IOException e) {
            Log.e(TAG, "Could not place the bundled database " + dbName, e);
            return installed;
        }
        prefs.edit().putInt(key, populatedVersion).apply();
        Log.i(TAG, "Placed the bundled database " + dbName + " v" + populatedVersion);
        return populatedVersion;
    }
}
