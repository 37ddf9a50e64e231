/*
 * Sets up the shared RouteCore instance from an options object and wraps its sync, update-check
 * and multimedia download calls with internet checks and a sync UI tied to an activity. Configure
 * stores the instance in the static routeCore field, which the sync, download and update helpers
 * read, so it has to run before them. setupWithPrePopulatedDB places or deletes the area database,
 * then calls Configure and reports a DbState from the stored routes and the DOWNLOADED metadata
 * flag. getClosestStops builds one OriginalStop per originalId from route_points, and the
 * regular-route helpers keep the sequential routes valid for the current language. A background
 * update check that finds changes posts a dialog whose positive button starts a full sync.
 */
package pt.beware.RouteCore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFActivity;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.UI.SyncUI;
import pt.beware.common.BewareApi;
import pt.beware.common.Localization;
import pt.beware.common.SyncState;

/**
 * Static helpers to configure RouteCore and run syncs and downloads.
 * <p/>
 * Use:
 * <p/>
 * <code>
 * routeCore = RouteCoreHelper.Configure(options)
 * </code>
 */
public final class RouteCoreHelper {
    private static final String TAG = CodeUtils.getTag(RouteCoreHelper.class);
    /**
     * Set only by Configure; the sync, download and update helpers use it without a null check.
     */
    protected static RouteCore routeCore;

    private RouteCoreHelper() {
    }

    public enum DbState {ALL_SET, DB_EMPTY, DOWNLOAD_INCOMPLETE, UPDATE_REQUIRED}

    public static class RouteCoreConfigurationOptions {
        public Class<? extends DatabaseHelper> helperClass = DatabaseHelper.class;
        public RouteCore.MODE mode = RouteCore.MODE.ROUTELISTING;
        public EnumSet<Multimedia.Type> typesToAutoDownload = EnumSet.of(Multimedia.Type.IMAGE);
        public String customerId;
        public int appId;
        public BewareApi.ServerType server;
        public Callable<Task<Void>> additionalSync;
    }

    /**
     * The helper class is handed to BaseDatabase and RouteCore before RouteCore.init, so the
     * database layer uses the chosen class from the start. The API is set up only when server, a
     * non-zero appId and customerId are all present. additionalSync is copied even when null,
     * which replaces any earlier value.
     */
    public static RouteCore Configure(RouteCoreConfigurationOptions options) {
        BaseDatabase.DBClass = options.helperClass;
        RouteCore.setHelperClass(options.helperClass);
        routeCore = RouteCore.init(CFApp.getContext(), options.mode);

        if (options.typesToAutoDownload != null) routeCore.limitAutoDownloadTo = options.typesToAutoDownload;
        if (options.server != null && options.appId != 0 && options.customerId != null) {
            // Any server type other than PRODUCTION is mapped to STAGING.
            BewareApi.ServerType server = options.server == BewareApi.ServerType.PRODUCTION? BewareApi.ServerType.PRODUCTION : BewareApi.ServerType.STAGING;
            MySightApi2.Get().setup(server, options.customerId, options.appId);
        }
        RouteCore.additionalSync = options.additionalSync;
        return routeCore;
    }

    /**
     * The overload it calls repeats the SyncUI setup for the same activity, and looks up the
     * latest activity again when this one is null.
     */
    public static void syncWithLoading(Runnable onCompletion) {
        CFActivity latestActivity = CFActivity.getLatestActivity();
        if (latestActivity != null) {
            SyncUI ui = SyncUI.syncDelegateForActivity(latestActivity);
            ui.setOnCompletion(onCompletion);
        }
        syncWithLoading(latestActivity, onCompletion);
    }

    /**
     * Online, onCompletion is not run here; it is only handed to the activity's SyncUI before
     * fullRouteSync starts. Offline, no sync is attempted and onCompletion runs at once, even when
     * no activity was found.
     */
    public static void syncWithLoading(CFActivity activity, Runnable onCompletion) {
        if (activity == null) activity = CFActivity.getLatestActivity();

        if (activity != null) {
            SyncUI ui = SyncUI.syncDelegateForActivity(activity);
            ui.setOnCompletion(onCompletion);
        } else
            Log.w(TAG, "syncWithLoading - activity is null!");

        if (Utils.checkForInternet()) {
            routeCore.fullRouteSync();
        } else {
            // Translations are requested offline only when none are loaded yet.
            if (Localization.isEmpty()) routeCore.getAppTranslations(true);
            if (onCompletion != null) onCompletion.run();
        }
    }

