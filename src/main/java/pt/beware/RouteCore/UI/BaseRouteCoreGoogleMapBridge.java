/*
 * Draws a route, a route point with its nearby points of interest, or a plain list of points onto
 * a GoogleMap, and reports clicks on them. Content comes either from a MapContentHandler or from
 * an RCMapOptions builder. Either setter copies the content into fields and calls setup, which
 * clears the map, cancels earlier background loads and places markers, lines and circles according
 * to mapMode. Markers placed on the UI thread by placeMarker, and those built in the background by
 * placePOISOnMapAsync, both extend latLngBoundsBuilder. Both also record the point in markers and
 * in pointsByTitle under its id, which is also the marker title. The info-window adapter and the
 * click listeners use that title to find the point again, while subclasses supply the location,
 * POI and route-point bitmaps.
 */
package pt.beware.RouteCore.UI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.DualHashBidiMap;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.MapHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Point.PointType;
import pt.beware.RouteCore.R;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;

/**
 * As a Route.PointUpdateListener it is registered only while setup shows a route in DISPLAY_ROUTE
 * mode, and it places each point the route later adds.
 */
abstract public class BaseRouteCoreGoogleMapBridge extends MapHelper implements Route.PointUpdateListener {
	private static final String TAG = CodeUtils.getTag(BaseRouteCoreGoogleMapBridge.class);

	/**
	 * Static and shared by every bridge, so a change affects all info windows created afterwards.
	 */
	public static Typeface MARKER_INFO_TYPEFACE = Typeface.DEFAULT_BOLD;

	/**
	 * Picks which branch of setup places content, and whether getPointImage uses route-point
	 * images.
	 */
	private MapContentType mapMode;

	/**
	 * Unregistered from before being replaced in either setter and in onDestroy, so a bridge
	 * listens to at most the route it currently shows.
	 */
	protected Route route;

	// Options

	private RCMapOptions options;

	private RoutePoint point;

	/**
	 * Placed asynchronously at the end of every setup, whatever the mode.
	 */
	private Collection<? extends Point> points;

	/**
	 * Set by setup from the route, or to DISPLAY_MAP alone without one; placeRouteLineOnMap reads
	 * it, so setup must run first.
	 */
	protected EnumSet<Route.MapOptions> mapOptions;

	private MapContentHandler contentProvider;

	/**
	 * Only used for the closest points around a route point; the handler's types replace it when
	 * they are non-null.
	 */
	private EnumSet<PointType> poiTypesToDisplay = EnumSet.of(PointType.POI, PointType.user);

	/**
	 * OR-ed with DISPLAY_RADIUS in each setup, so once true it stays true for later setups of this
	 * bridge.
	 */
	boolean showPointRadius = SHOW_POINT_RADIUS;

	private boolean replaceStopsWithActivities = false;

	public static final boolean SHOW_POINT_RADIUS = false;

	/**
	 * Every load the last setup started, so the next setup can stop them all.
	 */
	private final ArrayList<AsyncTask<Void, Pair<MarkerOptions, Point>, Void>> mAsyncTasks = new ArrayList<>();

    protected int defaultColor = Color.BLACK;
	/**
	 * Bidirectional, so focusOnPoint can find the marker from its point.
	 */
	protected DualHashBidiMap<Marker, Point> markers = new DualHashBidiMap<Marker, Point>();
    /**
     * Keyed by String.valueOf(point id), the same string used as marker title; a second point with
     * the same id replaces the first.
     */
    protected HashMap<String, Point> pointsByTitle = new HashMap <String, Point>();

	protected int margin;

	/**
	 * Set only through setOptions; these markers are added as given.
	 */
	private Collection<MarkerOptions> markersToDraw;

	/**
	 * Applied to the map only in setContentHandler, and only when the map already exists.
	 */
	public static LocationSource customLocationSource = null;

	/**
	 * Created once and reused so that deactivate in onStop receives the same instance activate was
	 * given.
	 */
	private LocationSource.OnLocationChangedListener onLocationChangedListener;

	/**
	 * Only unregisters the route listener; location updates are stopped in onStop.
	 */
	public void onDestroy() {
		if (route != null) {
            route.removeListener(this);
        }
	}

