/*
 * Checks how BaseDatabase.placePrePopulatedDatabase copies a database shipped as an app asset into
 * the app's database folder. The bundle helper writes a one-row SQLite file, zips it under assets/
 * into a package and adds that package to the app's AssetManager so the method finds it. The rows
 * helper counts the table in the placed copy. The test steps through four cases in order: no
 * asset, a first placement, a repeat at the same version, and a higher version.
 */
package com.renleren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = CFApp.class)
public class BaseDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Bundles a database holding one row (label) as asset name, in an asset package added to the app. */
    private void bundle(String name, String label) throws Exception {
        // newFile creates an empty file, so it is deleted first and openOrCreateDatabase builds a
        // real database at that path.
        File db = tmp.newFile();
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE t (label TEXT)");
        sql.execSQL("INSERT INTO t VALUES (?)", new Object[]{label});
        sql.close();
        // The package is named after the label, so each bundled version gets its own file in the
        // temporary folder.
        File apk = tmp.newFile(label + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(Files.readAllBytes(db.toPath()));
            zip.closeEntry();
        }
        AssetManager assets = CFApp.getContext().getAssets();
        // addAssetPath is reached by reflection and makes the zipped asset readable through the
        // same AssetManager the app uses.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    }

    private static long rows(Context ctx, String name) {
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(ctx.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(sql, "t");
        } finally {
            sql.close();
        }
    }

    @Test
    public void placePrePopulatedDatabase() throws Exception {
        Context ctx = CFApp.getContext();
        // Nothing bundled: nothing placed, the helper will make the database.
        assertEquals(0, BaseDatabase.placePrePopulatedDatabase("none.db", 1, false));
        assertFalse(ctx.getDatabasePath("none.db").exists());

        bundle("bundled.db", "v1");
        // The asserts treat the return as the version now placed: 0 with no asset, then 1, and
        // later 2.
        assertEquals(1, BaseDatabase.placePrePopulatedDatabase("bundled.db", 1, false));
        assertEquals(1, rows(ctx, "bundled.db"));

        // The placed copy is kept while it is current...
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(ctx.getDatabasePath("bundled.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL("INSERT INTO t VALUES ('local')");
        sql.close();
        assertEquals(1, BaseDatabase.placePrePopulatedDatabase("bundled.db", 1, false));
        // Two rows means the copy was kept: the bundled row plus the local insert.
        assertEquals(2, rows(ctx, "bundled.db"));
        // ...and replaced by a newer bundled version.
        assertEquals(2, BaseDatabase.placePrePopulatedDatabase("bundled.db", 2, false));
        // One row again: the higher version replaced the file and dropped the local row.
        assertEquals(1, rows(ctx, "bundled.db"));
    }
}
