/*
 * Builds a vertical diagram of a route's stops and, when the host activity asks for tracking,
 * moves a location dot along it as positioning callbacks arrive. On first creation it makes one
 * stop view per stop through the subclass factory and records each stop's vertical pixel offset in
 * positions. Later calls reuse the same root and only detach it from its old parent. The fragment
 * registers as a positioning listener in onStart and unregisters in onDestroyView. Entering the
 * last stop shrinks and fades the dot and ends tracking.
 */
package pt.beware.RouteCore.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.R;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

public abstract class BaseRouteFragment extends Fragment implements RoutePositioningListener, BaseDiagramStop.OnRoutePointClickListener {

    private static final String TAG = CodeUtils.getTag(BaseRouteFragment.class);

    /**
     * Fixed id for the dot, so a later setup finds the dot already in the layout instead of adding
     * a second one.
     */
    public static final int LOCATION_VIEW_ID = 562;

    /**
     * Dot size in density-independent pixels, converted to pixels once below.
     */
    public static final int SIZE_DP = 30;
    /**
     * Height of the circle in the location dot.
     */
    public static final int SIZE_PX = ImageUtils.dp2px(SIZE_DP);
    protected static int layout_id = 0;
    protected Route route;
    protected ScrollView scrollView;
    protected LinearLayout scrollParent;

    /**
     * Dot top margin in pixels for each stop, indexed by the stop's position in allStops; filled
     * while building the diagram and read by every dot move.
     */
    private int[] positions;
    private List<Point> points;
    private Handler handler;
    private boolean doTracking;
    private View root;
    private RouteDisplayInterface activity;
    private ImageView locationView;
    private ArrayList<Route> regularRoutes;

    private FrameLayout.LayoutParams locationViewLayoutParams;

