package pt.beware.mysight.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.mysight.AppTestCase;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.Route;
import pt.beware.mysight.app.Home;
import pt.beware.mysight.domain.RouteAlbum;
import pt.beware.mysight.domain.RoutesImages;
import pt.beware.mysight.routes.CreatePOIActivity;
import pt.beware.mysight.routes.RouteActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo from a followed route's camera makes a user point at the current stop
 * and joins that stop's album; the gallery's list, grid and photo screens show it, move it to
 * another stop and delete it.
 */
public class GalleryTest extends AppTestCase {

    @Test
    public void aPhotoFromTheRouteMakesAUserPointAndTheGalleryShowsMovesAndDeletesIt() throws Exception {
        toHome();
        host.click("start_img");
        host.click("Downtown Route");
        host.gps(19.4326, -99.130723); // at the Flower Market (stop 102)
        host.click("camera_button");

        // the camera app writes the photo where it was asked to, and answers OK
        Intent camera = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity route = host.current();
        shadowOf(route).receiveResult(camera, Activity.RESULT_OK, null);
        host.settle();
        host.press("Yes");
        assertEquals(CreatePOIActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.texts().contains("Flower Market"));
        host.type("poi_title", "Our picnic");
        host.type("description", "By the fountain");
        host.click("save");
        assertEquals(RouteActivity.class, host.current().getClass());

        // the user point, at the stop, with the route's points, and kept by the user points' manager
        Route downtown = RouteCore.getRouteByOriginalId(1);
        List<Point> points = RouteCore.getPoisOfType(Point.PointType.user);
        assertEquals(1, points.size());
        Point point = points.get(0);
        assertEquals("Our picnic", point.getName());
        assertEquals(102, (int) point.getClosestPoint().getId());
        assertEquals(downtown.getId(), point.getRoute().getId());
        assertTrue(downtown.getPoisOfType(Point.PointType.user).contains(point));
        String photo = output.getLastPathSegment();
        assertEquals(photo, album(102).getPhotos().get(0).getFilename());

        // the gallery: the stop's album, its grid, the photo
        for (int i = 0; i < 3 && !(host.current() instanceof Home); i++) {
            host.back();
            if (host.dialog() != null) host.press("Yes");
        }
        host.click("gallery_img");
        assertTrue(host.describe(), host.texts().contains("Flower Market (1)"));
        host.click("Flower Market (1)");
        GridView grid = (GridView) host.find("gridview");
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).performClick();
        host.settle();
        assertTrue(host.describe(), host.texts().contains("Flower Market"));

        // moved to the Lake Route's second stop: the stop's album closes, the list shows the new one
        host.click("change_location");
        host.click("Lake Route");
        host.click("Blue Pier");
        host.click("choose");
        assertEquals(GalleryListActivity.class, host.current().getClass());
        assertTrue(album(102).getPhotos().isEmpty());
        assertEquals(photo, album(202).getPhotos().get(0).getFilename());
        assertTrue(host.describe(), host.texts().contains("Blue Pier (1)"));

        // deleted: no album holds it, and the screens close back to the empty gallery
        host.click("Blue Pier (1)");
        ((GridView) host.find("gridview")).getChildAt(0).performClick();
        host.settle();
        ViewGroup navbar = (ViewGroup) host.find("navbar");
        navbar.getChildAt(navbar.getChildCount() - 2).performClick(); // delete, beside share
        host.settle();
        host.press("Yes");
        assertEquals(0, images().getTotalSize());
        assertEquals(GalleryListActivity.class, host.current().getClass());
        assertTrue(host.find("empty_image").isShown());

        // photos from the route, declined as points: the stop's album, beside the gallery's changes
        host.back();
        host.click("start_img");
        host.click("Downtown Route");
        host.gps(19.4326, -99.130723);
        String first = snap(40);
        snap(50);
        snap(60);
        assertEquals(3, images().getTotalSize());
        assertEquals(first, album(102).getPhotos().get(0).getFilename());

        // opened on the album's last photo: the flipper holds the previous, that photo and the first
        for (int i = 0; i < 3 && !(host.current() instanceof Home); i++) {
            host.back();
            if (host.dialog() != null) host.press("Yes");
        }
        host.click("gallery_img");
        host.click("Flower Market (3)");
        ((GridView) host.find("gridview")).getChildAt(2).performClick();
        host.settle();
        ViewFlipper flipper = (ViewFlipper) host.find("flipper");
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            widths.add(((BitmapDrawable) ((ImageView) flipper.getChildAt(i)).getDrawable()).getBitmap().getWidth());
        }
        assertEquals(Arrays.asList(50, 60, 40), widths);
    }

    /** The route's camera: the camera app writes a photo this wide, and the user makes no point of it. */
    private String snap(int width) throws Exception {
        host.click("camera_button");
        Intent camera = host.outside.get(host.outside.size() - 1);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host.current()).receiveResult(camera, Activity.RESULT_OK, null);
        host.settle();
        host.press("No");
        return output.getLastPathSegment();
    }

    private static RoutesImages images() {
        return GalleryUtils.getRoutesImages(RuntimeEnvironment.getApplication());
    }

    private static RouteAlbum album(int stop) {
        for (RouteAlbum album : images().getAlbums()) if (album.getPlaceID() == stop) return album;
        return new RouteAlbum();
    }
}
