// Stand-in for the Google Maps API's GoogleMap: keeps the markers, lines, circles, camera, map type, location layer and listeners of a map that its MapView draws.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the map's markers, lines, circles, camera, map type and listeners, and draws them itself
 * on its MapView's canvas with flat colours and dots instead of map tiles and marker icons. Every
 * change runs the shared changed callback, which invalidates the view so that the next onDraw
 * repaints. The camera lives on the Web Mercator world of CameraUpdate, and toScreen and
 * fromScreen convert points to and from view pixels around its target. Taps from the view go first
 * to the open info window, then to a marker, then to the map.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final Marker[] shown = new Marker[1];
    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };
    private int nextMarkerId;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private LocationSource locationSource, activeSource;
    Location myLocation;
    private OnMarkerClickListener onMarkerClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnMapClickListener onMapClick;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoFor;
    private View infoView;
    private RectF infoRect;

    private final LocationSource.OnLocationChangedListener fixes = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            changed.run();
        }
    };

    /**
     * The map's own location provider, used for the my-location layer when no LocationSource is set.
     */
    private final LocationSource builtInSource = new LocationSource() {
        private LocationListener listener;

        @Override
        public void activate(final OnLocationChangedListener l) {
            LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    l.onLocationChanged(location);
                }
            };
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
                Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) l.onLocationChanged(last);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("GoogleMap", "no location updates: " + e);
            }
        }

        @Override
        public void deactivate() {
            ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + nextMarkerId++, options, markers, shown, changed);
        markers.add(m);
        changed.run();
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, changed);
        polylines.add(p);
        changed.run();
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options);
        circles.add(c);
        changed.run();
        return c;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        shown[0] = null;
        changed.run();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), tile());
        changed.run();
    }

    public void animateCamera(CameraUpdate update) {
        // This moves the camera at once, with no animation, whereas the Google Maps API animates
        // the camera over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    void restoreCamera(CameraPosition position) {
        camera = position;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        changed.run();
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
        updateLocationLayer();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * No location permission is checked here, unlike the Google Maps API, which throws
     * SecurityException when no location permission is granted; in this stub the built-in source
     * only logs the refused updates.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        updateLocationLayer();
        changed.run();
    }

    /**
     * The active source is the set one, else the built-in one, while the layer is on; none once the view is destroyed.
     */
    private void updateLocationLayer() {
        LocationSource wanted = !myLocationEnabled || view.destroyed ? null : locationSource != null ? locationSource : builtInSource;
        if (wanted == activeSource) return;
        if (activeSource != null) activeSource.deactivate();
        activeSource = wanted;
        if (wanted != null) wanted.activate(fixes);
    }

    void release() {
        updateLocationLayer();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    private float dp(float v) {
        return v * view.getResources().getDisplayMetrics().density;
    }

    private float tile() {
        return dp(256);
    }

    private double world() {
        return tile() * Math.pow(2, camera.zoom);
    }

    private PointF toScreen(LatLng p) {
        double w = world();
        return new PointF((float) ((CameraUpdate.x(p.longitude) - CameraUpdate.x(camera.target.longitude)) * w + view.getWidth() / 2f),
                (float) ((CameraUpdate.y(p.latitude) - CameraUpdate.y(camera.target.latitude)) * w + view.getHeight() / 2f));
    }

    private LatLng fromScreen(float x, float y) {
        double w = world();
        return new LatLng(CameraUpdate.lat(CameraUpdate.y(camera.target.latitude) + (y - view.getHeight() / 2f) / w),
                (CameraUpdate.x(camera.target.longitude) + (x - view.getWidth() / 2f) / w) * 360 - 180);
    }

    private List<Marker> visibleMarkersByZ() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : markers) if (m.isVisible() && m.getPosition() != null) list.add(m);
        Collections.sort(list, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return list;
    }

    /**
     * Plain background by map type; circles and visible lines; each visible marker as a dot with
     * its title; the my-location fix as a blue dot; the open info window.
     */
    void draw(Canvas canvas) {
        boolean light = mapType == MAP_TYPE_NORMAL;
        // A flat colour stands in for each type's map tiles, and any type other than normal or
        // hybrid gets the satellite colour.
        canvas.drawColor(light ? 0xFFECE8DF : mapType == MAP_TYPE_HYBRID ? 0xFF4B5A43 : 0xFF34452E);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        for (Circle c : circles) {
            double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(c.getCenter().latitude)) / world();
            PointF o = toScreen(c.getCenter());
            p.setColor(c.getStrokeColor());
            p.setStrokeWidth(c.getStrokeWidth());
            canvas.drawCircle(o.x, o.y, (float) (c.getRadius() / metresPerPixel), p);
        }
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : polylines) {
            if (!line.isVisible() || line.getPoints().isEmpty()) continue;
            Path path = new Path();
            for (LatLng ll : line.getPoints()) {
                PointF s = toScreen(ll);
                if (path.isEmpty()) path.moveTo(s.x, s.y);
                else path.lineTo(s.x, s.y);
            }
            p.setColor(line.getColor());
            p.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, p);
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(dp(12));
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(light ? Color.BLACK : Color.WHITE);
        for (Marker m : visibleMarkersByZ()) {
            PointF s = toScreen(m.getPosition());
            dot(canvas, s, 0xFFC62828);
            if (m.getTitle() != null) canvas.drawText(m.getTitle(), s.x, s.y + dp(20), text);
        }
        if (myLocationEnabled && myLocation != null) {
            dot(canvas, toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())), 0xFF1E88E5);
        }
        drawInfoWindow(canvas);
    }

    private void dot(Canvas canvas, PointF s, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        canvas.drawCircle(s.x, s.y, dp(7), p);
        p.setColor(color);
        canvas.drawCircle(s.x, s.y, dp(5), p);
    }

    private void drawInfoWindow(Canvas canvas) {
        Marker m = shown[0];
        if (m == null || !m.isVisible()) {
            infoFor = null;
            infoRect = null;
            return;
        }
        if (m != infoFor) {
            infoFor = m;
            infoView = makeInfoWindow(m);
        }
        if (infoView == null) return;
        infoView.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.AT_MOST));
        infoView.layout(0, 0, infoView.getMeasuredWidth(), infoView.getMeasuredHeight());
        PointF s = toScreen(m.getPosition());
        float left = s.x - infoView.getMeasuredWidth() / 2f, top = s.y - dp(10) - infoView.getMeasuredHeight();
        infoRect = new RectF(left, top, left + infoView.getMeasuredWidth(), s.y - dp(10));
        canvas.save();
        canvas.translate(left, top);
        infoView.draw(canvas);
        canvas.restore();
    }

    /**
     * The adapter's whole window, else its contents (or the title) in a plain white frame; none
     * for a marker with neither.
     */
    private View makeInfoWindow(Marker m) {
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(m) : null;
        if (window != null) return window;
        View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(m) : null;
        if (contents == null) {
            if (m.getTitle() == null) return null;
            TextView title = new TextView(view.getContext());
            title.setText(m.getTitle());
            title.setTextColor(Color.BLACK);
            contents = title;
        }
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = (int) dp(8);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    /**
     * A tap: on the open info window, on the nearest marker within 20dp (its listener, else open
     * its window and centre on it), or on the map (closes the window).
     */
    void tap(float x, float y) {
        if (infoRect != null && infoRect.contains(x, y)) {
            if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(infoFor);
            return;
        }
        Marker hit = null;
        // A hit is the marker whose centre is nearest, within 20dp; the Google Maps API instead
        // tests the marker icon's bounds.
        double best = dp(20);
        for (Marker m : visibleMarkersByZ()) {
            PointF s = toScreen(m.getPosition());
            double d = Math.hypot(s.x - x, s.y - y);
            if (d <= best) {
                best = d;
                hit = m;
            }
        }
        if (hit != null) {
            if (onMarkerClick == null || !onMarkerClick.onMarkerClick(hit)) {
                hit.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
            return;
        }
        if (shown[0] != null) shown[0].hideInfoWindow();
        if (onMapClick != null) onMapClick.onMapClick(fromScreen(x, y));
    }
}
