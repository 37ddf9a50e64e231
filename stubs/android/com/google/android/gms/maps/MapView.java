// Stand-in for the Google Maps API's MapView: a view that hands out its GoogleMap and draws it, with zoom and my-location buttons.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Holds one GoogleMap, draws it in onDraw and passes each finger lift to it as a tap, so dragging
 * and pinching do not move the camera as they do in the Google Maps API.
 */
public class MapView extends android.widget.FrameLayout {
    private static final String CAMERA_KEY = "com.google.android.gms.maps.camera";

    private final GoogleMap map;
    final Button myLocationButton;
    boolean destroyed;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new GoogleMap(this);
        // The built-in controls: zoom-in button (id 1) and, beside it, the my-location button (id 2).
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        Button zoomIn = new Button(context);
        zoomIn.setId(1);
        zoomIn.setText("+");
        zoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.moveCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom + 1));
            }
        });
        myLocationButton = new Button(context);
        myLocationButton.setId(2);
        myLocationButton.setText("◎");
        myLocationButton.setVisibility(GONE);
        myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.myLocation != null) map.animateCamera(CameraUpdateFactory.newLatLng(
                        new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude())));
            }
        });
        controls.addView(zoomIn);
        controls.addView(myLocationButton);
        addView(controls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * Hands the map to the callback on the main thread, as the real map does once it is ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] c = savedInstanceState != null ? savedInstanceState.getDoubleArray(CAMERA_KEY) : null;
        if (c != null) map.restoreCamera(CameraPosition.fromLatLngZoom(new LatLng(c[0], c[1]), (float) c[2]));
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(CAMERA_KEY, new double[]{c.target.latitude, c.target.longitude, c.zoom});
    }

    /**
     * The lifecycle calls from onStart to onLowMemory do nothing in this stub.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * Stops the my-location layer's updates.
     */
    public void onDestroy() {
        destroyed = true;
        map.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