	/**
	 * Placement is synchronous, so the new point joins markers and pointsByTitle and extends the
	 * bounds like any other placed marker.
	 */
	@Override
	public void poiAdded(Point p) {
		placePoiOnMap(p);
	}

    /**
     * Nothing is shown until setContentHandler or setOptions is called.
     */
    public BaseRouteCoreGoogleMapBridge(View mapView, GoogleMap map) {
        super(mapView, map);
    }

    public BaseRouteCoreGoogleMapBridge(View mapView, GoogleMap map, MapContentHandler contentProvider) {
        super(mapView, map);
        setContentHandler(contentProvider);
    }

	public BaseRouteCoreGoogleMapBridge(View mapView, GoogleMap map, RCMapOptions options) {
        super(mapView, map);
        setOptions(options);
	}

	/**
	 * The handler must be non-null, since its mode is read directly. Its getPoint is not read, and
	 * markersToDraw and options keep their earlier values.
	 */
	public void setContentHandler(MapContentHandler contentProvider) {
        this.contentProvider = contentProvider;
		// setup registers again with the route it shows.
		if (route != null) route.removeListener(this);
		mapMode = contentProvider.getMapMode();
		route = contentProvider.getRoute();
		point = contentProvider.getRoutePoint();
		points = contentProvider.getPoints();

		poiTypesToDisplay = contentProvider.getPoiTypes() != null ? contentProvider.getPoiTypes() : poiTypesToDisplay;

		if (gMap != null) gMap.setLocationSource(customLocationSource);

		setup();
	}

	/**
	 * options must be non-null; userZoom is copied into the inherited zoom field.
	 */
	public void setOptions(RCMapOptions options) {
        this.options = options;
        if (route != null) route.removeListener(this);
        mapMode = options.mode;
        route = options.route;
        point = options.point;
        points = options.points;
        markersToDraw = options.markers;
        userZoom = options.userZoom;
        // Marks the options as applied; any later builder call sets the flag again, so isDirty
        // tells a holder the options must be passed in once more.
        options.setDirty(false);

        setup();
	}

