/*
 * Lazily created singleton that runs a callback when a set time passes without the route
 * positioning entering a stop. setup stores the callback, registers this object as a
 * RoutePositioning listener and starts the timer. onEnteringStop restarts the timer. On expiry the
 * manager unregisters itself and clears the handler, then runs the callback. The interval is
 * static and starts at -1, so no timer is posted until changeInterval sets a positive value.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;
import android.os.Handler;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

public class AutoStopManager implements RoutePositioningListener {
    
    private static final String TAG = CodeUtils.getTag(AutoStopManager.class);
    
    /**
     * Built when the singleton is built; a no-argument Handler uses the Looper of the thread that
     * constructs it.
     */
    Handler autoStopHandler = new Handler();
    /**
     * Values of zero or less mean no timeout is posted.
     */
    static int intervalMillis = -1;
    private Runnable onTimeout;

    private Runnable onTimeoutInternal = new Runnable() {
        @Override
        public void run() {
            // Cancels first, so the listener is removed and the handler cleared before the user
            // callback runs.
            cancel();
            if (onTimeout != null) onTimeout.run();
        }
    };
    
    static AutoStopManager instance = null;

    private AutoStopManager() {
    }
    
    public static AutoStopManager get() {
        if (instance == null) instance = new AutoStopManager();
        return instance;
    }

    public void setup(Runnable onTimeout) {
        this.onTimeout = onTimeout;
        RoutePositioning.getOrFail().addListener(this);
        
        resetTimer();
    }

    public void changeInterval(int intervalMinutes) {
        // For example, 5 minutes gives 300000 ms. A value of 0 clears any pending timeout and
        // posts none.
        intervalMillis = intervalMinutes * 60 * 1000;
        resetTimer();
    }
    
    public void cancel() {
        Log.i(TAG, "cancel");
        RoutePositioning.removeListener(this);
        // A null token removes every pending callback and message on this handler.
        autoStopHandler.removeCallbacksAndMessages(null);
    }

    private void resetTimer() {
        // Clears first so at most one timeout is pending; each call restarts the countdown from
        // zero.
        autoStopHandler.removeCallbacksAndMessages(null);
        if (intervalMillis > 0) autoStopHandler.postDelayed(onTimeoutInternal, intervalMillis);
    }

    @Override
    public void onEnteringStop(RoutePoint rp) {
        // Each stop reached pushes the deadline a full interval further.
        resetTimer();
    }

    @Override
    public void onEnteringPoint(Point routePoint) {

    }

    @Override
    public void onExitingPoint(RoutePoint routePoint) {

    }

    @Override
    public void onExitingStop(RoutePoint rp) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onSection(RoutePoint currentStop, RoutePoint nextStop, double ratio) {

    }
}
