// Stand-in for the augmented-reality framework's AugmentedReality fragment: without camera or sensors, its view lists ARData's markers within reach (max zoom × zoom ratio, in km), nearest first, each drawn with its name and distance; a tap calls markerTouched.
package com.jwetherell.augmented_reality.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jwetherell.augmented_reality.data.ARData;
import com.jwetherell.augmented_reality.ui.Marker;

import java.text.DecimalFormat;

public class AugmentedReality extends Fragment {
    private static final DecimalFormat FORMAT = new DecimalFormat("#.##");

    public static boolean landscape = false;
    /** Kept for callers: the list never lets markers overlap. */
    public static boolean useCollisionDetection = false;

    private float maxZoom = 100;
    private float zoomRatio = 1;
    private boolean usingBuiltInLocation = true;
    private boolean listening;
    private LinearLayout list;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (Looper.myLooper() == Looper.getMainLooper()) showMarkers();
            else if (list != null) list.post(this);
        }
    };

    private final LocationListener builtInLocation = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AugmentedReality.this.onLocationChanged(location);
        }
    };

    /**
     * The reach, in km, at a zoom ratio of 1.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        showMarkers();
    }

    /**
     * The share of the max zoom that is in reach, 0 to 1.
     */
    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
        showMarkers();
    }

    /**
     * Whether the fragment takes GPS fixes itself while started; when false, fixes come only
     * through onLocationChanged.
     */
    public void setUsingBuiltInLocation(boolean using) {
        usingBuiltInLocation = using;
    }

    public void onLocationChanged(Location location) {
        ARData.setCurrentLocation(location);
    }

    protected void markerTouched(Marker marker) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.setBackgroundColor(Color.rgb(32, 32, 32));
        scroll.addView(list);
        showMarkers();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        ARData.addListener(refresh);
        if (usingBuiltInLocation) {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, builtInLocation, Looper.getMainLooper());
                listening = true;
                Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) onLocationChanged(last);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("AugmentedReality", "no location updates: " + e);
            }
        }
        showMarkers();
    }

    @Override
    public void onStop() {
        super.onStop();
        ARData.removeListener(refresh);
        if (listening) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(builtInLocation);
            listening = false;
        }
    }

    private void showMarkers() {
        if (list == null) return;
        Context context = list.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        float reach = maxZoom * zoomRatio;
        list.removeAllViews();
        TextView header = new TextView(context);
        header.setTextColor(Color.WHITE);
        header.setText(FORMAT.format(reach) + " km");
        list.addView(header);
        for (final Marker marker : ARData.getMarkers()) {
            if (marker.getDistance() > reach * 1000) continue;
            View row = new MarkerView(context, marker);
            row.setContentDescription(marker.getName().trim() + " " + Math.round(marker.getDistance()) + " m");
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markerTouched(marker);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * density)));
        }
    }

    /**
     * One row: the marker draws itself with its screen position near the row's top centre.
     */
    private static class MarkerView extends View {
        private final Marker marker;

        MarkerView(Context context, Marker marker) {
            super(context);
            this.marker = marker;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Sets the screen position by hand, where the framework works it out from the device's
            // orientation and the camera's view.
            marker.getScreenPosition().set(getWidth() / 2f, 28 * getResources().getDisplayMetrics().density, 0);
            marker.draw(canvas);
        }
    }
}