	protected void setup() {
		// Returning here skips clearMarkers, so whatever the map showed before stays.
		if (route == null && point == null && points == null && markersToDraw == null) {
            Log.i(TAG, "Nothing to display on Map.");
            return;
        }

        clearMarkers();

		// Loads from the previous setup are cancelled so they cannot add stale markers;
		// onProgressUpdate also checks isCancelled for points already published.
		for (AsyncTask<Void, Pair<MarkerOptions, Point>, Void> task : mAsyncTasks) if (task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
		mAsyncTasks.clear();

		if (route != null) mapOptions = route.mapOptions();
		else mapOptions = EnumSet.of(Route.MapOptions.DISPLAY_MAP);

        // Example: a route whose options include DISPLAY_RADIUS makes every later placeMarker draw
        // a radius circle, even after switching to a route without it.
        showPointRadius |= mapOptions.contains(Route.MapOptions.DISPLAY_RADIUS);

		// Markers were already cleared, so a route without DISPLAY_MAP leaves the map empty.
		if (!mapOptions.contains(Route.MapOptions.DISPLAY_MAP)) {
			Log.w(TAG, "mapOptions doesn't contain DISPLAY_MAP. Bailing out...");
			return;
		}

		// A fresh builder per setup keeps the bounds limited to the content placed from here on.
		latLngBoundsBuilder = new LatLngBounds.Builder();

		// Route points go through the list overload, where only Stop points get a marker. POI and
		// user points load in the background with this fixed set of types rather than
		// poiTypesToDisplay, and the line comes last.
		if (mapMode == MapContentType.DISPLAY_ROUTE && route != null) {
            route.addListener(this);
            placeRoutePointsOnMap(route.getRoutePoints());

			placePOISOnMapAsync(route.getPoisOfType(EnumSet.of(PointType.POI, PointType.user)));

			placeRouteLineOnMap(route);
		} else if (mapMode == MapContentType.DISPLAY_POINT_AND_POIS && point != null) {
            placeRoutePointOnMap(point);
            placePOISOnMapAsync(point.getClosestPoisOfType(poiTypesToDisplay));
        }

		if (gMap != null) {
			// A content handler takes precedence; the options listener is used only when no
			// handler was ever set.
			if (contentProvider != null) gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Markers whose title is not a known point id, such as the extra markers, fall
					// through to markerClicked.
					Point rp = pointsByTitle.get(marker.getTitle());
					if (rp != null) contentProvider.routePointClicked(rp);
					else contentProvider.markerClicked(marker);
				}
			});
			else if (options.listener != null) gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					Point rp = pointsByTitle.get(marker.getTitle());
					if (rp != null) options.listener.routePointClicked(rp);
					else options.listener.markerClicked(marker);
				}
			});

			setupMarkerInfos(gMap);

            // Extra markers are added as given and not recorded in markers or pointsByTitle, so clicks
            // on them reach markerClicked.
            if (markersToDraw != null) for (MarkerOptions markerOptions : markersToDraw) {
                latLngBoundsBuilder.include(markerOptions.getPosition());
                gMap.addMarker(markerOptions);
            }
		}

        new LatLng(0, 0);

        // Each setup adds a new location marker, after clearMarkers has already run.
        useCustomUserLocationMarker();


        activateLocationTracking();

        // initialState can run more than once per setup. Example: in DISPLAY_ROUTE with points
        // null, it runs at once here and again when the route's POI load finishes.
        placePOISOnMapAsync(points);

        Log.d(TAG, "Setup completed!");
	}

	/**
	 * Returning null from getInfoWindow keeps the default frame; only the contents are replaced.
	 * Unknown titles return null and get the default contents.
	 */
	protected void setupMarkerInfos(GoogleMap googleMap) {
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				Point p = pointsByTitle.get(marker.getTitle());
				if (p != null) {
					TextView textView = new TextView(getContext());
					textView.setTypeface(MARKER_INFO_TYPEFACE);
					textView.setText(p.getName());
					textView.setTextColor(getContext().getResources().getColor(R.color.abc_primary_text_material_light));
					return textView;
				}
				return null;
			}
		});
	}

    /**
     * Replaces the built-in location layer with a marker using the subclass bitmap, centred on its
     * position, with zIndex 1 so it draws above markers left at the default zIndex 0.
     */
    public void useCustomUserLocationMarker() {
        if (gMap != null) {
            gMap.setMyLocationEnabled(false);
            Bitmap logo = getLocationBitmap();
            myLocationMarker = gMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(logo))
                    .position(new LatLng(0, 0))
                    .zIndex(1)
                    .anchor(0.5f, 0.5f));
        }
    }

	/**
	 * Turns the built-in location layer back on and hides a view found relative to the given map
	 * view, when that view exists.
	 */
	public void useUserLocationMarker(View map) {
		if (gMap != null) {
			gMap.setMyLocationEnabled(true);

			int arrow = Integer.parseInt("1");
			final View trackingArrow = ((View) map.findViewById(arrow).getParent()).findViewById(Integer.parseInt("2"));
			if (trackingArrow != null) {
                trackingArrow.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * Called from both setup and onStart; locations that arrive as null are ignored.
	 */
	public void activateLocationTracking() {
		if (onLocationChangedListener == null) onLocationChangedListener = new LocationSource.OnLocationChangedListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) updateMyLocation(location);
			}
		};
		MySightLocationManager.getManager().activate(onLocationChangedListener);
	}

	/**
	 * Only MarkerOptions are built in the background; adding markers and extending the bounds
	 * happen in onProgressUpdate on the UI thread, where GoogleMap must be used. Points without a
	 * location are skipped. initialState runs right away when there is nothing to place.
	 * Otherwise it runs after the last point. A cancelled task gets onCancelled instead of
	 * onPostExecute, so initialState is not run for it, and drops the points it still receives.
	 */
	private void placePOISOnMapAsync(final Collection<? extends Point> points) {
		// Without points or a map no task is started, and initialState runs at once.
		if (points == null || gMap == null) {
			initialState();
			return;
		}
		if (markers == null) Log.e(TAG + ".placePOISOnMapAsync", "markers == null");
		if (gMap == null) Log.e(TAG + ".placePOISOnMapAsync", "gMap == null");
		// Kept in mAsyncTasks before it runs, so the next setup can cancel it.
		mAsyncTasks.add(new AsyncTask<Void, Pair<MarkerOptions, Point>, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The collection is iterated on the background thread, so it must not be changed
				// while the load runs.
				for (Point poi : points) {
					if (isCancelled()) return null;
					if (!poi.hasLocation()) continue;
					// makeMarkerOptions calls the subclass image methods here, so getPoiImage and
					// getRoutePointImage must work off the UI thread.
					publishProgress(new Pair<MarkerOptions, Point>(BaseRouteCoreGoogleMapBridge.this.makeMarkerOptions(poi), poi));
				}
				return null;
			}

			@SafeVarargs
			@Override
			protected final void onProgressUpdate(Pair<MarkerOptions, Point>... values) {
                // Points published before the cancel still arrive here.
                if (isCancelled()) return;
                try {
                    if (gMap != null) for (Pair<MarkerOptions, Point> value : values) {
                        if (value.first == null) Log.w(TAG + ".placePOISOnMapAsync", "value.first == null");
                        if (value.second == null) Log.w(TAG + ".placePOISOnMapAsync", "value.second == null");
                        Marker m = gMap.addMarker(value.first);
                        // The bounds are shared with the placements on this thread, so they are
                        // extended here rather than in the background.
                        latLngBoundsBuilder.include(value.first.getPosition());
                        // Cleared after each inclusion, as placeMarker does, since the bounds have
                        // just grown.
                        latLngBounds = null;
                        cameraUpdateWithAllPoints = null;
                        markers.put(m, value.second);
                        // Same key as the title makeMarkerOptions gave the marker, so the info
                        // window and click listeners find this point.
                        pointsByTitle.put(String.valueOf(value.second.getId()), value.second);
                        m.getId();
                    }
                    else Log.e(TAG + ".placePOISOnMapAsync", "gMap == null!!!");
                } catch (Exception e) {
                    // A failure drops the rest of that batch only; later batches are still placed.
                    Log.e(TAG, e.getMessage() + "", e);
                }
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				Log.d(TAG, "placePOISOnMapAsync completed!");
				initialState();
			}
		}.execute());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with onStop; reuses the same listener instance.
		activateLocationTracking();
	}

	@Override
	public void onStop() {
		super.onStop();
		MySightLocationManager.getManager().deactivate(onLocationChangedListener);
	}

	private void placePubOnMap(Route dp) {
		if (gMap == null) return;

		// Publicity points get a plain marker and a red circle of their radius. They are not
		// recorded in markers or pointsByTitle.
		for (Point point : dp.getPoisOfType(PointType.publicity)) {
			LatLng latLng = new LatLng(point.getLat(), point.getLng());
			gMap.addMarker(new MarkerOptions().position(latLng));
			CircleOptions circleOptions = new CircleOptions().center(latLng).radius(point.getRadius()).strokeColor(Color.RED).strokeWidth(2);
			gMap.addCircle(circleOptions);
		}
	}

	/**
	 * Returns null without a map or without DISPLAY_ROUTE; otherwise there is one 4dp polyline per
	 * line in the route's colour. Example: lines of 3 and 5 locations give 2 polylines and 8
	 * bounds inclusions.
	 */
	protected List<Polyline> placeRouteLineOnMap(Route dp) {
		if (gMap == null) return null;
		List<Polyline> polylines = null;

        if (mapOptions.contains(Route.MapOptions.DISPLAY_ROUTE)) {
            List<List<RCLocation>> lines = dp.getLines();

            polylines = new ArrayList<>();

            for (List<RCLocation> linesList : lines) {
                PolylineOptions lineOptions = new PolylineOptions();
                for (RCLocation location : linesList) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    lineOptions.add(latLng);
                    latLngBoundsBuilder.include(latLng);
                }
                polylines.add(gMap.addPolyline(lineOptions.width(ImageUtils.dp2px(4)).color(dp.getColor())));
            }
        }
		return polylines;
	}

	/**
	 * Points that produce no marker are left out, so the result can be shorter than the input.
	 */
	protected ArrayList<Marker> placeRoutePointsOnMap(List<RoutePoint> poiList) {
		final ArrayList<Marker> markers = new ArrayList<>();
		for (RoutePoint poi : poiList) {
			final Marker marker = placeRoutePointOnMap(poi);
            if (marker != null) markers.add(marker);
		}
		return markers;
	}

    /**
     * Stop points get a marker, POI points throw, and any other type is skipped with null.
     */
    Marker placeRoutePointOnMap(RoutePoint poi) {
        if (poi == null) {
            return null;
        }

        switch (poi.getType()) {
            case Stop:
                return placeMarker(poi);

            case POI:
                throw new RuntimeException("POIs em Route Points????");
        }

        return null;
    }

    private void placePoiOnMap(Point poi) {
        placeMarker(poi);
    }

	/**
	 * Collects stops and points with at least one activity, keyed by index, then places the ones
	 * not hidden. SparseArray.append replaces an entry whose key already exists, so a point stored
	 * under the same key by both sources is placed once.
	 */
	void placeRoutePointsOnMap() {
        if (route == null) return;
		final EnumSet<Route.MapOptions> mapOptions = route.mapOptions();

		SparseArray<RoutePoint> routePoints = new SparseArray<>();

		if (mapOptions.contains(Route.MapOptions.DISPLAY_STOPS) || mapOptions.contains(Route.MapOptions.DISPLAY_POINTS_AND_ACTIVITIES))
			routePoints = ListUtils.copySparseArray(route.getAllStops());

		if (mapOptions.contains(Route.MapOptions.DISPLAY_ACTIVITIES) || mapOptions.contains(Route.MapOptions.DISPLAY_POINTS_AND_ACTIVITIES)) {
			final SparseArray<RoutePoint> allPointsOrdered = route.getAllPointsOrdered();
			for (int i = 0; i < allPointsOrdered.size(); i++) {
				final RoutePoint rp = allPointsOrdered.valueAt(i);
				if (!rp.getActivities().isEmpty()) routePoints.append(i, rp);
			}
		}

		mapOptions.contains(Route.MapOptions.DISPLAY_ACTIVITIES);

		for (int i = 0; i < routePoints.size(); i++) {
			final RoutePoint routePoint = routePoints.valueAt(i);
			if (!routePoint.isHidden()) placeMarker(routePoint);
		}
	}

	/**
	 * Draws a radius circle according to showPointRadius.
	 */
	public Marker placeMarker(Point poi) {
		return placeMarker (poi, showPointRadius);
	}

	/**
	 * Runs on the calling thread, which must be the UI thread since it uses GoogleMap. The circle
	 * radius is in metres, in defaultColor with a 2px stroke.
	 */
	public Marker placeMarker(Point poi, boolean drawRadius) {
		if (gMap == null) return null;

		final LatLng latLng = new LatLng(poi.getLat(), poi.getLng());
		latLngBoundsBuilder.include(latLng);
		latLngBounds = null;
        cameraUpdateWithAllPoints = null;

		AnchoredBitmap image = getPointImage(poi);

        String id = String.valueOf(poi.getId());
        // The title is the point id; pointsByTitle maps it back to the point in click and info-window
        // handling.
        final Marker marker = gMap.addMarker(image.set(new MarkerOptions().position(latLng).title(id)));
		markers.put(marker, poi);
        pointsByTitle.put(id, poi);

		if (drawRadius) {
			final CircleOptions circleOptions = new CircleOptions().center(latLng).radius(poi.getRadius()).strokeColor(defaultColor)
					.strokeWidth(2);
			gMap.addCircle(circleOptions);
		}
		return marker;
	}

    /**
     * Same image and title as placeMarker but with no map access or recording, so it can run in
     * the background.
     */
    public MarkerOptions makeMarkerOptions(Point poi) {
        final LatLng latLng = new LatLng(poi.getLat(), poi.getLng());
        return getPointImage(poi).set(new MarkerOptions().position(latLng).title(String.valueOf(poi.getId())));
    }

    /**
     * Example: a RoutePoint shown in DISPLAY_POIS mode gets the POI image; in the other modes it
     * gets the route-point image.
     */
    private AnchoredBitmap getPointImage(Point poi) {
        if (mapMode != MapContentType.DISPLAY_POIS && poi instanceof RoutePoint) {
            return getRoutePointImage((RoutePoint) poi);
        } else {
            return getPoiImage(poi);
        }
    }

    abstract protected Bitmap getLocationBitmap();

    abstract protected AnchoredBitmap getPoiImage(Point poi);

    abstract protected AnchoredBitmap getRoutePointImage(RoutePoint rp);

    /**
     * Width is the canvas width minus 4.5 margins, truncated; for example, a canvas of 400 with a
     * margin of 10 gives 355.
     */
    protected StaticLayout createDescriptionLayout(String description, Canvas canvas, TextPaint textPaint) {
        return new StaticLayout(description, textPaint,
                (int) (canvas.getWidth() - (margin * 4.5)),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
    }

    /**
     * Width is the canvas width minus 7 margins; for example, 400 and 10 give 330. Like the
     * description, it uses single spacing and no extra padding.
     */
    protected StaticLayout createTitleLayout(String translated, Canvas canvas, TextPaint textPaint) {
        return new StaticLayout(translated, textPaint, canvas.getWidth() - (margin * 7), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
    }

    /**
     * Zooms in every case, but opens an info window only for points placed through placeMarker or
     * the async load; others have no marker entry.
     */
    public void focusOnPoint (Point p) {
        zoomOnLocation(new LatLng(p.getLat(), p.getLng()));
        Marker key = markers.getKey(p);
        if (key != null) {
            key.showInfoWindow();
        }
    }

	/**
	 * A null point fails the assertion.
	 */
	public void focusOnPointAndUser(Point p) {
		Assert.assertNotNull(p);

		setFollowingUserAndPoint(LL(p.getLocation()));
	}


    /**
     * Ignores both callbacks. Passed to clickListener, it still makes setup install an info-window
     * listener.
     */
    static public class OnPointClick implements RCMapListener {

        @Override
        public void routePointClicked(Point rp) {

        }

        @Override
        public void markerClicked(Marker marker) {

        }
    }

	/**
	 * Read once per setContentHandler call; getPoint is never read by the bridge.
	 */
	public interface MapContentHandler {
		public Route getRoute();

		public RoutePoint getRoutePoint();

		public Point getPoint();

		public EnumSet<PointType> getPoiTypes();

		public MapContentType getMapMode();

		public List<Point> getPoints();

		public void routePointClicked(Point rp);

		public void markerClicked(Marker marker);
	}


    /**
     * Change the bridge to display whatever this provides.
     */

    public interface RCMapOptionsProvider {
        public RCMapOptions getMapOptions();
    }

	/**
	 * A chain of builder calls in which the last mode set wins, and each call marks the options
	 * dirty until setOptions applies them. displayPoints leaves route and point as they were.
	 * Example: displayRoute(r).displayPoints(list) gives DISPLAY_POIS, so only list is placed, but
	 * r still supplies mapOptions.
	 */
	public static class RCMapOptions {
		private MapContentType mode;
		private Route route;
		public RoutePoint point;
		public List<? extends Point> points;
        private Collection<MarkerOptions> markers;

        /**
         * Copied into the bridge's zoom by setOptions.
         */
        private int userZoom = 18;

		private RCMapListener listener;

		private boolean mDirty;

		public RCMapOptions displayRoute(Route route) {
            this.route = route;
            point = null;
			mode = MapContentType.DISPLAY_ROUTE;
			mDirty = true;
			return this;
		}

		public RCMapOptions displayPointAndPois(RoutePoint point) {

			route = null;
			this.point = point;
			mode = MapContentType.DISPLAY_POINT_AND_POIS;
			mDirty = true;
			return this;
		}

		public RCMapOptions clickListener(RCMapListener listener) {
			this.listener = listener;
			mDirty = true;
			return this;
		}

		public <T extends Point> RCMapOptions displayPoints(List<T> points) {
            this.points = points;
            mode = MapContentType.DISPLAY_POIS;
			mDirty = true;
			return this;
		}

        public RCMapOptions displayMarkers(Collection<MarkerOptions> markers) {
            this.markers = markers;
            mDirty = true;
            return this;
        }

        public int getUserZoom() {
            return userZoom;
        }

        public RCMapOptions userZoom(int userZoom) {
            this.userZoom = userZoom;
            mDirty = true;
            return this;
        }

        public boolean isDirty() {
			return mDirty;
		}

		public void setDirty(boolean dirty) {
			mDirty = dirty;
		}
	}

	public interface RCMapListener {
		public void routePointClicked(Point rp);
		public void markerClicked(Marker marker);
	}

	/**
	 * DISPLAY_POIS has no branch in setup, so only the points and extra markers are placed.
	 */
	public enum MapContentType {
		DISPLAY_ROUTE,
		DISPLAY_POIS,
		DISPLAY_POINT_AND_POIS
	}


}
