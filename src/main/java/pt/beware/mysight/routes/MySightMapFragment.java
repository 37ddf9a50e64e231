/*
 * Hosts a Google MapView inside this fragment's layout, driven by the hosting activity, which is
 * cast both to the bridge's MapContentHandler and to RouteDisplayInterface and so must implement
 * both. When Google Play services are available, onCreateView creates the map view and requests
 * the map asynchronously; the ready callback builds the bridge, styles and wires the three
 * map-type radio buttons, and then starts location tracking or route-positioning events if the
 * activity asks for them. The lifecycle methods forward to the map view and the bridge and stop or
 * restart that tracking in matching pairs. Without services an installer dialog is shown, and map
 * view calls are skipped through the servicesAvailable flag.
 */
package pt.beware.mysight.routes;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.RouteCoreGoogleMapBridge;

public class MySightMapFragment extends MySightFragment implements RoutePositioningListener {

    private static final String TAG = CodeUtils.getTag(MySightMapFragment.class);
    private MapView mapView;

    private GoogleMap map;
    private RouteCoreGoogleMapBridge mapBridge;
    /**
     * Makes sure the checked-change listener and the initial selection are set up only once, while
     * the button backgrounds are rebuilt on every setupMapTypeButtons call (from onMapReady and
     * from setChromeColor).
     */
    private AtomicBoolean mapTypeButtonsInitialized = new AtomicBoolean();
    private ViewGroup viewGroup;

