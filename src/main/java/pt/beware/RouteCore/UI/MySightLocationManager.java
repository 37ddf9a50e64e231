/*
 * Singleton location manager that forwards each location fix to the current route's
 * RoutePositioning. When useLine is set, it replays the route's own line as simulated fixes
 * instead. startNewRoute creates the positioning, posts the event, arms the auto-stop timeout,
 * stores the route and starts updates, in that order. clear drops the route and positioning. The
 * replay adds points along long segments and sends one fix every 1.5 s, and testActive tracks it
 * so hasStarted can report it.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;
import android.os.Handler;

import com.renleren.common.utils.CFLocationManager;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.LocationSource;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePositioning;

/**
 * When a route is passed to {@link #startNewRoute(pt.beware.RouteCore.Route)}, it creates a new {@link pt.beware.RouteCore.RoutePositioning} for it and posts
 * {@link pt.beware.RouteCore.UI.MySightLocationManager.NewRoutePositioningEvent} before starting
 * the locations updates.
 * <p/>
 * This is in case any of the location listeners want to add themselves to the
 * {@link pt.beware.RouteCore.RoutePositioning} to receive update events.
 */
public class MySightLocationManager extends CFLocationManager {

    private static final String TAG = CodeUtils.getTag(MySightLocationManager.class);
    //Useful for TESTING PURPOSES
    public static boolean useLine = false;
    /**
     * Shared by the replay runnable and onLocationChanged; while it is null, fixes are not
     * forwarded.
     */
    public static RoutePositioning routePositioning;
    private static MySightLocationManager manager;
    /**
     * Given to AutoStopManager in setupNewRoute; when run, it stops the singleton.
     */
    static Runnable onTimeout = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Time out! Stopping");
            getManager().stop();
        }
    };
    private Route route;
    /**
     * True while the simulated replay still has fixes to send.
     */
    private boolean testActive;

    public static MySightLocationManager getManager() {
        if (manager == null) manager = new MySightLocationManager();
        return manager;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void startNewRoute(final Route route) {
        // Positioning is set up before updates start, so listeners added in response to the event
        // see the first fix.
        setupNewRoute(route);
        getManager().route = route;
        getManager().start();
    }

    private void startTest() {
        // Set this to be the location source
        BaseRouteCoreGoogleMapBridge.customLocationSource = this;
        testLine();
    }

    private static void setupNewRoute(final Route route) {
        // A null route fails here with an assertion error before any state changes.
        Assert.assertNotNull(route);

        routePositioning = RoutePositioning.initWithRoute(route);
        // Posted after positioning exists, so subscribers such as the audio player's handler can
        // attach to it.
        EventBus.getDefault().post(new NewRoutePositioningEvent());
        AutoStopManager.get().setup(onTimeout);
        routePositioning.startCircle();
    }

    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        if (routePositioning != null) routePositioning.onLocationChanged(location);
    }

    @Override
    public void start() {
        // Replay runs only when useLine is set and a route is stored; otherwise real updates start
        // through the parent.
        if (useLine && route != null) startTest();
        else super.start();
    }

    @Override
    public void stop() {
        // In replay mode, stopping cancels the pending replay callbacks instead of the parent's
        // updates.
        if (useLine) {
            if (handler != null) handler.removeCallbacksAndMessages(null);
            testActive = false;
        } else
            super.stop();
    }

    @Override
    public void clear() {
        // Updates are not stopped here; later fixes are simply not forwarded while
        // routePositioning is null.
        route = null;
        routePositioning = null;
    }

    @Override
    public void deactivate() {
        super.deactivate(null);
    }

    @Override
    public void deactivate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        super.deactivate(onLocationChangedListener);
        // Without a route, detaching the map listener also stops updates; during a route they keep
        // running.
        if (route == null) this.stop();
    }

    @Override
    public boolean hasStarted() {
        // && binds tighter than ||, so this means: the replay is running with no Google API
        // client, or the parent reports started.
        return mGoogleApiClient == null && testActive || super.hasStarted();
    }

    private void testLine() {
        final List<RCLocation> rcLocations = route.getLine();

        // An empty line returns before any replay callback is scheduled.
        if (rcLocations.isEmpty()) {
            Log.t("NO LINE, NO TEST.");
            return;
        }

        final List<Location> fakelocations = new ArrayList<Location>();
        RCLocation location2;
        // Each point is added, and when the gap to the next is over 25 metres, four points at
        // fractions 0, 0.25, 0.5 and 0.75 follow; fraction 0 repeats the start's coordinates, and
        // the final point is added after the loop.
        for (int i = 0; i < rcLocations.size() - 1; i++) {
            final RCLocation location1 = rcLocations.get(i);
            fakelocations.add(location1);
            location2 = rcLocations.get(i + 1);
            final float distance = location1.distanceTo(location2);

            if (distance > 25) {
                Location intermediateLoc;
                for (double f = 0; f < .9; f += 0.25) {
                    intermediateLoc = calculateMidLocation(location1, location2, f);
                    fakelocations.add(intermediateLoc);
                }
            }
        }
        fakelocations.add(rcLocations.get(rcLocations.size() - 1));

        final Iterator<Location> iterator = fakelocations.iterator();

        handler = new Handler();
        // Sends one fix per run and reschedules itself 1500 ms later until the list runs out, then
        // clears testActive.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (iterator.hasNext()) {
                    Log.v(TAG, "loc");
                    final Location location = iterator.next();
                    if (mapLocationChangedListener != null) mapLocationChangedListener.onLocationChanged(location);
                    if (routePositioning != null) routePositioning.onLocationChanged(location);
                    handler.postDelayed(this, 1500);
                } else {
                    testActive = false;
                }
            }
        };

        // The first fix comes after one second; testActive is set as soon as it is scheduled.
        handler.postDelayed(runnable, 1000);
        testActive = true;
    }

    private static Location calculateMidLocation(final RCLocation location1, final RCLocation location2, final double percentage) {
        // Copies location1 so its other fields carry over; coordinates are interpolated linearly,
        // e.g. latitude 10 to 11 at 0.25 gives 10.25.
        final Location location = new Location(location1);
        location.setLatitude(location1.getLatitude() + (location2.getLatitude() - location1.getLatitude()) * percentage);
        location.setLongitude(location1.getLongitude() + (location2.getLongitude() - location1.getLongitude()) * percentage);
        return location;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    public static class NewRoutePositioningEvent {
    }

}
