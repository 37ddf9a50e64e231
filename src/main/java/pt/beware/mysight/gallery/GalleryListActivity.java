/*
 * Lists the photo albums and lets the user take new photos with the camera app. The list has one
 * row per place plus an all-photos row with place ID -1. The collection is read from storage on
 * every resume. Tapping a row hands the collection to the shared GalleryObjects holder and opens
 * GalleryGridActivity for that album's place ID. A capture passes through two results: after the
 * camera returns, a dialog asks whether to create a point of interest. Answering no saves the
 * photo at once; answering yes opens CreatePOIActivity, and the photo is saved with the point ID
 * it returns. The pending photo waits in a field between the capture and these results.
 */
package pt.beware.mysight.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.routes.CreatePOIActivity;
import pt.beware.mysight.utils.GalleryObjects;
import pt.beware.mysight.utils.Helper;

public class GalleryListActivity extends MySightActivity {

    private static final String TAG = CodeUtils.getTag(GalleryListActivity.class);

    /**
     * Both context and activity refer to this activity; they are used inside the listeners and
     * dialog callbacks.
     */
    private Context context;

    private LinearLayout camera_bt;
    private ListView list;
    private ArrayList<RouteAlbum> albums;
    /**
     * The photo being captured: created when the camera is launched, then completed and stored by
     * savePhoto when a result arrives.
     */
    private RoutePhoto rp;
    /**
     * Null when GalleryUtils could read no stored collection; savePhoto then creates one.
     */
    private RoutesImages images;
    /**
     * Request codes that tell the camera result apart from the CreatePOIActivity result in
     * onActivityResult.
     */
    int TAKE_PHOTO_CODE = 123;
    int SAVE_PHOTO = 4789;
    private ImageView empty_image;

    private GalleryListActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        context = this;
        activity = this;

        camera_bt = (LinearLayout) findViewById(R.id.camera_bt);
        camera_bt.setOnClickListener(camera_action);

        empty_image = (ImageView) findViewById(R.id.empty_image);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading and building a new adapter on every resume shows albums changed by other
        // screens.
        initRoutesImages();

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(new PhotosAdapter(this, albums));

        checkIfExistingPhotos();

