package com.renleren.common.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.LocationSource;
import com.renleren.common.CFApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bolts.Task;

/**
 * Location fixes from android.location.LocationManager (GPS and network), handed to a map as its
 * LocationSource and to any added listeners.
 */
public class CFLocationManager implements LocationSource, LocationListener {

    private static final String TAG = CodeUtils.getTag(CFLocationManager.class);
    private static final long MIN_TIME_MS = 1000;

    protected Handler handler = new Handler(Looper.getMainLooper());
    /** A fused-location client; fixes come from LocationManager here, so it stays null. */
    protected Object mGoogleApiClient;
    /** The listener given to activate (a map's location layer). */
    protected LocationSource.OnLocationChangedListener mapLocationChangedListener;

    private final List<LocationSource.OnLocationChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Task<Location>.TaskCompletionSource> pendingFixes = new ArrayList<>();
    private Location lastLocation;
    private boolean started;

    private LocationManager locationManager() {
        return (LocationManager) CFApp.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests updates from every provider there is but the passive one. */
    public void start() {
        if (started) return;
        LocationManager lm = locationManager();
        for (String provider : lm.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            try {
                lm.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                started = true;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No location updates from " + provider, e);
            }
        }
    }

    public void stop() {
        locationManager().removeUpdates(this);
        started = false;
    }

    public boolean hasStarted() {
        return started;
    }

    /** Nothing to reset here; subclasses drop their own state. */
    public void clear() {
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (mapLocationChangedListener != null) mapLocationChangedListener.onLocationChanged(location);
        for (LocationSource.OnLocationChangedListener l : listeners) l.onLocationChanged(location);
        List<Task<Location>.TaskCompletionSource> waiting;
        synchronized (pendingFixes) {
            waiting = new ArrayList<>(pendingFixes);
            pendingFixes.clear();
        }
        for (Task<Location>.TaskCompletionSource tcs : waiting) tcs.trySetResult(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mapLocationChangedListener = listener;
        start();
        Location last = getLastLocation();
        if (last != null) listener.onLocationChanged(last);
    }

    @Override
    public void deactivate() {
        deactivate(null);
    }

    /** Drops the map listener when it is this one; null drops whichever it is. */
    public void deactivate(LocationSource.OnLocationChangedListener listener) {
        if (listener == null || listener == mapLocationChangedListener) mapLocationChangedListener = null;
    }

    public void addListener(LocationSource.OnLocationChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(LocationSource.OnLocationChangedListener listener) {
        listeners.remove(listener);
    }

    /** The latest fix, else the newest one a provider still knows; null when there is none. */
    public Location getLastLocation() {
        if (lastLocation != null) return lastLocation;
        Location best = null;
        LocationManager lm = locationManager();
        for (String provider : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No last location from " + provider, e);
            }
        }
        return best;
    }

    /** The last location when there is one, else the next fix. */
    public Task<Location> getLastLocationTask() {
        Location last = getLastLocation();
        if (last != null) return Task.forResult(last);
        Task<Location>.TaskCompletionSource tcs = Task.create();
        synchronized (pendingFixes) {
            pendingFixes.add(tcs);
        }
        return tcs.getTask();
    }
}
