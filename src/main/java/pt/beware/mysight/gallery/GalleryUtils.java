/*
 * Keeps gallery data on disk in three places: app-private photos and thumbs directories, a JSON
 * file photos.cfg in the photos directory that holds the whole RoutesImages object through Gson,
 * and a MyCameraApp folder under the shared Pictures directory for full-size images.
 * getImagesConfig creates the config file with an empty RoutesImages on first use; getRoutesImages
 * and saveRoutesImages then read and rewrite the file whole. createThumbnail renders an image file
 * into the thumbs directory under a given name.
 */
package pt.beware.mysight.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.beware.mysight.domain.RoutesImages;

public final class GalleryUtils {
    private static final String TAG = CodeUtils.getTag(GalleryUtils.class);

    private GalleryUtils() {}

    public static File getPhotosDir(Context c) {
        return c.getDir("photos", Context.MODE_PRIVATE);
    }

    public static File getThumbsDir(Context c) {
        return c.getDir("thumbs", Context.MODE_PRIVATE);
    }

    /**
     * The empty file is created before saveRoutesImages is called because that call comes back
     * here; it then finds the file present and goes on to write instead of recursing. An IO
     * failure is only logged, and the File is still returned.
     */
    private static File getImagesConfig(Context c) {
        final File f = new File(getPhotosDir(c), "photos.cfg");

        if (!f.exists()) {
            try {
                f.createNewFile();
                saveRoutesImages(c, new RoutesImages());
            } catch (IOException e) {
                Log.e(TAG, f + " - " + e.getMessage(), e);
            }
        }
        return f;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset, the same
     * charset FileWriter uses in saveRoutesImages. Returns null when reading fails, and Gson also
     * gives null for an empty file.
     */
    public static RoutesImages getRoutesImages(Context c) {
        final File file = getImagesConfig(c);
        RoutesImages images = null;
        if (file != null) {
            try {
                final Gson gson = new Gson();

                final FileInputStream f = new FileInputStream(file);
                final FileChannel fc = f.getChannel();
                final MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                final String json = Charset.defaultCharset().decode(bb).toString();
                f.close();

                images = gson.fromJson(json, RoutesImages.class);

            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
        return images;
    }

    /**
     * Replaces the file by deleting it, creating it again and writing the full JSON. IO errors are
     * logged but not thrown, so callers cannot tell that a save failed.
     */
    public static void saveRoutesImages(Context c, RoutesImages images) {
        Log.v("MySight", "Saving images...");
        final File file = getImagesConfig(c);
        if (file != null) {
            try {
                file.delete();
                file.createNewFile();
                Gson gson = new Gson();

                final String json = gson.toJson(images);
                FileWriter fw = new FileWriter(file);
                fw.write(json);
                fw.flush();
                fw.close();
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
    }

    /**
     * Decodes the image bounded to 100 dp per side and returns quietly if that fails. Otherwise it
     * writes the result as a JPEG at quality 100 into the thumbs directory, replacing any file of
     * the same name.
     */
    public static void createThumbnail(Context c, File imageFile, String filename) {
        final int thumbSize = ImageUtils.dp2px(100);
        Bitmap cachedImage = UIL.loadSync(UIL.getUri(imageFile), thumbSize, thumbSize);
        if (cachedImage == null) return;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final File thumbFile = new File(getThumbsDir(c), filename);
        cachedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(thumbFile);
            fos.write(byteArray);
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "", e);
        }
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile() {
        // Returns null when the folder is missing and cannot be created.
        final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // The name is IMG_ plus a yyyyMMdd_HHmmss stamp, so two calls within the same second give
        // the same path.
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /** Directory where the photos are stored */
    public static File getOutputMediaDir() {
        // Same folder as getOutputMediaFile but not created here; GalleryPhoto loads photos from
        // it by file name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
    }

}
