/*
 * Shows a map of every route with its stop markers and live bus positions, lets the user hide or
 * show routes, and opens a dialog of upcoming arrivals when a stop is tapped. onCreate requests a
 * login token into the static accessToken, which BusTracker waits for before it polls bus
 * positions. The map arrives later through onMapReady, which draws the routes into mRouteMarkers
 * and installs the marker listeners. mRouteMarkers is shared by the route filter, the stop tap
 * handler and the info window handler, and stays null until the map is ready. BusTracker polls
 * from onResume to onPause, redrawing its markers after each answer and scheduling the next fetch
 * five seconds later.
 */
package pt.beware.mysight.findbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.MapHelper;
import com.renleren.common.widgets.CFMapView;
import com.renleren.common.widgets.LoadingDialog;
import com.renleren.common.widgets.NavBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.util.Property;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.RouteCoreGoogleMapBridge;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.services.API;
import pt.beware.mysight.utils.Helper;

public class FindBusActivity extends MySightActivity implements OnMapReadyCallback {
    private static final String TAG = CodeUtils.getTag(FindBusActivity.class);

    private CFMapView mMapView;
    private BusTracker mBusTracker;
    /**
     * Set only by the login token callback in onCreate. BusTracker, a static nested class, reads
     * it before each fetch and keeps retrying every five seconds while it is null.
     */
    public static String accessToken;
    private TextView mLastUpdatedView;
    private RouteCoreGoogleMapBridge mBridge;
    /**
     * Maps each drawn route to its stop markers. It is null until onMapReady, and its key set is
     * what the stop lookups in the click handlers search.
     */
    private HashMap<Route, RouteCoreGoogleMapBridge.RouteMarkers> mRouteMarkers;
    private CFArrayAdapter<Route> adapter = null;
    private EtaAdapter adapterETA = null;
    /**
     * True between onStart and onStop. showETADialog checks it, so an arrival answer that comes
     * back after the screen has stopped opens no dialog.
     */
    private static boolean isActive = false;
    public static Typeface itemTypeface;
    /**
     * The elapsedRealtime value, in milliseconds, of the last marker tap that was accepted. It is
     * used to swallow repeated taps within one second.
     */
    private long mLastClickTime = 0;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_bus_screen);

        context = this;

        // The result is delivered on the main thread. A null token, an empty token or an error
        // leaves accessToken unchanged, so the bus tracker keeps waiting for one.
        API.getInstance().getLoginToken().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BiConsumer<String, Throwable>() {
            @Override
            public void accept(String token, Throwable throwable) throws Exception {
                if (token != null && !token.equals("")) {
                    accessToken = token;
                }
            }
        });

        ((NavBar) findViewById(R.id.navbar)).setTitle(Localization.t("find_a_bus"));

        mMapView = (CFMapView) findViewById(R.id.mapView);
        // onMapReady runs later, once the map is available. Until then mBridge and mRouteMarkers
        // are null, which is why onResume, onPause and showRouteFilter check them.
        mMapView.getMapAsync(this);

        ImageButton filter = (ImageButton) findViewById(R.id.filter);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRouteFilter();
            }
        });

        mLastUpdatedView = (TextView) findViewById(R.id.lastupdated);

        Button buyBTN = (Button) findViewById(R.id.findBusBuyHereBtn);
        buyBTN.setText(Localization.tf("buy_hi", "buy_hi"));
        buyBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Helper.openBuyWebview(FindBusActivity.this, 0);
            }
        });

        getActivityStateListener().onCreate(savedInstanceState);

        // setLastUpdatedView also creates the time format that each fetch result uses for its
        // label. It is called here, before onResume starts polling, so the format exists when the
        // first answer arrives.
        mBusTracker = new BusTracker(getResources());
        mBusTracker.setLastUpdatedView(mLastUpdatedView);

        Utils.checkForInternet(new Runnable() {
            @Override
            public void run() {
                FindBusActivity.this.finish();
            }
        });
    }

    /**
     * The adapter is built once and reused each time the dialog opens. Its rows read
     * mRouteMarkers, which onMapReady fills, and each listed route needs an entry there; until
     * the map is ready the filter does not open.
     */
    private void showRouteFilter() {
        if (mRouteMarkers == null)
            return;
        if (adapter == null) {
            // The rows come from RouteCore.getValidRoutesForLanguage. getView reads each row's
            // checked state from mRouteMarkers every time it runs, so the reused adapter shows the
            // current visibility whenever the dialog reopens.
            adapter = new CFArrayAdapter<Route>(this, R.layout.item_route_filter_popup, RouteCore.getValidRoutesForLanguage()) {
                @Override
                protected CharSequence getItemText(Route item) {
                    return item.getName();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                    Route route = getItem(position);

                    v.setCompoundDrawablesWithIntrinsicBounds(ImageUtils.getCircleBitmapDrawable(getResources(), ImageUtils.dp2px(5), route.getColor()), null, null, null);
                    v.setCompoundDrawablePadding(ImageUtils.dp2px(5));
                    v.setTypeface(itemTypeface);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    ListView l = (ListView) parent;
                    // Copies the marker visibility into the ListView's checked state. onItemClick
                    // reads that state, so a click toggles from the route's real visibility.
                    l.setItemChecked(position, mRouteMarkers.get(route).isVisible());

                    if (mRouteMarkers.get(route).isVisible())
                        showCheckMark(v);
                    else
                        hideCheckMark(v);

                    return v;
                }
            };
        }

        View view = LayoutInflater.from(context).inflate(R.layout.route_filter_popup, null);

        ListView list = (ListView) view.findViewById(R.id.route_filter_list);
        ImageView mCloseIcon = (ImageView) view.findViewById(R.id.route_filter_close_btn);

        list.setAdapter(adapter);
        // In multiple choice mode, ListView flips an item's checked state before it calls
        // onItemClick. isChecked in the listener therefore already gives the new state.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(FindBusActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                CheckedTextView checkText = ((CheckedTextView) arg1);
                Route item = adapter.getItem(pos);
                RouteCoreGoogleMapBridge.RouteMarkers routeMarkers = mRouteMarkers.get(item);
                // A route's stop markers and its live bus markers are switched together. The bus
                // tracker keys its lines by the route's original id, not by its local id.
                if (checkText.isChecked()) {
                    routeMarkers.show();
                    mBusTracker.setLineVisibility(item.getOriginalId(), true);
                    showCheckMark(checkText);
                } else {
                    routeMarkers.hide();
                    mBusTracker.setLineVisibility(item.getOriginalId(), false);
                    hideCheckMark(checkText);
                }
            }
        });

        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void showCheckMark(CheckedTextView checkText) {
        // On API 24 and above, the resource drawable is tinted green. Older versions get a
        // drawable built by MSDrawable with the same color.
        if (Build.VERSION.SDK_INT >= 24) {
            checkText.setCheckMarkDrawable(R.drawable.checkmark);

            checkText.setCheckMarkTintList(ColorStateList.valueOf(getColor(R.color.sample_green)));
        } else {
            checkText.setCheckMarkDrawable(getCheckmarkDrawable());
        }
    }

    private void hideCheckMark(CheckedTextView checkText) {
        checkText.setCheckMarkDrawable(null);

        // This runs whenever a row is unchecked, including when getView renders an unchecked row.
        // The analytics event is logged at most once per app session, because the flag is cleared
        // right after logging.
        if (UserPreferences.getAppSessionActive()) {
            Helper.logEvent(context, "circuitsFilters", null);
            UserPreferences.setAppSessionActive(false);
        }
    }

    private Drawable getCheckmarkDrawable() {
        return new MSDrawable(this).selectedRes(R.drawable.checkmark, getResources().getColor(R.color.sample_green)).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only while the screen is in the foreground, and the bridge is started and
        // stopped alongside it once the map exists.
        mBusTracker.start();
        if (mBridge != null)
            mBridge.onStart();
        Helper.setScreenName(this, this, "Paradas");
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBusTracker.stop();
        if (mBridge != null)
            mBridge.onStop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Initialises the Maps SDK so that CameraUpdateFactory and BitmapDescriptorFactory can be
        // used; BusTracker uses the latter for its bus icons.
        MapsInitializer.initialize(this);
        // Once the tracker has the map, updateMap can draw. Before this it only reschedules the
        // next fetch.
        mBusTracker.setGoogleMap(googleMap);

        mBridge = new RouteCoreGoogleMapBridge(mMapView, googleMap, new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayRoute(null));


        // From this point the route filter opens and the click handlers have routes to search.
        mRouteMarkers = mBridge.drawAllRoutes();

        mBridge.setFollowUserButton(findViewById(R.id.follow_user));
        mBridge.useUserLocationMarker(mMapView);
        mBridge.activateLocationTracking();

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Taps closer than 1000 ms apart are consumed with no effect. mLastClickTime
                // changes only on accepted taps, so with taps at 10000, 10600 and 11100 ms, the
                // second is dropped and the third is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
                    return true;
                mLastClickTime = SystemClock.elapsedRealtime();
                // Returning false here lets the map apply its default click handling to the bus
                // tracker's markers (titled with the bus's name). No ETA lookup is made for them.
                if (mBusTracker != null && mBusTracker.mMarkers != null && mBusTracker.mMarkers.size() > 0) {
                    if (mBusTracker.mMarkers.containsValue(marker))
                        return false;
                }

                // The listener returns true at the end, so the map's default tap handling does not
                // run, and the camera is centred on the stop here instead.
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                String stopId = marker.getTitle();
                int lineId = -1;
                // The stop marker's title holds the point id in decimal. That id is also what is
                // sent as the stop if no route contains the point.
                int stopOriginalId = Integer.valueOf(stopId);
                // The labelled break leaves both loops at the first route containing the stop. If
                // no route contains it, lineId stays -1. The tracking server knows the stop by its
                // original id.
                search:
                for (Route route : mRouteMarkers.keySet()) {
                    Collection<RoutePoint> allPoints = route.getAllPoints();
                    for (RoutePoint point : allPoints) {
                        if (String.valueOf(point.getId()).equals(stopId)) {
                            lineId = route.getOriginalId();
                            stopOriginalId = point.getOriginalId();
                            break search;
                        }
                    }
                }
                // The loading dialog is dismissed in the callback on both success and error. On
                // error, responses is null and the arrival list stays empty.
                final LoadingDialog loadingDialog = LoadingDialog.LoadingDialog(context, Localization.t("lbl_loading"));
                API.getInstance().getStopETA(lineId, stopOriginalId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BiConsumer<ETAResponse.ETAResponseJSON, Throwable>() {
                            @Override
                            public void accept(ETAResponse.ETAResponseJSON responses, Throwable throwable) throws Exception {
                                List<ETA> etas = new ArrayList<>();
                                if (responses != null) {
                                    Collections.sort(responses, new Comparator<ETAResponse>() {
                                        @Override
                                        public int compare(ETAResponse o1, ETAResponse o2) {
                                            return o1.LineId - o2.LineId;
                                        }
                                    });
                                    ETA eta = null;
                                    List<String> schedules = null;
                                    for (ETAResponse etaResponse : responses) {
                                        // The first row, or a change of line, closes the previous
                                        // group by formatting it and adding it, then starts a new
                                        // schedule list. The last group is closed after the loop.
                                        if (eta == null || eta.getLineId() != etaResponse.LineId) {
                                            if (eta != null) {
                                                eta.setFormattedSchedules();
                                                etas.add(eta);
                                            }
                                            schedules = new ArrayList<>();
                                            schedules.add(etaResponse.NextStop_ETA);
                                            eta = new ETA(etaResponse.LineId);
                                            eta.setOriginalSchedules(schedules);
                                        } else {
                                            schedules.add(etaResponse.NextStop_ETA);
                                            eta.setOriginalSchedules(schedules);
                                        }
                                    }
                                    if (eta != null) {
                                        eta.setFormattedSchedules();
                                        etas.add(eta);
                                    }
                                }

                                loadingDialog.dismiss();
                                showETADialog(marker, etas);
                            }
                        });
                return true;
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                for (Route route : mRouteMarkers.keySet()) {
                    Collection<RoutePoint> allPoints = route.getAllPoints();
                    for (RoutePoint point : allPoints) {
                        if (String.valueOf(point.getId()).equals(marker.getTitle())) {
                            startActivity(PointActivity.getIntent(context, route, point, false));
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds an arrivals dialog for the tapped stop, with one list row per line, and lets the
     * title open that stop's point screen.
     */
    private void showETADialog(final Marker marker, final List<ETA> results) {
        if (!isActive)
            return;
        adapterETA = new EtaAdapter(results, context);
        View view = LayoutInflater.from(context).inflate(R.layout.eta_popup, null);

        ListView list = (ListView) view.findViewById(R.id.eta_list);

        // Each line row gets 115 dp, capped at 350 dp once there are more than three. Two lines
        // give 230 dp, three give 345 dp, and four or more give 350 dp, with the list scrolling.
        int size = results.size() * Helper.dpToPx(115);
        if (results.size() > 3)
            size = Helper.dpToPx(350);

        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));

        // With no arrivals, the list is hidden and the dialog shows only the stop title and the
        // close button.
        if (results.size() == 0)
            list.setVisibility(View.GONE);

        ImageView close = (ImageView) view.findViewById(R.id.eta_close_btn);

        TextView title = (TextView) view.findViewById(R.id.stop_title);
        // If no point has this id, the title keeps the text from the layout.
        Point point = RouteCore.getPointById(Integer.valueOf(marker.getTitle()));
        if (point != null)
            title.setText(point.getName());

        list.setAdapter(adapterETA);

        final AlertDialog.Builder builder = new AlertDialog.Builder(FindBusActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // Any throwable from show is printed and dropped instead of reaching the caller.
        try {
            alertDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Tapping the title opens the point screen for each route whose points include this stop,
        // and closes the dialog.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Route route : mRouteMarkers.keySet()) {
                    Collection<RoutePoint> allPoints = route.getAllPoints();
                    for (RoutePoint point : allPoints) {
                        if (String.valueOf(point.getId()).equals(marker.getTitle())) {
                            startActivity(PointActivity.getIntent(context, route, point, false));
                            alertDialog.dismiss();
                            break;
                        }
                    }
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Renders one row per line: a circle in the line's color, the first arrival time, and up to
     * three further arrival times.
     */
    public class EtaAdapter extends ArrayAdapter<ETA> implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Log.d("test");
        }

        private int lastPosition = -1;

        private List<ETA> dataSet;
        Context mContext;

        public EtaAdapter(List<ETA> data, Context context) {
            super(context, R.layout.eta_item, data);
            this.dataSet = data;
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row, so convertView is never reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.eta_item, parent, false);
            ETA current = getItem(position);
            if (current == null)
                return convertView;
            ImageView circle = (ImageView) convertView.findViewById(R.id.item_circle);
            TextView nextStop = (TextView) convertView.findViewById(R.id.item_next_stop);
            TextView nextStopSchedule = (TextView) convertView.findViewById(R.id.item_next_stop_schedule);
            TextView stops = (TextView) convertView.findViewById(R.id.item_stops);
            TextView stopsSchedules = (TextView) convertView.findViewById(R.id.item_stops_schedules);

            Route currentLine = null;
            // ETA line ids are the tracking server's original ids, so the route is matched by
            // getOriginalId. If no route matches, the circle keeps its layout default.
            for (Route line : RouteCore.getCore().getRoutes()) {
                if (line.getOriginalId() == current.getLineId()) {
                    currentLine = line;
                    break;
                }
            }

            if (currentLine != null) {
                circle.setImageDrawable(ImageUtils.getCircleBitmapDrawable(getResources(), ImageUtils.dp2px(25), currentLine.getColor()));
            }

            nextStop.setText(Localization.t("lbl_next_stop"));
            stops.setText(Localization.t("lbl_next_arrivals"));
            nextStopSchedule.setText(current.getFirstEtaSchedule());

            // Joins at most three of the remaining schedules with newlines. For example, rest
            // schedules a, b, c and d give "a\nb\nc".
            if (current.getRestEtaSchedules() != null && current.getRestEtaSchedules().size() > 0) {
                String schedules = "";
                int count = 0;
                for (String sc : current.getRestEtaSchedules()) {
                    if (schedules.equals(""))
                        schedules = sc;
                    else
                        schedules += "\n" + sc;
                    count++;
                    if (count == 3)
                        break;
                }
                stopsSchedules.setText(schedules);
            }
            return convertView;
        }
    }

    /**
     * Polls bus positions and mirrors them as map markers in a loop: fetchBusPositions, then
     * updateMap, then a five second delay, then fetchBusPositions again. The loop runs while
     * isFetching is true, and stop ends it. Markers are keyed by AssetId and also grouped by line
     * id, so a whole line can be shown or hidden. hiddenLines makes newly created markers of a
     * hidden line start out invisible.
     */
    static class BusTracker {

        private final Resources mResources;
        /**
         * Created with no looper argument, so it posts to the thread that builds the tracker, here
         * the main thread in onCreate. Delayed fetches and marker updates therefore run there.
         */
        private Handler mHandler = new Handler();
        /**
         * Public because the activity's marker click listener checks it to tell bus markers from
         * stop markers.
         */
        public HashMap<String, Marker> mMarkers = new HashMap<>();
        private TextView mLastUpdatedView;
        private GoogleMap mGoogleMap;
        private ArrayList<BusPosition> mBusPositions;
        private boolean isFetching;
        private Disposable mRequest;
        private DateFormat mDateFormat;
        private MarkerBitmaps mMarkerBitmaps = new MarkerBitmaps();
        private int mDefaultColor;
        /**
         * Only whether a line id is a key in hiddenLines matters; the stored Boolean is never
         * read.
         */
        private SparseArray<List<Marker>> mMarkersByLine = new SparseArray<>();
        private HashMap<Integer, Boolean> hiddenLines = new HashMap<>();

        LatLngInterpolator mLatLngInterpolator = new LatLngInterpolator.Linear();

        BusTracker(Resources resources) {
            mResources = resources;
            mDefaultColor = resources.getColor(R.color.DarkerGray);
        }

        void setGoogleMap(GoogleMap map) {
            mGoogleMap = map;
        }

        public void start() {
            fetchBusPositions();
        }

        public void stop() {
            stopBusPositions();
        }

        private void stopBusPositions() {
            // Clears the flag checked in updateMap, drops any pending delayed fetch and the
            // answer of a request still under way.
            isFetching = false;
            mHandler.removeCallbacksAndMessages(null);
            if (mRequest != null)
                mRequest.dispose();
        }

        private void fetchBusPositions() {

            // The flag is raised before the token check, so the retry path and updateMap both see
            // the loop as running.
            isFetching = true;

            if (accessToken == null) {
                fetchBusPositionsDelayed();
                return;
            }

            // The request is kept so stopBusPositions can dispose of it. The callback runs on the
            // main thread. If the request fails, buses is null, and updateMap then removes every
            // bus marker. The label is updated in either case.
            mRequest = API.getInstance()
                    .getBusPositions()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BiConsumer<BusPosition.BusPositionJSON, Throwable>() {
                        @Override
                        public void accept(BusPosition.BusPositionJSON buses, Throwable throwable) throws Exception {
                            mBusPositions = buses;
                            if (mLastUpdatedView != null)
                                mLastUpdatedView.setText(Localization.tf("last_updated_at", "Last updated at") + " " + mDateFormat.format(new Date()));
                            updateMap();
                        }
                    });
        }

        private void fetchBusPositionsDelayed() {
            // A fixed five second wait, so the interval between fetches is the response time plus
            // 5000 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchBusPositions();
                }
            }, 5000);
        }

        /**
         * Moves a marker to its new position over 1000 ms instead of jumping. The Property named
         * "position" drives Marker's getPosition and setPosition, and the interpolator computes
         * each intermediate LatLng. If the marker is already at the target, nothing happens.
         */
        static void animateMarkerTo(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
            if (marker.getPosition().equals(finalPosition))
                return;
            final TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
                @Override
                public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                    return latLngInterpolator.interpolate(fraction, startValue, endValue);
                }
            };
            final Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
            final ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
            animator.setDuration(1000);
            animator.start();
        }

        private void updateMap() {

            // Skips drawing when polling has stopped, the map is not ready, or the last answer was
            // null. Only a null answer clears the markers. The next fetch is scheduled only if
            // polling is still on, so after stop the loop ends here.
            if (!isFetching || mGoogleMap == null || mBusPositions == null) {
                if (mBusPositions == null) {
                    for (Marker marker : mMarkers.values())
                        marker.remove();
                    mMarkers.clear();
                    mMarkersByLine.clear();
                }
                if (isFetching)
                    fetchBusPositionsDelayed();
                return;
            }

            // Drops the group of any line that has no bus in the latest answer. The markers of
            // those buses are removed by asset below.
            for (int i = 0; i < mMarkersByLine.size(); i++) {
                int key = mMarkersByLine.keyAt(i);
                boolean found = false;
                for (BusPosition bus : mBusPositions) {
                    if (key == bus.LineId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mMarkersByLine.remove(key);
                }
            }

            // Asset ids are collected first and removed in a second loop, because removing from
            // mMarkers while iterating its key set would throw ConcurrentModificationException.
            ArrayList<String> busesToRemove = new ArrayList<>();
            for (String m : mMarkers.keySet()) {
                boolean shouldRemove = true;
                for (BusPosition bus : mBusPositions) {
                    if (m.equals(bus.AssetId)) {
                        shouldRemove = false;
                        break;
                    }
                }
                if (shouldRemove)
                    busesToRemove.add(m);
            }

            for (int x = 0; x < busesToRemove.size(); x++) {
                if (mMarkers.get(busesToRemove.get(x)) != null) {
                    mMarkers.get(busesToRemove.get(x)).remove();
                }
                mMarkers.remove(busesToRemove.get(x));
            }

            // Each bus in the answer gets its existing marker, or a new one, and is animated to
            // its reported position.
            for (BusPosition bus : mBusPositions) {
                Marker marker = getMarker(bus);
                LatLng latLng = bus.getLatLng();
                animateMarkerTo(marker, latLng, mLatLngInterpolator);
            }

            // The next fetch is scheduled only after the map has been updated.
            fetchBusPositionsDelayed();
        }

        private Marker getMarker(BusPosition bus) {
            Marker marker = mMarkers.get(bus.AssetId);

            boolean listContainsMarkerId = false;
            if (mMarkersByLine.get(bus.LineId) != null && mMarkersByLine.get(bus.LineId).size() > 0)
                listContainsMarkerId = true;

            if (marker == null || !listContainsMarkerId) {
                // The icon comes from the per-line cache; on the first use of a line, the cache
                // builds it through MarkerBitmaps.create.
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(mMarkerBitmaps.get(bus.LineId));

                if (marker != null)
                    marker.remove();
                mMarkers.remove(bus.AssetId);
                marker = mGoogleMap.addMarker(new MarkerOptions().position(MapHelper.LL(bus.getLocation()))
                        .title(bus.getName())
                        .icon(icon)
                        .anchor(MapHelper.AnchorPlacement.CENTER.u(), MapHelper.AnchorPlacement.CENTER.v()));

                mMarkers.put(bus.AssetId, marker);

                // A marker created while its line is hidden starts hidden, so it does not override
                // the route filter.
                if (hiddenLines.containsKey(bus.LineId))
                    marker.setVisible(false);
                List<Marker> markers = mMarkersByLine.get(bus.LineId);
                if (markers == null) {
                    mMarkersByLine.put(bus.LineId, ListUtils.list(marker));
                } else {
                    markers.add(marker);
                }
            }
            return marker;
        }

        public void setLineVisibility(Integer lineId, boolean visibility) {

            // Records the line in hiddenLines or removes it, depending on visibility, then applies
            // the visibility to the line's existing markers. New markers check hiddenLines when
            // they are created.
            if (!hiddenLines.containsKey(lineId) && visibility == false)
                hiddenLines.put(lineId, false);
            else if (hiddenLines.containsKey(lineId) && visibility == true)
                hiddenLines.remove(lineId);

            List<Marker> markers = mMarkersByLine.get(lineId);
            if (markers != null) {
                for (Marker m : markers)
                    m.setVisible(visibility);
            }
        }

        public void setLastUpdatedView(TextView lastUpdatedView) {
            mLastUpdatedView = lastUpdatedView;
            // A medium-length time format for the default locale, created once and used for the
            // last updated label.
            if (mDateFormat == null)
                mDateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        }

        /**
         * Draws a circle in the line's color, 22 dp across, with the bus drawable centred inside
         * at 15 dp. If dp2px gave 44 and 30 pixels, dL would be 7 and the bus would fill the rect
         * from (7, 7) to (37, 37).
         */
        private Bitmap getBusIcon(int color) {
            int SIZE = ImageUtils.dp2px(22);
            int BUS_SIZE = ImageUtils.dp2px(15);
            int dL = (SIZE - BUS_SIZE) / 2;

            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            ImageUtils.drawCircle(canvas, color, SIZE);

            Bitmap busicon = BitmapFactory.decodeResource(mResources, R.drawable.ic_bus);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(busicon, null, new Rect(dL, dL, dL + BUS_SIZE, dL + BUS_SIZE), paint);
            return bitmap;
        }

        class MarkerBitmaps extends LruCache<Integer, Bitmap> {
            public MarkerBitmaps() {
                // The cache holds one bitmap per route, and at least one, as LruCache rejects a max
                // size of zero.
                super(Math.max(1, RouteCore.getCore().getRoutes().size()));
            }

            @Override
            protected Bitmap create(Integer lineId) {
                // LruCache calls create on a cache miss. A line id of zero or below, or one with
                // no matching route, gets the DarkerGray default color.
                Route lineById = lineId > 0 ? RouteCore.getRouteByOriginalId(lineId) : null;
                return getBusIcon(lineById != null ? lineById.getColor() : mDefaultColor);
            }
        }
    }
}
