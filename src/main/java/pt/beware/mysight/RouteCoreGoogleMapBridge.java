/*
 * Draws the app's marker bitmaps on top of a base map bridge: numbered pins for route stops, icons
 * for POIs, a location marker and a balloon marker for publicity. Most colours come from the
 * inherited route field, and red is used when it is null. drawAllRoutes walks the valid routes and
 * sets route on each pass so that the stop images take that route's colour. It returns per-route
 * handles that show or hide a route's lines and stops together. Publicity markers add their
 * position to the shared bounds builder and can remove themselves after a timeout.
 */
package pt.beware.mysight;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MapHelper;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.StarWidget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.mysight.routes.IconMaker;

/**
 * Bridge between a view and GoogleMaps that draws the MySight markers.
 */
public class RouteCoreGoogleMapBridge extends BaseRouteCoreGoogleMapBridge {

    private static final String TAG = CodeUtils.getTag(RouteCoreGoogleMapBridge.class);

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    public RouteCoreGoogleMapBridge(final View parentView, final GoogleMap gMap) {
        super(parentView, gMap);
    }

    public RouteCoreGoogleMapBridge(final View parentView, final GoogleMap gMap, final MapContentHandler mapContentHandler) {
        super(parentView, gMap, mapContentHandler);
    }

    public RouteCoreGoogleMapBridge(final View parentView, final GoogleMap gMap,
            final RCMapOptions options) {
        super(parentView, gMap, options);
    }

    @Override
    protected void setup() {
        super.setup();

        // Dark grey used as the inner stem and inner head colour of the numbered stop pins.
        defaultColor = Color.parseColor("#303030");
    }

    //==============================================================================================
    // Publicity marker
    //==============================================================================================
    static public Enum BALLOON_TYPEFACE;

