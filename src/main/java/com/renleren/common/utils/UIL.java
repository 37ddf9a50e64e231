package com.renleren.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.renleren.common.CFApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Image loading by name: an absolute path or file:// URI, a name in the external files dir (a URL
 * stands for its last segment, where downloads are kept), else a file bundled in the assets.
 * Images are decoded with BitmapFactory; display() does it off the UI thread.
 */
public class UIL {

    private static final String FILE_SCHEME = "file://";
    /** The image each view waits for; touched on the UI thread only. */
    private static final Map<ImageView, String> requests = new WeakHashMap<>();

    public static String getUri(File file) {
        return FILE_SCHEME + file.getAbsolutePath();
    }

    /** The file on disk for a name, or null when it is not there. */
    private static File localFile(String name) {
        if (name == null) return null;
        if (name.startsWith(FILE_SCHEME)) name = name.substring(FILE_SCHEME.length());
        if (name.startsWith("http")) name = UrlUtils.getLastSegmentOfURL(name);
        File file = new File(name);
        if (!file.isAbsolute() || !file.exists()) file = new File(CFApp.getContext().getExternalFilesDir(null), name);
        return file.isFile() ? file : null;
    }

    public static boolean existsOnPackage(String fileName) {
        if (fileName == null) return false;
        try {
            CFApp.getContext().getAssets().open(fileName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean exists(String name) {
        return localFile(name) != null || existsOnPackage(name);
    }

    public static Bitmap loadSync(String uriOrName) {
        return loadSync(uriOrName, 0, 0);
    }

    public static Bitmap loadSync(File file) {
        return loadSync(file.getAbsolutePath(), 0, 0);
    }

    /** Decodes the image, subsampled by powers of two while it stays at least wPx x hPx; null on failure. */
    public static Bitmap loadSync(String uriOrName, int wPx, int hPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uriOrName, options);
        if (options.outWidth <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (wPx > 0 && hPx > 0 && options.outWidth / (options.inSampleSize * 2) >= wPx
                && options.outHeight / (options.inSampleSize * 2) >= hPx) {
            options.inSampleSize *= 2;
        }
        return decode(uriOrName, options);
    }

    private static Bitmap decode(String uriOrName, BitmapFactory.Options options) {
        File file = localFile(uriOrName);
        if (file != null) return BitmapFactory.decodeFile(file.getPath(), options);
        if (!existsOnPackage(uriOrName)) return null;
        try (InputStream in = CFApp.getContext().getAssets().open(uriOrName)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadSyncDP(String name, int wDp, int hDp) {
        return loadSync(name, ImageUtils.dp2px(wDp), ImageUtils.dp2px(hDp));
    }

    /** The image scaled to exactly wPx x hPx; null when it cannot be loaded. */
    public static Bitmap getIcon(String nameOrUrl, int wPx, int hPx) {
        Bitmap bitmap = loadSync(nameOrUrl, wPx, hPx);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, wPx, hPx, true);
    }

    public static Bitmap getIconDP(String nameOrUrl, int wDp, int hDp) {
        return getIcon(nameOrUrl, ImageUtils.dp2px(wDp), ImageUtils.dp2px(hDp));
    }

    public static void display(String path, ImageView view) {
        displayPhoto(path, view);
    }

    /** Decodes off the UI thread at about the view's size (the screen's before layout), then shows it. */
    public static void displayPhoto(final String name, final ImageView view) {
        requests.put(view, name);
        view.setImageDrawable(null);
        DisplayMetrics screen = ImageUtils.getDisplayMetrics();
        final int w = view.getWidth() > 0 ? view.getWidth() : screen.widthPixels;
        final int h = view.getHeight() > 0 ? view.getHeight() : screen.heightPixels;
        CodeUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadSync(name, w, h);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A view reused for another image since (list rows) keeps the newer one.
                        if (!requests.containsKey(view) || !CodeUtils.equals(name, requests.get(view))) return;
                        requests.remove(view);
                        if (bitmap != null) view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
