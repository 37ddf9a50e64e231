/*
 * Builds AR markers for RouteCoreHelper.OriginalStop entries. Each marker gets a generated bitmap
 * striped in the colors of the routes through that stop, and the shared stop radar icon. The
 * one-argument superclass constructor loads the shared bitmaps. The points and cachedMarkers
 * fields here hide the superclass fields of the same names.
 */
package pt.beware.mysight.routes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renleren.common.utils.CodeUtils;
import com.jwetherell.augmented_reality.ui.Marker;
import com.jwetherell.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;

public class OriginalStopArDataSource extends ArDataSource {

    private static final String TAG = CodeUtils.getTag(OriginalStopArDataSource.class);
    private final List<RouteCoreHelper.OriginalStop> points;
    /**
     * Built on the first getMarkers call and returned unchanged afterwards, so repeated calls do
     * not add duplicates.
     */
    private List<Marker> cachedMarkers;

    public OriginalStopArDataSource(Resources res, List<RouteCoreHelper.OriginalStop> points) {
        super(res);
        this.points = points;
    }

    @Override
    public List<Marker> getMarkers() {
        if (cachedMarkers == null) {
            cachedMarkers = new ArrayList<Marker>();

            for (RouteCoreHelper.OriginalStop stop : points) {
                // The size is fixed at 100×100 pixels.
                Bitmap bitmap = createBitmap(stop.getRoutes(), 100, 100);
                Marker marker = new TargetMarker(stop.getName() + "\n", stop.getLatitude(), stop.getLongitude(), 0d, bitmap);
                // The superclass constructor has already loaded this static bitmap.
                marker.radarIcon = stopBitmap;
                cachedMarkers.add(marker);
            }
        }
        return cachedMarkers;
    }

    /* Draws one vertical band per route, each in the route's color. */
    private static Bitmap createBitmap(ArrayList<Route> routes, int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        int routesSize = routes.size();

        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);
            paint.setColor(route.getColor());
            // Each rectangle runs from its start to the right edge, and later routes paint over
            // earlier ones. With 3 routes and width 100, the starts are 0, 33 and 66, so the bands
            // are 0–32, 33–65 and 66–99. With no routes the bitmap stays transparent.
            float fraction = (float) (i * 1. / routesSize);
            int start = (int) (fraction * width);
            Rect rect = new Rect(start, 0, width, height);
            canvas.drawRect(rect, paint);
        }

        return image;
    }
}
