/*
 * Loads prize and marker images from URLs with Picasso and caches prize pictures as JPEG files in
 * the app's private PrizesPics directory. init must run first, because the path helpers and both
 * tasks read the context from the static instance. getImage with a file name shows a cached file
 * directly, or starts a ProcessImage task that downloads, stores and then displays the picture on
 * the main thread. getImage with a runnable downloads a scaled marker icon, hands it to
 * GameManager and then runs the callback.
 */
package pt.beware.bewaregameengine.lib.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;

import pt.beware.bewaregameengine.lib.R;

public class ImagesManager
{
    private Context context;

    /**
     * Replaced on every init call; code that runs earlier finds it null.
     */
    private static ImagesManager instance;

    public static void init(Context context)
    {
        instance = new ImagesManager();
        instance.context = context;
    }

    /**
     * Returns the cached file's path when the file exists and null otherwise, which getImage uses
     * as its cache-hit test.
     */
    private static String getImagePath(String fileName)
    {
        File path = instance.context.getDir("PrizesPics", Context.MODE_PRIVATE);

        if (!path.exists())
                path.mkdirs();
        
        File image = new File(path, fileName);
        
        if (image.exists())
        {
            return image.getPath();
        }
        else
        {
            return null;
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG under fileName, replacing any earlier file of that
     * name. Returns the absolute path, or null if opening or writing the file throws.
     */
    private static String storeImage(Bitmap image, String fileName)
    {
        File path = instance.context.getDir("PrizesPics", Context.MODE_PRIVATE);

        if (!path.exists())
            path.mkdirs();

        File f = new File(path, fileName);

        if (f.exists())
            f.delete();

        // try-with-resources closes the stream on both the success and the exception paths.
        try (FileOutputStream out = new FileOutputStream(f)) {

            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            System.out.println("Image stored in cache!");
            return f.getAbsolutePath();

        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Error storing image in cache!");
            return null;
        }
    }

    /**
     * Decodes the file on the calling thread and sets it on the view. Nothing is shown when the
     * file is missing or the view is null.
     */
    private static void imageToView(String path, ImageView image)
    {
        File f = new File(path);
        if (f.exists())
        {
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (image != null)
                image.setImageBitmap(bm);
        }
    }

    /**
     * A cache hit fills the view immediately on the calling thread. A miss starts a background
     * download, so the view is filled later, and only if both download and storage succeed.
     */
    public static void getImage(String fileName, String url, ImageView image)
    {
        System.out.println("GETTING IMAGE "+fileName);
        String img_path = getImagePath(fileName);
        if (img_path != null)
        {
            System.out.println("Image already stored -> " + img_path + " Using it!");
            imageToView(img_path, image);
        }
        else
        {
            System.out.println("Image doesn't exists. Loading from URL "+url);
            new ProcessImage(fileName, url, image).execute();
        }
    }

    /**
     * Downloads the marker in the background, then runs complete on the main thread whether or not
     * the download worked; GameManager then holds either the bitmap or null.
     */
    public static void getImage(String url, Runnable complete)
    {
        new GetImageTask(url, complete).execute();
    }

    /**
     * Downloads one prize picture, stores it, then shows it. The stored path travels through the
     * path field, not the AsyncTask result, which is always null.
     */
    static private class ProcessImage extends AsyncTask<String, Void, String>
    {
        private ImageView image;
        private String url;
        private String fileName;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs the latter only
         * after the former has finished.
         */
        private String path = null;

        public ProcessImage(String fileName, String url, ImageView image)
        {
            this.url = url;
            this.image = image;
            this.fileName = fileName;
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {

                // Picasso's get() loads synchronously, so it has to run here, off the main thread.
                Bitmap bitmap = Picasso.with(instance.context).load(url).get();
                path = storeImage(bitmap, fileName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                path = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the main thread, where touching the view is allowed; a failed download
            // leaves the view unchanged.
            if (path != null)
                imageToView(path, image);
        }
    }

    static private class GetImageTask extends AsyncTask<String, Void, String>
    {
        private Runnable complete;
        private String url;

        public GetImageTask(String url, Runnable complete)
        {
            this.url = url;
            this.complete = complete;
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // Scales the download so its width equals the target_icon_width dimension and its
                // height keeps the aspect ratio.
                Bitmap markerImage = Picasso.with(instance.context).load(url).transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source)
                    {
                        // Example: a 200x100 source gives a ratio of 2.0, and with a size of 48
                        // the result is 48x24.
                        float ratio = ((float)source.getWidth()) / source.getHeight();
                        int size = instance.context.getResources().getDimensionPixelSize(R.dimen.target_icon_width);
                        Bitmap result = Bitmap.createScaledBitmap(source, size, (int)(size / ratio), false);
                        // createScaledBitmap can return the source itself when the size already
                        // matches, so the source is recycled only when it is a separate bitmap
                        // from the one returned.
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    }

                    @Override
                    public String key()
                    {
                        // Picasso refuses a transformation without a key.
                        return "target_icon_width";
                    }
                }).get();
                // Set before onPostExecute runs the callback, so the callback sees the new marker.
                GameManager.setGameMarker(markerImage);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure clears the marker to null, so the callback has to handle a missing
                // marker.
                GameManager.setGameMarker(null);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs whether or not the download succeeded; a null complete throws here on the main
            // thread.
            complete.run();
        }
    }

}