        Helper.setScreenName(context, this, "Galería");
    }

    private void checkIfExistingPhotos() {
        // there are not images
        if (albums.size() == 1 && albums.get(0).getPhotos().size() == 0) {
            empty_image.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            empty_image.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    private void initRoutesImages() {
        images = GalleryUtils.getRoutesImages(this);

        albums = new ArrayList<RouteAlbum>();
        // With no readable collection the album list stays empty.
        if (images != null) {
            albums = images.getAlbums();
        }

        Log.v("MySight", "Nr of albuns to show: " + albums.size());
    }

    private View.OnClickListener camera_action = new View.OnClickListener() {
        public void onClick(View v) {
            Helper.logEvent(context, "picture", null);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // create Intent to take a picture and return control to the calling application
            long timestamp = Calendar.getInstance().getTimeInMillis();
            // Only the file's name is kept in rp; savePhoto later looks for the file by that name
            // in GalleryUtils.getOutputMediaDir().
            File output = GalleryUtils.getOutputMediaFile();
            String filename = output.getName();

            // The camera app writes to a content URI from FileProvider, whose authority is the
            // package name plus ".provider"; the flags grant it read and write access to that URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri photoUri = FileProvider.getUriForFile(GalleryListActivity.this.getApplicationContext(), GalleryListActivity.this.getApplicationContext().getPackageName() + ".provider", output);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            rp = new RoutePhoto();
            rp.setFilename(filename);

            // start the image capture Intent
            startActivityForResult(intent, TAKE_PHOTO_CODE);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful capture reaches the dialog; a cancelled capture leaves rp set but
        // nothing saved.
        if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(Localization.t("notice"));
            // The dialog cannot be dismissed, so one of the two buttons always decides what
            // happens to the photo.
            builder.setCancelable(false);
            builder.setMessage(Localization.t("do_you_want_to_create_poi"));
            builder.setNegativeButton(Localization.t("no"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle param = new Bundle();
                    param.putBoolean("createPoint", false);
                    Helper.logEvent(activity, "pointOfInterest", param);

                    // A null point ID saves the photo without linking it to a point.
                    savePhoto(activity, null);

                    // The adapter is refreshed and the empty-state check runs again so the new
                    // photo can show at once.
                    if (list.getAdapter() != null) {
                        ((PhotosAdapter) list.getAdapter()).notifyDataSetChanged();
                    }

                    checkIfExistingPhotos();
                }
            });
            builder.setPositiveButton(Localization.t("yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle param = new Bundle();
                    param.putBoolean("createPoint", true);
                    Helper.logEvent(activity, "pointOfInterest", param);

                    Intent intent = new Intent(activity, CreatePOIActivity.class);
                    intent.putExtra("filename", rp.getFilename());
                    // Get routes and their ids
                    java.util.ArrayList<Route> routes = RouteCoreHelper.getRegularRoutesSorted();
                    java.util.ArrayList<Integer> routesIDs = new ArrayList<Integer>();
                    for (Route r : routes) {
                        routesIDs.add(r.getOriginalId());
                    }
                    String routesIDsString = new Gson().toJson(routesIDs);
                    intent.putExtra("routesIDs", routesIDsString);
                    activity.startActivityForResult(intent, SAVE_PHOTO);
                }
            });
            builder.show();

        } else if (requestCode == SAVE_PHOTO && resultCode == Activity.RESULT_OK && rp != null && data != null && data.getExtras() != null) {
            // This ID is set on the photo by savePhoto and logged.
            int pointID = data.getExtras().getInt("route_point_to_save_in_photo");

            savePhoto(activity, pointID);

            if (list.getAdapter() != null) {
                ((PhotosAdapter) list.getAdapter()).notifyDataSetChanged();
            }

            checkIfExistingPhotos();
        }
    }

    private void savePhoto(Activity context, Integer pointID) {
        // The date is always set to the moment of saving; the point is set only when an ID is
        // given.
        if (pointID != null) rp.setPointID(pointID);
        rp.setDate(Calendar.getInstance());

        // With no readable stored collection, the photo starts a new one.
        if (images == null) images = new RoutesImages();
        images.addPhoto(rp);

        File photoFile = new File(GalleryUtils.getOutputMediaDir(), rp.getFilename());
        // The thumbnail, the saved collection and the copy are produced only when the camera
        // actually wrote the file; otherwise the photo was added only to the in-memory collection.
        if (photoFile.exists()) {
            GalleryUtils.createThumbnail(this, photoFile, rp.getFilename());
            GalleryUtils.saveRoutesImages(context, images);

            try {
                // A failed copy is only logged; the thumbnail and the saved collection above
                // remain.
                FileUtils.copy(photoFile, Utils.getFullPath(rp.getFilename()));
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        Log.v("CameraDemo", "GalleryList - Pic saved");
        if (pointID != null) Log.v("CameraDemo", "GalleryList - Setting photo for point " + pointID);
    }

    public class PhotosAdapter extends ArrayAdapter<RouteAlbum> {
        Context context;
        /**
         * values is a separate copy of the albums, filled once in the constructor; getView reads
         * its rows from it.
         */
        int layoutResourceId = R.layout.gallery_item;
        ArrayList<RouteAlbum> values;

        public PhotosAdapter(Context context, List<RouteAlbum> objects) {
            super(context, R.layout.gallery_item, objects);
            this.context = context;
            values = new ArrayList<RouteAlbum>();
            values.addAll(objects);
        }

        /**
         * Redraws the rows from the adapter's current data.
         */
        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup vg) {

            final RouteAlbum item = values.get(position);
            View row = convertView;

            if (row == null) {
                LayoutInflater lInflater = getLayoutInflater();
                row = lInflater.inflate(layoutResourceId, vg, false);
            }

            // set name
            TextView name = (TextView) row.findViewById(R.id.name);

            // set thumbnail
            ImageView thumb = (ImageView) row.findViewById(R.id.thumb);

            // set number of items shown
            int max;
            // The all-photos row takes its count from the collection's total; other rows count
            // their own photos.
            if (item.getPlaceID() == -1) {
                max = images.getTotalSize();
            } else {
                max = item.getPhotos().size();
            }

            File file;
            if (item.getPlaceID() == -1) {
                name.setText(Localization.t("all") + " (" + max + ")");
                thumb.setImageResource(R.drawable.all);
            } else {
                // The cover is the first photo's thumbnail, so an album row needs at least one
                // photo.
                file = new File(GalleryUtils.getThumbsDir(GalleryListActivity.this), item.getPhotos().get(0).getFilename());

                // set names
                Log.v("MySight", "Loading place " + item.getPlaceID());
                RoutePoint point = RouteCore.getCore().getRoutePointById(item.getPlaceID());
                if (point != null) {
                    name.setText(point.getName() + " (" + max + ")");
                } else {
                    name.setText("Point " + item.getPlaceID() + " (" + max + ")");
                }
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                thumb.setImageBitmap(bmp);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // A final copy of the count, so the click listener can read it.
            final int nItems = max;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The collection is published to GalleryObjects first because
                    // GalleryGridActivity looks its album up there; a row with no photos only
                    // shows a toast.
                    if (nItems > 0) {
                        GalleryObjects.getInstance().setImages(images);

                        Intent intent = new Intent(GalleryListActivity.this, GalleryGridActivity.class);
                        intent.putExtra("position", item.getPlaceID());
                        startActivity(intent);
                    } else {
                        Toast.makeText(GalleryListActivity.this, "There are no images to show", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return row;
        }
    }
}
