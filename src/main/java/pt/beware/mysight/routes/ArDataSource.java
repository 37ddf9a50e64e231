/*
 * Turns a collection of Points into TargetMarkers for the augmented-reality library's DataSource.
 * Each constructor loads the shared radar bitmaps into static fields once and sets the library's
 * static TargetMarker.ArMarker image. getMarkers walks the points, picks either the point's
 * gallery image or a POI icon, pads repeated names, and assigns a radar icon by point type.
 * OriginalStopArDataSource reuses the bitmaps through the one-argument constructor.
 */
package pt.beware.mysight.routes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.jwetherell.augmented_reality.data.DataSource;
import com.jwetherell.augmented_reality.ui.Marker;
import com.jwetherell.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.mysight.MySightPOI;
import pt.beware.mysight.R;

/**
 * Receives a list of POIs and converts them into ARMarkers to display
 */
public class ArDataSource extends DataSource {

    private static final String TAG = CodeUtils.getTag(ArDataSource.class);
    /**
     * Set only by the two-argument constructor; getMarkers iterates it, so it must be set before
     * getMarkers is called.
     */
    private Collection<Point> points;
    /**
     * getMarkers appends to this list on every call and returns it, without clearing it first.
     */
    private List<com.jwetherell.augmented_reality.ui.Marker> cachedMarkers = new ArrayList<Marker>();
    /**
     * Static and shared with subclasses; decoded on the first construction and then reused.
     */
    protected static Bitmap stopBitmap, poiBitmap, pubBitmap;

    public ArDataSource(Resources res) {
        getBitmaps(res);
    }

    public ArDataSource(Resources res, Collection<Point> points) {
        this(res);
        this.points = points;
    }

    private static void getBitmaps(Resources res) {
        // Only stopBitmap is checked, because all three bitmaps are decoded together.
        if (stopBitmap == null) {
            stopBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_stop_ms);
            poiBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_poi_ms);
            pubBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_pub_ms);
        }
        // Runs on every construction, so the library's target image is decoded again each time.
        com.jwetherell.augmented_reality.ui.TargetMarker.ArMarker = BitmapFactory.decodeResource(res, R.drawable.ar_ms);
    }

    @Override
    public List<com.jwetherell.augmented_reality.ui.Marker> getMarkers() {

        TargetMarker marker = null;
        /* Add points to marker list */
        int i = 1;
        Point lastPoint = null;
        for (Point point : points) {
            // Because && binds tighter than ||, every RoutePoint takes this branch, as does a POI
            // or user point that has a gallery. These markers use a 50×50 gallery image and their
            // name unpadded.
            if (point instanceof RoutePoint || point.getType().isPoiOrUser() && point.getFirstGallery() != null) {
                marker = getTargetMarker(point, UIL.getIconDP(point.getFirstGalleryString(), 50, 50));
            } else {
                String name = point.getName();
                /* pad repeated names with spaces so each marker label stays distinct */
                if (lastPoint != null && lastPoint.getName().trim().equals(point.getName())) {
                    for (int j = 0; j < i; j++)
                        name += " ";
                    i++;
                }
                marker = getTargetMarkerWithName(point, MySightPOI.iconForPOI(point, 50), name);
            }

            assignRadarIcon(marker, point);
            cachedMarkers.add(marker);
            lastPoint = point;
        }

        return cachedMarkers;
    }

    private static TargetMarker getTargetMarker(Point point, Bitmap bitmap) {
        Log.v(TAG, point.getName() + " " + point.getLat() + "," + point.getLng());
        // The label gets a trailing newline, and altitude is fixed at 0.
        return new TargetMarker(point.getName() + "\n", point.getLat(), point.getLng(), 0d, bitmap);
    }

    private static TargetMarker getTargetMarkerWithName(Point point, Bitmap bitmap, String name) {
        Log.v(TAG, name + " " + point.getLat() + "," + point.getLng());
        return new TargetMarker(name + "\n", point.getLat(), point.getLng(), 0d, bitmap);
    }

    protected static void assignRadarIcon(Marker marker, Point point) {
        // A type not listed here, such as pos, leaves the marker's radarIcon as it was.
        switch (point.getType()) {
            case Stop:
                marker.radarIcon = stopBitmap;
                break;

            case publicity:
                marker.radarIcon = pubBitmap;
                break;

            case POI:
            case user:
                marker.radarIcon = poiBitmap;
                break;
        }

    }
}
