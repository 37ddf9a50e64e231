/*
 * Reads and writes whole text files as UTF-8, reads text assets when a path has the "@assets/"
 * prefix, copies streams and lists asset or storage file names. Read failures return null and list
 * failures return empty lists, so callers get no checked exception except from copy.
 */
package com.renleren.common.utils;

import android.content.res.Resources;

import com.renleren.common.CFApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {

    private static final String TAG = CodeUtils.getTag(FileUtils.class);
    private static final String ASSETS_PREFIX = "@assets/";

    /** The whole text of a file, or of an asset when the path starts with "@assets/"; null on failure. */
    public static String StrFromFile(String path) {
        // For example, "@assets/data/a.json" opens the asset "data/a.json"; any other string is a
        // file system path.
        if (path.startsWith(ASSETS_PREFIX)) return StrFromFileInAssets(path.substring(ASSETS_PREFIX.length()));
        return StrFromFile(new File(path));
    }

    public static String StrFromFile(File f) {
        // Closing the stream is left to try-with-resources; a missing file ends up as a logged
        // warning and null.
        try (InputStream in = new FileInputStream(f)) {
            return read(in);
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + f + ": " + e);
            return null;
        }
    }

    /** The text of an asset, null when it is missing. */
    public static String StrFromFileInAssets(String name) {
        try (InputStream in = CFApp.getContext().getAssets().open(name)) {
            return read(in);
        } catch (IOException e) {
            // A missing asset gives null without a log, unlike the file variant.
            return null;
        }
    }

    public static void StrToFile(String s, File f) {
        // Replaces any existing content; a failed write is only logged, so the caller cannot tell
        // that it failed.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + f, e);
        }
    }

    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    /**
     * Leaves both streams open; the caller owns them, and the File overload above closes its own.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Asset names in folder (null: the root). */
    public static List<String> assetsFileList(Resources r, String folder) {
        try {
            // An empty string is the asset root.
            String[] names = r.getAssets().list(folder == null ? "" : folder);
            // Wraps the names in a new ArrayList so the caller can change the result.
            return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        } catch (IOException e) {
            Log.w(TAG, "Could not list assets: " + e);
            return new ArrayList<>();
        }
    }

    /** Names of the files in dir (null: the external files dir) that match p. */
    public static List<String> extFileList(File dir, Pattern p) {
        // getExternalFilesDir can return null when shared storage is not available, which then
        // yields an empty list.
        if (dir == null) dir = CFApp.getContext().getExternalFilesDir(null);
        ArrayList<String> result = new ArrayList<>();
        // File.list returns null when dir is not a directory or cannot be read.
        String[] names = dir == null ? null : dir.list();
        if (names != null) {
            for (String name : names) {
                // matches() needs the whole name to fit the pattern, not only a part of it.
                if (p.matcher(name).matches()) result.add(name);
            }
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The whole stream is buffered in memory before it is decoded as UTF-8.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
