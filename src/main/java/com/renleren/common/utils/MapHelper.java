package com.renleren.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Camera handling for a map of points and the user: fits all points placed (their bounds), shows
 * the user's position on a marker and, on request, follows the user or the user and one point.
 */
public class MapHelper {

    /** Where a marker's bitmap is anchored on its position. */
    public enum AnchorPlacement {
        CENTER(0.5f, 0.5f), CENTER_BOTTOM(0.5f, 1f);

        private final float u, v;

        AnchorPlacement(float u, float v) {
            this.u = u;
            this.v = v;
        }

        public float u() {
            return u;
        }

        public float v() {
            return v;
        }
    }

    /** A marker bitmap with its anchor. */
    public static class AnchoredBitmap {
        private final Bitmap bitmap;
        private final AnchorPlacement placement;

        public AnchoredBitmap(Bitmap bitmap, AnchorPlacement placement) {
            this.bitmap = bitmap;
            this.placement = placement;
        }

        public MarkerOptions set(MarkerOptions options) {
            return options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(placement.u(), placement.v());
        }
    }

    protected View parentView;
    protected GoogleMap gMap;
    /** Takes in every point placed; the two below are built from it and reset when it grows. */
    protected LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
    protected LatLngBounds latLngBounds;
    protected CameraUpdate cameraUpdateWithAllPoints;
    protected Marker myLocationMarker;
    protected int userZoom = 17;
    /** Set while the first fix is awaited to fit the user in with all points; cleared when the user is not tracked. */
    public boolean waitingToFocusOnAll = true;

    private boolean followingUser;
    private LatLng followedPoint;
    private View followUserButton;
    private Location lastLocation;

    public MapHelper(View parentView, GoogleMap map) {
        this.parentView = parentView;
        this.gMap = map;
    }

    public static LatLng LL(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public Context getContext() {
        return parentView.getContext();
    }

    protected void clearMarkers() {
        if (gMap != null) gMap.clear();
        latLngBoundsBuilder = new LatLngBounds.Builder();
        latLngBounds = null;
        cameraUpdateWithAllPoints = null;
        myLocationMarker = null;
    }

    /** Once the points are placed: shows them all, with the user too when a fix is known. */
    protected void initialState() {
        if (waitingToFocusOnAll && lastLocation != null) {
            waitingToFocusOnAll = false;
            fitCamera(lastLocation);
        } else {
            fitCamera(null);
        }
    }

    protected void updateMyLocation(Location location) {
        lastLocation = location;
        LatLng user = LL(location);
        if (myLocationMarker != null) myLocationMarker.setPosition(user);
        if (gMap == null) return;
        if (waitingToFocusOnAll) {
            waitingToFocusOnAll = false;
            fitCamera(location);
        } else if (followedPoint != null) {
            moveCameraAfterLayout(CameraUpdateFactory.newLatLngBounds(
                    new LatLngBounds.Builder().include(user).include(followedPoint).build(), ImageUtils.dp2px(50)));
        } else if (followingUser) {
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(user, userZoom));
        }
    }

    /** Stops following and moves the camera to the place. */
    public void zoomOnLocation(LatLng latLng) {
        setFollowingUser(false);
        if (gMap != null) gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, userZoom));
    }

    /** Keeps the user and the point in view from now on. */
    public void setFollowingUserAndPoint(LatLng point) {
        setFollowingUser(false);
        followedPoint = point;
        if (lastLocation != null) updateMyLocation(lastLocation);
        else if (gMap != null) gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, userZoom));
    }

    /** A button that turns following the user on and off; it shows as selected while on. */
    public void setFollowUserButton(View button) {
        followUserButton = button;
        if (button == null) return;
        button.setSelected(followingUser);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFollowingUser(!followingUser);
                if (followingUser && lastLocation != null) updateMyLocation(lastLocation);
            }
        });
    }

    private void setFollowingUser(boolean following) {
        followingUser = following;
        followedPoint = null;
        if (followUserButton != null) followUserButton.setSelected(following);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /** Fits the camera to all points placed, and to the user's fix when one is given. */
    private void fitCamera(Location user) {
        if (gMap == null) return;
        try {
            if (latLngBounds == null) latLngBounds = latLngBoundsBuilder.build();
        } catch (IllegalStateException noPoints) {
            if (user != null) gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LL(user), userZoom));
            return;
        }
        if (user != null) {
            moveCameraAfterLayout(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
                    .include(latLngBounds.southwest).include(latLngBounds.northeast).include(LL(user)).build(), ImageUtils.dp2px(50)));
        } else {
            if (cameraUpdateWithAllPoints == null) cameraUpdateWithAllPoints = CameraUpdateFactory.newLatLngBounds(latLngBounds, ImageUtils.dp2px(50));
            moveCameraAfterLayout(cameraUpdateWithAllPoints);
        }
    }

    /** Bounds need the map's size: before layout, the move waits for it. */
    private void moveCameraAfterLayout(final CameraUpdate update) {
        if (parentView.getWidth() > 0) {
            gMap.moveCamera(update);
        } else {
            CodeUtils.runOnGlobalLayout(parentView, new Runnable() {
                @Override
                public void run() {
                    gMap.moveCamera(update);
                }
            });
        }
    }
}
