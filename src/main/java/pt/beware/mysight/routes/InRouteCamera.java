/*
 * Runs the flow for photos taken during a route. takeABeautifulPicture() starts the camera with a
 * FileProvider URI for a new gallery file and records a pending RoutePhoto tied to the current
 * stop. The host Activity must forward its results to onActivityResult(), which asks whether to
 * create a point of interest. It then either saves at once or opens CreatePOIActivity and saves
 * when that returns a point id. The pending photo, stop id, route and image index sit in static
 * fields, so only one capture is tracked at a time.
 */
package pt.beware.mysight.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.widgets.LoadingDialog;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.gallery.GalleryUtils;
import pt.beware.mysight.utils.Helper;

@SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
public class InRouteCamera {

    private static final String TAG = CodeUtils.getTag(InRouteCamera.class);
    private static Route route;
    private static RoutePhoto rp;
    private static int routePointId;
    // Request code for the CreatePOIActivity result; it must differ from TAKE_PHOTO_CODE so
    // onActivityResult can tell the two apart.
    static int SAVE_PHOTO = 4889;
    private static RoutesImages images;
    public static final int TAKE_PHOTO_CODE = 7468;

    public static void takeABeautifulPicture(final Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outputFile = GalleryUtils.getOutputMediaFile();

        // Only the name is kept; savePhoto() rebuilds the path from
        // GalleryUtils.getOutputMediaDir().
        String filename = outputFile.getName();

        // The grant flags let the camera app write the image through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The authority is the package name plus ".provider", and it must match a FileProvider
        // declared with that authority or getUriForFile fails.
        Uri contentUri = FileProvider.getUriForFile(activity.getApplicationContext(),
                activity.getApplicationContext().getPackageName() + ".provider",
                outputFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

        // Each capture replaces any photo still pending from an earlier capture, and its save reads
        // the image index again, as the gallery's screens change it too.
        rp = new RoutePhoto();
        rp.setFilename(filename);
        images = null;

        // getOrFail() is called with no null check of its own. The photo joins the current stop's
        // album; when there is none, it is left without a route point.
        RoutePoint currentStop = RoutePositioning.getOrFail().getCurrentStop();
        if (currentStop != null) {
            routePointId = currentStop.getId();
            rp.setPointID(routePointId);
            route = currentStop.getRoute();
        } else {
            routePointId = -1;
            route = null;
            Log.v("MySight", "Setting photo for the UNSPECIFIED album");
        }

        // The result comes back through onActivityResult with TAKE_PHOTO_CODE.
        activity.startActivityForResult(intent, TAKE_PHOTO_CODE);
    }

    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {


        // Cancelled results and unrelated request codes fall through and do nothing.
        if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            Log.d("CameraDemo", "Pic saved");

            // rp is null when no capture was started in this process, since it lives only in a
            // static field.
            if (rp == null) {
                Log.wtf(TAG, new RuntimeException("RoutePhoto is null."));
                return;
            }

            final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(Localization.t("notice"));
            // The dialog can't be dismissed, so one of the two branches always runs.
            dialog.setCancelable(false);
            dialog.setMessage(Localization.t("do_you_want_to_create_poi"));
            dialog.setNegativeButton(Localization.t("no"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle b = new Bundle();
                    b.putBoolean("createPoint", false);
                    Helper.logEvent(activity, "pointOfInterest", b);

                    // Passing null keeps the point id set at capture time.
                    savePhoto(activity, null);
                }
            });

            dialog.setPositiveButton(Localization.t("yes"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle b = new Bundle();
                    b.putBoolean("createPoint", true);
                    Helper.logEvent(activity, "pointOfInterest", b);

                    Intent intent = new Intent(activity, CreatePOIActivity.class);
                    intent.putExtra("filename", rp.getFilename());
                    intent.putExtra("pointID", routePointId);
                    ArrayList<Integer> routesIDs = new ArrayList<>();

                    // With no stop at capture time, the route comes from positioning now, while
                    // routePointId stays -1.
                    if (route == null) {
                        route = RoutePositioning.getOrFail().getRoute();
                    }

                    // Sent as a one-element JSON list, e.g. route original id 12 becomes "[12]".
                    routesIDs.add(route.getOriginalId());
                    intent.putExtra("routesIDs", new Gson().toJson(routesIDs));

                    activity.startActivityForResult(intent, SAVE_PHOTO);
                }
            });

            dialog.show();
        } else if (requestCode == SAVE_PHOTO && resultCode == Activity.RESULT_OK
                && rp != null && data != null && data.getExtras() != null) {
            // If the extra is missing, Bundle.getInt yields 0, and that 0 is then set as the
            // photo's point id.
            savePhoto(activity, data.getExtras().getInt("route_point_to_save_in_photo"));
        }

    }

    // Order matters: the point id and date are set before addPhoto(), and the index is written
    // only after the file is confirmed to exist.
    private static void savePhoto(Activity activity, Integer intent_pointID) {
        // The image index is loaded at the first save after a capture and kept in a static field.
        if (images == null) {
            // The first save after a capture loads the index again from GalleryUtils, since
            // takeABeautifulPicture() clears it.
            images = GalleryUtils.getRoutesImages(activity);
        }

        if (images == null) {
            LoadingDialog.ErrorDialog(activity, "Error :(");
            Log.e(TAG, "IMAGES IS NULL!");
            return;
        }

        if (intent_pointID != null) {
            rp.setPointID(intent_pointID);
        }

        rp.setDate(Calendar.getInstance());

        // The photo is added to the in-memory index even when the file check below fails, but in
        // that case the index isn't saved.
        images.addPhoto(rp);

        File photo = new File(GalleryUtils.getOutputMediaDir(), rp.getFilename());

        if (photo.exists()) {
            GalleryUtils.createThumbnail(activity, photo, rp.getFilename());
            GalleryUtils.saveRoutesImages(activity, images);

            try {
                // A failed copy is only logged; the thumbnail and the saved index already include
                // the photo.
                FileUtils.copy(photo, Utils.getFullPath(rp.getFilename()));
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        Log.v("CameraDemo", "InRouteCamera - Pic saved");
        if (intent_pointID != null) {
            Log.v("CameraDemo", "InRouteCamera - Setting photo for point " + intent_pointID);
        }
    }

    // Wraps takeABeautifulPicture() in a click listener bound to the given Activity.
    public static View.OnClickListener takeABeautifulPictureAction(final Activity activity) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takeABeautifulPicture(activity);
            }
        };
    }
}