    /**
     * Builds the balloon bitmap: the balloon is drawn offset by margin, a star in the route colour
     * holds a lamp icon, and up to two lines of name and two of description are drawn in white.
     */
    protected Bitmap createPublicityMarker(final Point point) {
        final DisplayMetrics metr = ImageUtils.getDisplayMetrics();
        // Writes the inherited margin field as 10dp; at density 2 that is 20px, and every later
        // offset in this method is a multiple of it.
        margin = (int) (metr.density * 10);

        String name = point.getName().trim();
        String description = point.getDescription();

        final int starColor = (route != null) ? route.getColor() : Color.RED;

        // Despite the name, this is the text size: 16dp, or 32px at density 2.
        final float maxWidthPx = (16 * metr.density);

        final Bitmap balloon = BitmapFactory.decodeResource(parentView.getResources(), R.drawable.colorless_pop_up);
        final Bitmap iconBmp = BitmapFactory.decodeResource(parentView.getResources(), R.drawable.big_lamp);

        // The bitmap is margin wider and taller than the balloon, and the balloon is drawn at
        // (margin, margin), so the extra space is on the top and left only.
        final Bitmap bm = Bitmap.createBitmap(balloon.getWidth() + margin, balloon.getHeight() + margin, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(balloon, margin, margin, null);
        balloon.recycle();

        final Paint starPaint = new Paint();
        starPaint.setAntiAlias(true);
        starPaint.setColor(starColor);
        starPaint.setDither(true);
        starPaint.setStyle(Style.FILL);

        starPaint.setStrokeJoin(Join.ROUND);
        starPaint.setStrokeCap(Cap.ROUND);

        // Draw Star
        final int x = margin * 3;
        // Star centre at (3·margin, 3·margin), which is (60, 60) at density 2; the lamp icon below
        // is centred on the same point.
        final android.graphics.Point c = new android.graphics.Point(x, x);

        final Path path = StarWidget.createStar(22, c, x, 0.8 * x);

        canvas.drawPath(path, starPaint);

        canvas.drawBitmap(iconBmp, x - iconBmp.getWidth() / 2, x - iconBmp.getHeight() / 2, null);
        iconBmp.recycle();

        // Draw text

        final TextPaint tp = new TextPaint();
        tp.setAntiAlias(true);
        tp.setColor(Color.WHITE);
        tp.setTextSize(maxWidthPx);
        // BALLOON_TYPEFACE is a static that must be assigned before a publicity marker is drawn.
        tp.setTypeface(TypeFaceManager.getTypeFace(BALLOON_TYPEFACE));

        // Name
        StaticLayout nameSl = createTitleLayout(name, canvas, tp);

        int maxLines = 2;
        final String ellipsis = "…";

        // Drops the last word and appends an ellipsis until the layout fits two lines. For example
        // "A B C D" becomes "A B C…" and then "A B…". The search runs on the text without the
        // ellipsis, so only one is ever added. A text with no space leaves the loop still longer
        // than two lines.
        while (nameSl.getLineCount() > maxLines) {
            // remove last word until ellipsis fits
            final int lastWord = name.lastIndexOf(' ');
            if (lastWord == -1) {
                break;
            }
            name = name.substring(0, lastWord);
            nameSl = createTitleLayout(name + ellipsis, canvas, tp);
        }

        canvas.save();

        // Name text starts at 6.5·margin across and 3.5·margin down; a one-line name moves down by
        // half its layout height so it sits in the middle of the space for two lines.
        canvas.translate(6.5f * margin, 3.5f * margin + ((nameSl.getLineCount() == 1) ? nameSl.getHeight() / 2 : 0));

        nameSl.draw(canvas);
        canvas.restore();

        // Desc
        StaticLayout descSl = createDescriptionLayout(description, canvas, tp);

        while (descSl.getLineCount() > maxLines) {
            // remove last word until ellipsis fits
            final int lastWord = description.lastIndexOf(' ');
            if (lastWord == -1) {
                break;
            }
            description = description.substring(0, lastWord);
            descSl = createDescriptionLayout(description + ellipsis, canvas, tp);
        }

        canvas.save();

        // The description starts at 6.5·margin below a one-line name and at 7·margin below a
        // two-line name.
        canvas.translate(6.5f * margin, margin * ((nameSl.getLineCount() == 1) ? 6.5f : 7f));

        descSl.draw(canvas);
        canvas.restore();

        return bm;
    }

    //==============================================================================================
    // Location
    //==============================================================================================

    @Override
    protected Bitmap getLocationBitmap() {
        int color = route != null ? route.getColor() : Color.RED;
        // The location marker uses the route colour, or red when no route is set.
        return IconMaker.drawLocationBitmap(22, color);
    }

    //==============================================================================================
    // POIs
    //==============================================================================================

    @Override
    protected MapHelper.AnchoredBitmap getPoiImage(final Point point) {
        final Bitmap iconBitmap = MySightPOI.mapIconForPOI(getContext(), point);
        return new MapHelper.AnchoredBitmap(iconBitmap, MapHelper.AnchorPlacement.CENTER);
    }

    //==============================================================================================
    // Route points
    //==============================================================================================

    @Override
    protected MapHelper.AnchoredBitmap getRoutePointImage(final RoutePoint rp) {

        // CENTER_BOTTOM anchoring puts the pin's bottom end on the stop's coordinate.
        final Bitmap image = drawNumberedMySightMarker(rp.getStopNumber(true), (route != null) ? route.getColor() : Color.RED);
        return new MapHelper.AnchoredBitmap(image, MapHelper.AnchorPlacement.CENTER_BOTTOM);
    }

    /**
     * Worked sizes at density 2: the bitmap is 60×90px, the stem stroke is 8px wide and 45px long,
     * the head radius is (int)(90·0.32) = 28, the inner disc radius is 22.4, the gap is 2px and
     * the text size is 24px.
     */
    private Bitmap drawNumberedMySightMarker(final int number, final int routeColor) {
        final float dp = ImageUtils.getDisplayMetrics().density;

        final int pin_size = (int) (30 * dp);
        final int width = pin_size;
        final int height = (int) (pin_size * 1.5);
        final int pin_line_width = (int) (2 * dp);
        final int pin_line_length = (int) (height * 0.5);
        final int pin_head_radius = (int) (height * 0.32);
        final float pin_unicolour_head_radius = (float) (pin_head_radius * 0.8);
        final int pin_unicolour_color = defaultColor;
        final float gap = 1 * dp;
        // Numbers of three or more digits use 7dp text instead of 12dp so they fit inside the
        // head.
        final float text_size = (number > 99 ? 7 : 12) * dp;

        // Draw the marker
        // ===============

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pin_line_width * 2);
        paint.setColor(routeColor);

        // (60 − 8) / 2 + 4 = 30 at density 2, so the route-coloured stem is centred and runs from
        // the bottom edge up 45px.
        float x = (width - pin_line_width * 2) / 2 + pin_line_width;
        canvas.drawLine(x, height, x, height - pin_line_length, paint);

        final Paint head = new Paint();
        head.setAntiAlias(true);
        head.setColor(routeColor);
        // The head circle is centred at (width/2, radius), so its top touches the top edge of the
        // bitmap.
        canvas.drawCircle(width / 2, pin_head_radius, pin_head_radius, head);

        head.setStrokeWidth(pin_line_width);
        head.setColor(pin_unicolour_color);
        x = (width - pin_line_width) / 2 + pin_line_width / 2;
        // A thinner grey stem, 4px at density 2, is drawn over the coloured one from 88px up to
        // 43px, so the coloured stem shows as an outline on both sides.
        canvas.drawLine(x, height - pin_line_width / 2, x, height - pin_line_length - gap, head);

        final Paint unicolourHead = new Paint();
        unicolourHead.setAntiAlias(true);
        unicolourHead.setColor(pin_unicolour_color);
        // The grey disc, 80% of the head radius, leaves a ring of route colour: 28 − 22.4 = 5.6px
        // at density 2.
        canvas.drawCircle(width / 2, pin_head_radius, pin_unicolour_head_radius, unicolourHead);

        final Paint centerPaint = new Paint();

        centerPaint.setColor(Color.WHITE);
        centerPaint.setAntiAlias(true);
        centerPaint.setTextSize(text_size);
        centerPaint.setTextAlign(Align.CENTER);
        centerPaint.setTypeface(Typeface.DEFAULT_BOLD);

        final Rect bounds = new Rect();
        final String numberString = "" + number;
        centerPaint.getTextBounds(numberString, 0, numberString.length(), bounds);

        // Places the number inside the pin head (47.5% of the width, 125% of the head radius)
        canvas.drawText(numberString, (float) (width * 0.475), (float) (pin_head_radius * 1.25), centerPaint);

        // calculate inverted y bounds to be below the whole image
        final BitmapDrawable drawable = new BitmapDrawable(parentView.getResources(), bitmap);
        final int inverterShiftY = drawable.getIntrinsicHeight() * 6 / 7;

        drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -inverterShiftY, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() - inverterShiftY);