    public static void downloadAudios() {
        if (Utils.checkForInternet()) {
            routeCore.checkMultimedia(EnumSet.of(Multimedia.Type.AUDIO));
        }
    }

    /**
     * When there is no internet nothing happens, not even the SyncUI label setup. Dismissing the
     * loading UI cancels every download queued in FileDownloader, not only the audio ones.
     */
    public static void downloadAudiosWithLoading(CFActivity activity) {
        if (Utils.checkForInternet()) {
            SyncUI ui = SyncUI.syncDelegateForActivity(activity);

            ui.setTempDownloadLabel(Localization.tf(TranslationKeys.DOWNLOAD_AUDIOS));
            ui.setCancelable(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FileDownloader.cancelAll();
                }
            });

            routeCore.checkMultimedia(EnumSet.of(Multimedia.Type.AUDIO));
        }
    }

    public static void checkForUpdatesInBackground() {
        if (NetworkingUtils.hasInternet()) {
            // onSuccess runs the continuation only when checkForUpdates completed without error,
            // so failures are silently dropped.
            routeCore.checkForUpdates().onSuccess(new Continuation<ListUtils.ListComparator<Route>, Void>() {
                @Override
                public Void then(Task<ListUtils.ListComparator<Route>> task) throws Exception {
                    if (task.getResult().hasChanges()) {
                        heyLookAnUpdate();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * One row of the grouped query in getClosestStops; routes holds the route ids as text split
     * from group_concat.
     */
    public static class OriginalStop extends RCLocation {
        private final String[] routes;
        private final String code_name;
        private ArrayList<Route> realRoutes;

        public OriginalStop(double lat, double lng, RCLocation location, int originalId, String[] routes, String code_name) {
            super(lat, lng, location, originalId);
            this.routes = routes;
            this.code_name = code_name;
        }

        /**
         * Built on the first call and then cached, so later changes to the valid routes are not
         * seen. Example: routes {"3","7"} with valid routes 3 and 5 gives [route 3]; id 7 is
         * dropped because it is not valid. Each id must parse as an integer.
         */
        public ArrayList<Route> getRoutes() {
            if (realRoutes == null) {
                ArrayList<Integer> ids = new ArrayList<>(routes.length);
                for (String id : routes) ids.add(Integer.parseInt(id));
                realRoutes = new ArrayList<>();
                for (Route route : RouteCore.getCore().getValidRoutes()) {
                    if (ids.contains(route.getId())) realRoutes.add(route);
                }
            }
            return realRoutes;
        }

        public String getCode_name() {
            return code_name;
        }

        public String getName() {
            return Localization.t(code_name);
        }
    }

    /**
     * Rows are grouped by originalid, so a stop shared by several routes yields one OriginalStop
     * listing all of them. Each stop receives the caller's position as an RCLocation, and the list
     * is sorted by OriginalStop's natural ordering. On SQLException the error is logged and null
     * is returned, so callers must handle null.
     */
    public static List<OriginalStop> getClosestStops(Location loc) {
        final RCLocation rcLocation = new RCLocation(loc);
        GenericRawResults<OriginalStop> rawResults =
                DatabaseHelper.getRoutePointDao().queryRaw("SELECT originalId,lat,lng, group_concat(id_route) as routes, code_name from route_points group by originalid", new RawRowMapper<OriginalStop>() {
                    @Override
                    public OriginalStop mapRow(String[] columnNames, String[] resultColumns) {
                        // Columns are read by position from the SELECT: 0 originalId, 1 lat, 2
                        // lng, 3 routes, 4 code_name; reordering the query needs the same change
                        // here.
                        return new OriginalStop(Double.parseDouble(resultColumns[1]), Double.parseDouble(resultColumns[2]), rcLocation, Integer.parseInt(resultColumns[0]), resultColumns[3].split(","), resultColumns[4]);
                    }
                });

        try {
            List<OriginalStop> stops = rawResults.getResults();
            rawResults.close();
            Collections.sort(stops);
            return stops;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Keeps the order given by getValidRoutesForLanguage.
     */
    public static ArrayList<Route> getRegularRoutes() {
        ArrayList<Route> regularRoutes = new ArrayList<>();
        for (Route route : RouteCore.getValidRoutesForLanguage(Localization.getCurrentLanguage())) {
            if (route.getType() == Route.RouteType.sequential) regularRoutes.add(route);
        }
        return regularRoutes;
    }

    public static ArrayList<Route> getRegularRoutesSorted() {
        ArrayList<Route> regularRoutes = new ArrayList<>();
        for (Route route : RouteCore.getValidRoutesForLanguage(Localization.getCurrentLanguage())) {
            if (route.getType() == Route.RouteType.sequential) regularRoutes.add(route);
        }

        // Ascending num_order using comparisons instead of subtraction; e.g. 2 against 5 gives -1.
        // Collections.sort is stable, so routes with equal num_order keep their language order.
        Collections.sort(regularRoutes, new Comparator<Route>() {
            @Override
            public int compare(Route lhs, Route rhs) {
                return lhs.num_order < rhs.num_order ? -1 : (lhs.num_order == rhs.num_order ? 0 : 1);
            }
        });
        return regularRoutes;
    }

    /**
     * The completion is set on the SyncUI before the internet check, and checkMultimedia with no
     * type filter runs on a background thread.
     */
    public static void downloadImagesWithLoading(CFActivity activity, Runnable onCompletion) {
        SyncUI ui = SyncUI.syncDelegateForActivity(activity);
        ui.setOnCompletion(onCompletion);

        if (Utils.checkForInternet(onCompletion)) {
            CodeUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    routeCore.checkMultimedia();
                }
            });
        }
    }

    /**
     * fresh deletes the area database and always yields DB_EMPTY; otherwise the pre-populated file
     * is placed first. Configure runs in both cases, so the global routeCore points at this area
     * afterwards. UPDATE_REQUIRED is never returned here.
     */
    public static DbState setupWithPrePopulatedDB(String selectedAreaName, boolean fresh, RouteCoreConfigurationOptions options) {
        String dbName = DatabaseHelper.getDbName(selectedAreaName);
        if (fresh) {
            CFApp.getContext().deleteDatabase(dbName);
        } else {
            DatabaseHelper.placePrePopulatedDatabase(dbName, false);
        }

        RouteCoreHelper.Configure(options);
        boolean emptyDb = RouteCore.getInstance().getRoutes().isEmpty() || fresh;

        Log.v(TAG, "DB is empty? " + emptyDb);

        if (emptyDb) {
            return DbState.DB_EMPTY;
        } else {
            Boolean allDownloaded = (Boolean) Metadata.getMetadata().get(RouteCore.DOWNLOADED);
            // A missing flag counts as incomplete: routes present and no DOWNLOADED entry gives
            // DOWNLOAD_INCOMPLETE, while an entry of true gives ALL_SET.
            boolean checkForImages = allDownloaded == null || !allDownloaded;

            Log.v(TAG, "DB All downloaded?? " + allDownloaded);
            Log.v(TAG, "DB checkForImages? " + checkForImages);

            if (checkForImages) {
                return DbState.DOWNLOAD_INCOMPLETE;
            } else {
                return DbState.ALL_SET;
            }
        }
    }

    private static void heyLookAnUpdate() {
        Log.i(TAG, "POSTING AN UPDATE REQUEST DIALOG!");
        // The dialog is built inside CFActivity.post, which supplies the activity it is shown on.
        // Yes starts syncWithLoading on that activity with no completion; No only closes the
        // dialog.
        CFActivity.post(new CFActivity.RunnableOnActivity() {
            @Override
            public void run(final CFActivity activity) {
                Log.i(TAG, "*RUNNING* THE UPDATE REQUEST DIALOG!");
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncWithLoading(activity, null);
                    }
                };

                new AlertDialog.Builder(activity)
                        .setMessage(Localization.t(SHOULD_UPDATE))
                        .setPositiveButton(Localization.t(YES), listener)
                        .setNegativeButton(Localization.t(NO), null)
                        .show();
            }
        });
    }

    /**
     * Localization keys for the update dialog; they are public and not final, so they can be
     * replaced before a dialog is shown.
     */
    public static String SHOULD_UPDATE = "content_update";
    public static String YES = "yes";
    public static String NO = "no";


    /**
     * The private constructor, RegisterNewListener and onEvent all throw RuntimeException; only
     * Die does work, unregistering from the default EventBus.
     */
    @Deprecated
    public static class UpdateListener {
        private static final String TAG = CodeUtils.getTag(UpdateListener.class);


        static void RegisterNewListener() {
            throw new RuntimeException("Deprecated");
        }

        private UpdateListener() {
            throw new RuntimeException("Deprecated");
        }

        public void onEvent(SyncState syncState) {
            throw new RuntimeException("Deprecated");
        }

        public void Die() {
            EventBus.getDefault().unregister(this);
        }
    }
}
