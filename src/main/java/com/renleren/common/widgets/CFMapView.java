/*
 * Ties a Google MapView to its hosting CFActivity's lifecycle. The constructor walks the context's
 * wrapper chain to find that activity, then registers a listener that forwards each lifecycle
 * callback, state save and low-memory call to the matching MapView method. When no CFActivity is
 * found, nothing is registered and no forwarding happens.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;
import com.renleren.common.CFActivity;
import com.renleren.common.utils.ActivityStateListener;

/**
 * A MapView that follows its CFActivity's lifecycle by itself, through the activity's
 * ActivityStateListener. The activity's onCreate has run before the view exists, so the host
 * dispatches onCreate again once its layout is set.
 */
public class CFMapView extends MapView {

    public CFMapView(Context context) {
        this(context, null);
    }

    public CFMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Views inflated in themed or wrapped contexts get a ContextWrapper, so base contexts are
        // unwrapped until the activity or a non-wrapper is reached.
        while (!(context instanceof CFActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof CFActivity) {
            ((CFActivity) context).getActivityStateListener().addListener(new ActivityStateListener.SimpleInterface() {
                @Override
                public void onCreate(Bundle savedInstanceState) {
                    CFMapView.this.onCreate(savedInstanceState);
                }

                @Override
                public void onStart() {
                    CFMapView.this.onStart();
                }

                @Override
                public void onResume() {
                    CFMapView.this.onResume();
                }

                @Override
                public void onPause() {
                    CFMapView.this.onPause();
                }

                @Override
                public void onStop(boolean finishing) {
                    // The finishing flag is ignored; the map is stopped either way.
                    CFMapView.this.onStop();
                }

                @Override
                public void onDestroy() {
                    CFMapView.this.onDestroy();
                }

                @Override
                public void onSaveInstanceState(Bundle outState) {
                    CFMapView.this.onSaveInstanceState(outState);
                }

                @Override
                public void onLowMemory() {
                    CFMapView.this.onLowMemory();
                }
            });
        }
    }
}
