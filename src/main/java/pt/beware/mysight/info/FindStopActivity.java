/*
 * Shows the nearest stops in an augmented reality fragment and listens for location only between
 * onStart and onStop. Each fix unregisters the listener, sends the two closest stops to the
 * fragment, sets its zoom limit, and posts a re-registration 60 seconds later. Lookups are
 * therefore spaced at least a minute apart while the screen stays started. onStop removes both the
 * listener and any pending re-registration.
 */
package pt.beware.mysight.info;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.LocationSource;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.ArFragment;
import pt.beware.mysight.utils.Helper;

@SuppressWarnings("NullableProblems")
public class FindStopActivity extends MySightActivity implements ArFragment.ARDataSourceDelegate, LocationSource.OnLocationChangedListener {

    private static final String TAG = CodeUtils.getTag(FindStopActivity.class);
    private ArFragment arFragment;
    private Handler handler = new Handler();

    private boolean firstResults = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, before either call that can create the ArFragment.
        ArFragment.MAX_POINTS = 2;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_stop_screen);

        arFragment = (ArFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.setScreenName(this, this, "Bus Stops");
    }

    /**
     * Stops are pushed to the fragment in onLocationChanged rather than supplied here.
     */
    @Override
    public List<Point> getPoints() {
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        MySightLocationManager.getManager().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MySightLocationManager.getManager().removeListener(this);
        // Drops a pending re-registration so the listener is not added back while stopped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.SPECIFIC_POINTS;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregisters at once, so further fixes are ignored until the delayed re-registration
        // below.
        MySightLocationManager.getManager().removeListener(this);

        List<RouteCoreHelper.OriginalStop> stops = RouteCoreHelper.getClosestStops(location);

        // A null result skips the fragment update but still schedules the next lookup.
        if (stops != null) {
            Log.d(TAG, "Sending " + stops.size() + " new points to AR");

            // take only two
            int size = Math.min(stops.size(), 2);
            // For example, 5 stops keep the first 2, 1 keeps 1, and an empty list stays empty.
            stops = stops.subList(0, size);

            arFragment.setOriginalPoints(stops);
            // The zoom limit is the farthest kept stop's distance divided by 1000, plus 20%,
            // rounded up. For example, 1500 gives 1.8, which becomes 2. No stop found: kept.
            if (size > 0) arFragment.setMaxZoom((float)Math.ceil(stops.get(stops.size() - 1).distance / 1000f * 1.2));

            // The zoom ratio is reset to 1 only for the first result, so later updates leave the
            // current ratio as it is.
            if (firstResults) {
                arFragment.setZoomRatio(1f);
                firstResults = false;
            }

        }

        // throttle down findings
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MySightLocationManager.getManager().addListener(FindStopActivity.this);
            }
        }, 60000);
    }

}