        return bitmap;
    }

    //==============================================================================================
    // Publicity
    //==============================================================================================

    public void placePublicityOnMap(final Point publicity, final int timeout) {
        // Does nothing when no map is attached.
        if (gMap == null) return;

        final LatLng ad = new LatLng(publicity.getLat(), publicity.getLng());
        // The position is added to the shared bounds builder, and the derived latLngBounds and
        // cameraUpdateWithAllPoints are nulled so they no longer hold bounds built without this
        // point.
        latLngBoundsBuilder.include(ad);
        latLngBounds = null;
        cameraUpdateWithAllPoints = null;

        final Bitmap bitmap = createPublicityMarker(publicity);

        // The anchor fractions place the coordinate 80% across and 92.3% down the balloon bitmap.
        final Marker marker = gMap.addMarker(new MarkerOptions().position(ad).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.8f, 0.923f));
        // Registering the marker in markers ties it to this point; the timed removal takes it out
        // of this map as well.
        markers.put(marker, publicity);

        // A negative timeout keeps the marker until it is removed some other way. Otherwise it is
        // removed after timeout ms on the Looper of the calling thread, which new Handler()
        // requires to exist.
        if (timeout >= 0) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    markers.remove(marker);
                    marker.remove();
                }
            }, timeout);
        }
    }

    /**
     * Holds the polylines and stop markers of one route so they can be shown or hidden as a group;
     * the flag starts true because the markers are created visible.
     */
    public static class RouteMarkers {
        final List<Polyline> lines;
        final ArrayList<Marker> stops;
        boolean isVisible;

        public RouteMarkers(final List<Polyline> polylines, final ArrayList<Marker> markers) {
            lines = polylines;
            stops = markers;
            isVisible = true;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void show() {
            setVisibility(true);
        }

        public void hide() {
            setVisibility(false);
        }

        /**
         * Applies the flag to every line and every stop before it records it, so isVisible()
         * matches what the map shows.
         */
        private void setVisibility(final boolean show) {
            for (final Polyline l : lines) {
                l.setVisible(show);
            }
            for (final Marker s : stops) {
                s.setVisible(show);
            }
            isVisible = show;
        }
    }

    public HashMap<Route, RouteMarkers> drawAllRoutes() {
        // A fresh builder drops any bounds gathered earlier, including publicity positions, so the
        // camera fits only the routes drawn here.
        latLngBoundsBuilder = new LatLngBounds.Builder();

        // Replaces the inherited map options so that each route is drawn with its map and route
        // line.
        mapOptions = EnumSet.of(Route.MapOptions.DISPLAY_MAP, Route.MapOptions.DISPLAY_ROUTE);

        final HashMap<Route, RouteMarkers> routes = new HashMap<Route, RouteMarkers>();

        for (final Route route : RouteCore.getValidRoutesForLanguage()) {
            // The marker image methods read this field, so each route's stops take its colour;
            // after the loop the field still refers to the last route.
            this.route = route;

            final List<Polyline> lines = placeRouteLineOnMap(route);
            final ArrayList<Marker> stops = placeRoutePointsOnMap(route.getRoutePoints());
            routes.put(route, new RouteMarkers(lines, stops));
        }

        setupMarkerInfos(gMap);

        // The camera move waits for a global layout because newLatLngBounds with padding needs the
        // map view to have a size. build() throws IllegalStateException when no route added a
        // point, and this is logged instead of thrown. Padding is 50dp.
        CodeUtils.runOnGlobalLayout(parentView, new Runnable() {
            @Override
            public void run() {
                try {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), ImageUtils.dp2px(50)));
                } catch (final Exception e) {
                    Log.w(TAG, "" + e.getMessage(), e);
                }
            }
        });

        return routes;
    }
}