    /**
     * Zero means no color has been set, and setupMapTypeButtons then falls back to the activity's
     * chrome color or a gray resource; a color value of exactly 0 is therefore also treated as
     * unset.
     */
    private int chromeColor;
    /**
     * Decided once in onCreateView; when false, mapView is never created, so every method that
     * touches mapView checks this first.
     */
    private boolean servicesAvailable;
    /**
     * Stays false until onMapReady reads it from the activity, so onStart and onStop do no
     * tracking work before the map is ready.
     */
    private boolean shouldTrackUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_map_fragment, container, false);
        ViewGroup mapContainer = (ViewGroup) viewGroup.findViewById(R.id.placeMapHere);

         servicesAvailable = GooglePlay.isAvailable(getActivity());

        if (servicesAvailable) {
            createAndAttachMapView(mapContainer);

            // MapView needs the fragment lifecycle forwarded to it, starting with onCreate before
            // getMapAsync is called.
            mapView.onCreate(savedInstanceState);

            // Inside the anonymous callback, this is the callback itself, so the fragment is
            // captured here for registering as a positioning listener.
            final MySightMapFragment thisFragment = this;
            mapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap map) {
                    MySightMapFragment.this.map = map;
                    if (MySightMapFragment.this.map != null) {
                        MySightMapFragment.this.mapBridge = new RouteCoreGoogleMapBridge(mapView, map, (BaseRouteCoreGoogleMapBridge.MapContentHandler) getActivity());
                        MySightMapFragment.this.mapBridge.setFollowUserButton(viewGroup.findViewById(R.id.follow_user));
                    } else {
                        Log.e(TAG, "map is null");
                    }

                    // Runs even when the map is null; in that case the buttons' listener returns
                    // without doing anything.
                    setupMapTypeButtons(viewGroup);

                    shouldTrackUser = ((BaseRouteFragment.RouteDisplayInterface) getActivity()).shouldTrackUser();

                    // Without a route the shared location manager is started; with a route this
                    // fragment registers for route-positioning events, which is what delivers
                    // onEnteringPoint. onStop undoes whichever branch applies.
                    if (shouldTrackUser) {
                        if (((BaseRouteFragment.RouteDisplayInterface) getActivity()).getRoute() == null) {
                            MySightLocationManager.getManager().start();
                        } else {
                                RoutePositioning.getOrFail().addListener(thisFragment);
                        }
                    } else {
                        // Only cleared when tracking is off, and only if the bridge was built,
                        // which needs a non-null map.
                        if (MySightMapFragment.this.mapBridge != null)
                            MySightMapFragment.this.mapBridge.waitingToFocusOnAll = false;
                    }

                }
            });
        } else {
            // No map view is created on this path, but the inflated layout is still returned so
            // the fragment has a view.
            GooglePlay.displayGooglePlayInstallerDialog(getActivity());
        }

        return viewGroup;
    }


    private void createAndAttachMapView(ViewGroup mapContainer) {
        mapView = new MapView(getActivity(), new GoogleMapOptions());
        // Index 0 places the map ahead of any children the container already holds from the
        // layout.
        mapContainer.addView(mapView, 0);
        MapsInitializer.initialize(getActivity());
    }

    /**
     * Starts again what onStop stopped; on the first start the map is not ready yet, and
     * onMapReady starts it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The bridge exists only after onMapReady, so this is skipped on the first start.
        if (mapBridge != null) {
            mapBridge.onStart();
        }

        if (servicesAvailable && shouldTrackUser) {
            // Must choose the same branch as onStop so that start/stop and
            // addListener/removeListener stay paired; the route is asked of the activity each
            // time.
            if (((BaseRouteFragment.RouteDisplayInterface) getActivity()).getRoute() == null) {
                MySightLocationManager.getManager().start();
            } else {
                RoutePositioning.getOrFail().addListener(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mapBridge != null) {
            mapBridge.onStop();
        }

        // Mirrors onStart: stops the location manager or removes the positioning listener,
        // depending on whether the activity has a route.
        if (servicesAvailable && shouldTrackUser) {
            if (((BaseRouteFragment.RouteDisplayInterface) getActivity()).getRoute() == null) {
                MySightLocationManager.getManager().stop();
            } else {
                RoutePositioning.removeListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (servicesAvailable) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (servicesAvailable) {
            mapView.onDestroy();
        }
        if (mapBridge != null) {
            mapBridge.onDestroy();
        }
    }

    // IMPORTANT: for the MapView to work properly, these methods have to be called every time the onResume/onPause/onDestroy
    // are called in the activity, otherwise the map will not behave properly.
    @Override
    public void onResume() {
        super.onResume();
        if (servicesAvailable) {
            mapView.onResume();
        }
    }

    private void setupMapTypeButtons(ViewGroup viewGroup) {
        // Resolved lazily, so a color given earlier through setChromeColor takes priority over the
        // activity's color.
        if (chromeColor == 0) {
            if (getActivity() instanceof MySightFlatTabActivity) {
                chromeColor = ((MySightFlatTabActivity) getActivity()).getChromeColor();
            } else {
                chromeColor = getResources().getColor(R.color.darker_gray);
            }
        }
        StateListDrawable stateListDrawable = new StateListDrawable();
        final int selectedPressedColor = ResourceUtils.computeDarkerColor(chromeColor, 0.25d);
        int normalColor = getResources().getColor(R.color.dark_gray);
        final int selectedColor = chromeColor;
        final int pressedColor = getResources().getColor(R.color.darker_gray);
        // StateListDrawable uses the first entry whose states match, so the checked-and-pressed
        // entry must come before the single-state ones and the wildcard must be last; for example
        // a checked, unpressed button skips the first entry and gets selectedColor.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, new ColorDrawable(selectedPressedColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(selectedColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));

        RadioButton mapButton = (RadioButton) viewGroup.findViewById(R.id.switch_to_map);
        RadioButton satelliteButton = (RadioButton) viewGroup.findViewById(R.id.switch_to_satellite);
        RadioButton hybridButton = (RadioButton) viewGroup.findViewById(R.id.switch_to_hybrid);

        // Each button gets its own drawable from the constant state, because a single drawable
        // instance would share its current state across all three buttons.
        ResourceUtils.setBackground(mapButton, stateListDrawable.getConstantState().newDrawable());
        ResourceUtils.setBackground(satelliteButton, stateListDrawable.getConstantState().newDrawable());
        ResourceUtils.setBackground(hybridButton, stateListDrawable.getConstantState().newDrawable());

        // compareAndSet flips the flag only on the first call, so later calls only refresh the
        // backgrounds.
        if (mapTypeButtonsInitialized.compareAndSet(false, true)) {
            t(mapButton, satelliteButton, hybridButton);

            RadioGroup.OnCheckedChangeListener onCheckedChange = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The map is null when onMapReady received none; the buttons then change only
                    // their look.
                    if (map == null)
                        return;
                    switch (checkedId) {
                        case R.id.switch_to_hybrid:
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            break;
                        case R.id.switch_to_map:
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            break;
                        case R.id.switch_to_satellite:
                            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            break;
                        default:
                            break;
                    }
                }
            };
            ((RadioGroup) viewGroup.findViewById(R.id.switchMapTypeGroup)).setOnCheckedChangeListener(onCheckedChange);
            // The listener is already attached, so checking this button also sets the normal map
            // type.
            mapButton.setChecked(true);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onEnteringPoint(Point point) {
        // Only points of type "publicity" are handled; other entered points are ignored, as is the
        // call while the bridge is absent.
        if (point.isOfType("publicity")) {
            if (mapBridge != null) {
                mapBridge.placePublicityOnMap(point, 10000);
            }
        }

    }

    @Override
    public void onExitingPoint(RoutePoint point) {

    }

    @Override
    public void onEnteringStop(RoutePoint point) {

    }

    @Override
    public void onExitingStop(RoutePoint point) {

    }

    @Override
    public void onSection(RoutePoint current, RoutePoint next, double distanceTo) {

    }

    /**
     * Stores the new color and, when the map UI exists, restyles the buttons at once; before
     * onCreateView servicesAvailable is still false, so only the stored color changes and it is
     * used later.
     */
    public void setChromeColor(int chromeColor) {
        this.chromeColor = chromeColor;
        if (servicesAvailable) {
            setupMapTypeButtons(viewGroup);
        }
    }
}