    private SparseArray<RoutePoint> allStops;
    /**
     * Stop views keyed by stop id, so callbacks carrying a RoutePoint can find the view to select
     * or exit.
     */
    private SparseArray<BaseDiagramStop> allDiagramStopInterfaces = new SparseArray<BaseDiagramStop>();
    /**
     * Read when the diagram is built, so no dot is added once the route's last stop has been
     * entered.
     */
    private boolean hasReachedRouteFinalle = false;
    /**
     * Height of one stop row, read while the fragment is being constructed; it is both the
     * distance between stop offsets and the pixel span of one section.
     */
    private final int stopViewHeight = getViewHeight();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // scrollView stays set after the first build, so the diagram is built only once per
        // fragment instance.
        if (scrollView == null) {
            BaseDiagramStop lastView = null;

            // Don't create a View if there's no container.
            if (container == null) return null;

            root = inflater.inflate(R.layout.route_fragment, container, false); // don't attach yet

            scrollView = (ScrollView) root.findViewById(R.id.scrollview);
            scrollParent = (LinearLayout) scrollView.getParent();
            final ViewGroup stops = (ViewGroup) scrollView.findViewById(R.id.points_layout);
            final FrameLayout location_layout = (FrameLayout) scrollView.findViewById(R.id.location_layout);


            // The host activity must implement RouteDisplayInterface, or this cast throws
            // ClassCastException.
            activity = (RouteDisplayInterface) getActivity();
            route = activity.getRoute();
            doTracking = activity.shouldTrackUser();

            allStops = route.getAllStops();
            positions = new int[allStops.size()];
            regularRoutes = RouteCoreHelper.getRegularRoutes();
            // Goal of this loop:
            // - For each stop:
            //   - Create a BaseDiagramStop
            //   - Add it to the stops layout
            //   - Add it to allDiagramStopInterfaces
            //   - Store the vertical position of the stop
            int currentVertical = (stopViewHeight - SIZE_PX) / 2;
            int leftMargin = getLeftMargin();

            BaseDiagramStop nextView;
            // Offsets start at (stopViewHeight - SIZE_PX) / 2 to centre the dot in a row; with 90
            // px rows and a 30 px dot, three stops get 30, 120 and 210.
            for (int i = 0; i < allStops.size(); i++) {
                RoutePoint stop = allStops.valueAt(i);

                // Each view receives the one made for the previous stop; the first receives null.
                nextView = makeDiagramStop(scrollView.getContext(), lastView);

                // Caches are cleared once per build, before the first stop is set up.
                if (i == 0) nextView.clearCaches();

                nextView.setOnClickListener(this);
                nextView.setupWithRoutePoint(route, stop);

                // With tracking on, stops already visited start selected, so the diagram shows
                // progress made before it was built.
                if (doTracking) nextView.setSelected(!stop.isNotVisited());

                stops.addView(nextView);

                allDiagramStopInterfaces.put(stop.getId(), nextView);

                positions[i] = currentVertical;
                currentVertical += stopViewHeight;

                lastView = nextView;
            }

            // If needed, show the user location dot
            if (doTracking && !hasReachedRouteFinalle) setupUserLocationViewIfNeeded(leftMargin, location_layout);

        } else if (root.getParent() != null) {
            // If root is already attached, detach it
            ((ViewGroup) root.getParent()).removeView(root);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only tracking fragments listen; if no positioning instance exists yet, nothing is
        // registered and no callbacks arrive.
        if (doTracking) {
            final RoutePositioning routePositioning = RoutePositioning.getInstance();
            if (routePositioning != null) routePositioning.addListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Undoes the onStart registration through the class-level remove method.
        if (doTracking) {
            RoutePositioning.removeListener(this);
        }
        super.onDestroyView();
    }

    private void setupUserLocationViewIfNeeded(final int leftMargin, final FrameLayout location_layout) {
        // Add location view if needed
        locationView = (ImageView) location_layout.findViewById(LOCATION_VIEW_ID);
        if (locationView == null) {
            locationView = new ImageView(location_layout.getContext());
            locationView.setId(LOCATION_VIEW_ID);
            locationView.setImageBitmap(getLocationBitmap());
            location_layout.addView(locationView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            locationViewLayoutParams = (FrameLayout.LayoutParams) locationView.getLayoutParams();
            // With no stops the dot stays at the layout top and the empty case is logged as an
            // exception.
            if (positions.length == 0) Log.wtf(TAG, new RuntimeException("positions.length == 0"));
            else locationViewLayoutParams.topMargin = positions[0];
            locationViewLayoutParams.leftMargin = leftMargin;
            locationView.setLayoutParams(locationViewLayoutParams);
        }
    }

    /**
     * Orders past the last recorded stop are ignored and the dot stays where it is.
     */
    void moveLocationViewToPointOrder(int order) {
        if (order < positions.length) moveLocationViewToPixel(positions[order]);
    }

    void moveLocationViewToPixel(int pixel) {
        // Starts from the dot's current top margin, so a move issued mid-animation continues from
        // where the dot is; each frame writes the new margin back to the layout params.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(locationViewLayoutParams.topMargin, pixel);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                locationViewLayoutParams.topMargin = (Integer) animation.getAnimatedValue();
                locationView.setLayoutParams(locationViewLayoutParams);
            }
        });
        valueAnimator.setDuration(200).start();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onEnteringStop(final RoutePoint stop) {
        if (stop == null) {
            Log.wtf(TAG, "stop is null :|");
            return;
        }
        Log.d(TAG, stop.getName());

        Toast.makeText(getActivity(), stop.getName(), Toast.LENGTH_SHORT).show();

        // The stop number is used directly as the index into positions.
        moveLocationViewToPointOrder(stop.getStopNumber());

        allDiagramStopInterfaces.get(stop.getId()).setSelected(true);

        // On the last stop the dot shrinks and fades to nothing over one second, then tracking
        // stops, so no later callback moves it.
        if (stop.isLast()) {
            hasReachedRouteFinalle = true;
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(locationView, "scaleX", 1f, .0f), ObjectAnimator.ofFloat(locationView, "scaleY", 1f, .0f), ObjectAnimator.ofFloat(locationView, "alpha", 1f, .0f));
            set.setDuration(1000).start();
            stopReceivingPositionUpdates();
        }
    }

    @Override
    public void onExitingStop(RoutePoint stop) {
        allDiagramStopInterfaces.get(stop.getId()).exit();
    }

    @Override
    public void onSection(RoutePoint stopA, RoutePoint stopB, double percentage) {
        // Places the dot a fraction of a row below stopA; with stopA at 30 px, 90 px rows and
        // percentage 0.5, the margin becomes 75.
        moveLocationViewToPixel((int) (positions[stopA.getStopNumber()] + percentage * stopViewHeight));
    }

    @Override
    public void onEnteringPoint(Point point) {

    }

    @Override
    public void onExitingPoint(RoutePoint point) {

    }

    private void stopReceivingPositionUpdates() {
        // Tracking is stopped and this listener removed only when a positioning instance exists.
        final RoutePositioning routePositioning = RoutePositioning.getInstance();
        if (routePositioning != null) {
            routePositioning.stopTracking();
            RoutePositioning.removeListener(this);
        }
    }

    public Route getRoute() {
        return this.route;
    }

    /**
     * Supplies each stop view; lastView is the view made for the previous stop, or null for the
     * first.
     */
    protected abstract BaseDiagramStop makeDiagramStop(Context ctx, BaseDiagramStop lastView);

    public abstract Bitmap getLocationBitmap();

    /**
     * Called during construction, so an implementation cannot rely on fields that the subclass
     * sets later.
     */
    protected abstract int getViewHeight();

    /**
     * Left margin in pixels for the location dot.
     */
    protected abstract int getLeftMargin();

    /**
     * Contract the host activity must implement; it is read once, when the diagram is built.
     */
    public interface RouteDisplayInterface {
        Route getRoute();

        boolean shouldTrackUser();
    }

}
