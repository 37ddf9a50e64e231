/*
 * Drives the route core's sync against ContentServer, a local HTTP server whose listings a test
 * can edit before syncing. startCore, which RouteCoreSessionTest also uses, clears the cached
 * database statics, points MySightApi2 at the server, resets the languages and runs the app's
 * setup. The test registers on the default EventBus, so onEvent collects every SyncState. saw
 * scans that list under its lock, and complete waits on the main looper for a bolts Task and
 * returns its result. Most tests sync first and then read routes, translations, files or DAO
 * counts.
 */
package pt.beware.RouteCore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.renleren.common.CFApp;
import com.renleren.common.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import bolts.Task;
import de.greenrobot.event.EventBus;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.SyncState;
import pt.beware.mysight.Config;
import pt.beware.mysight.RouteCoreSetupHelper;
import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The route core's sync, as the app configures it, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = CFApp.class)
public class RouteCoreSyncTest {

    private ContentServer server;
    /**
     * onEvent fills this list, possibly on another thread, while saw reads it, so both touch it
     * only inside synchronized(events).
     */
    private final List<SyncState> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = startCore();
        EventBus.getDefault().register(this);
    }

    /** An empty database and the route core set up as the app does, against a new content server. */
    static ContentServer startCore() throws Exception {
        // The reset comes first, so this test's new app and data folder don't meet a helper or
        // metadata left by an earlier test.
        TestApp.resetDatabase();
        ContentServer server = new ContentServer();
        // Both endpoints go to the same local server.
        MySightApi2.setEndpoints(server.baseUrl(), server.baseUrl());
        Localization.clearCurrentLanguage();
        Localization.setDefaultLanguage("es-mx");
        // The setup must find the database empty, so each test starts with no routes.
        assertEquals(RouteCoreHelper.DbState.DB_EMPTY, RouteCoreSetupHelper.setupWithPrePopulatedDB());
        return server;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /**
     * EventBus delivers each posted SyncState to this method, which it finds by the onEvent name
     * and the parameter type.
     */
    public void onEvent(SyncState state) {
        synchronized (events) {
            events.add(state);
        }
    }

    private boolean saw(SyncState.State state) {
        synchronized (events) {
            for (SyncState e : events) if (e.state == state) return true;
        }
        return false;
    }

    private static <T> T complete(final Task<T> task) throws Exception {
        TestApp.await("task", new Callable<Boolean>() {
            @Override public Boolean call() { return task.isCompleted(); }
        });
        // The result is read only after isCompleted holds, so this call does not wait.
        return task.getResult();
    }

    private void sync() throws Exception {
        complete(RouteCore.getInstance().fullRouteSync());
    }

    @Test
    public void fullSyncStoresRoutesStopsPoisTranslationsAndImages() throws Exception {
        sync();
        RouteCore core = RouteCore.getInstance();
        // The server lists two routes, and route 1 has six stops.
        assertEquals(2, core.getRoutes().size());
        Route route = core.getRoute(1);
        assertEquals(6, route.getAllStops().size());
        assertFalse(route.getPois().isEmpty());
        assertEquals("Ruta del Centro", Localization.t("Route_name_1"));
        assertEquals(2, core.getValidRoutes().size());
        // Image downloads may still be running when the sync task completes, so the test waits for
        // FILE_DOWNLOAD_END before it looks for the files.
        TestApp.await("image downloads", new Callable<Boolean>() {
            @Override public Boolean call() { return saw(SyncState.State.FILE_DOWNLOAD_END); }
        });
        assertTrue(Utils.getFullPath("r1.png").length() > 0);
        assertTrue(Utils.getFullPath("s101.png").length() > 0);
    }

    @Test
    public void updateCheckNoticesAChangedListing() throws Exception {
        sync();
        // A check right after a sync finds nothing new; once route 2's version is raised on the
        // server, the next check reports changes.
        assertFalse(complete(RouteCore.getInstance().checkForUpdates()).hasChanges());
        server.bumpRouteVersion(2);
        assertTrue(complete(RouteCore.getInstance().checkForUpdates()).hasChanges());
    }

    @Test
    public void seasonsAndCustomDaysDecideWhichRoutesRun() throws Exception {
        JsonArray seasons = new JsonArray();
        seasons.add("summer");
        // Route 1 gets only the "summer" season, so it must be valid on the first date and not on
        // the second; route 2 has no seasons.
        server.route(1).add("seasons", seasons);
        sync();
        // Fixing Locale.UK makes the pattern parse the same way whatever the JVM's default locale
        // is.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
        Route summerRoute = RouteCore.getInstance().getRoute(1);
        Route everyDayRoute = RouteCore.getInstance().getRoute(2);
        assertTrue(CalendarManager.isRouteValidOnDate(summerRoute, day.parse("2026-06-01 10:00")));
        assertFalse(CalendarManager.isRouteValidOnDate(summerRoute, day.parse("2026-12-01 10:00")));
        // 2026-09-16 is the custom day "festivo", which route 2 does not list
        assertTrue(CalendarManager.isRouteValidOnDate(everyDayRoute, day.parse("2026-09-15 15:30")));
        assertFalse(CalendarManager.isRouteValidOnDate(everyDayRoute, day.parse("2026-09-16 15:30")));
    }

    @Test
    public void pointsFromJsonKeepUserTextsAndTypesAndHashById() throws Exception {
        sync();
        // The "yes" label comes from the app's assets and may be loaded after the sync task ends,
        // hence the wait.
        TestApp.await("the asset labels", new Callable<Boolean>() {
            @Override public Boolean call() { return "Sí".equals(Localization.t("yes")); }
        });
        // A user point keeps code_description as its description, and a point with no type becomes
        // OTHER. Both have id 7, and the set finds one through the other, so hashing and equality
        // go by id and not by type or text.
        Point user = new Gson().fromJson("{\"id\":7,\"type\":\"user\",\"code_description\":\"summer\"}", Point.class);
        assertEquals("summer", user.getDescription());
        Point untyped = new Gson().fromJson("{\"id\":7}", Point.class);
        assertEquals(Point.PointType.OTHER, untyped.getType());
        Set<Point> set = new HashSet<>();
        set.add(user);
        assertTrue(set.contains(untyped));
    }

    @Test
    public void fieldsMissingFromTheServerReadAsAbsent() {
        // Absent numbers read as null rather than 0; an activity with no options matches no text;
        // and after performAfterJSONSerialization a stop without conflicts has an empty list, not
        // null.
        Route route = new Gson().fromJson("{\"id_route\":3}", Route.class);
        assertNull(route.getDistance());
        assertNull(route.getDistanceInMeters());
        RouteActivity activity = new Gson().fromJson("{\"id\":13,\"type\":\"info\"}", RouteActivity.class);
        assertNull(activity.getOptionMatchingText("Dos"));
        RoutePoint stop = new Gson().fromJson("{\"id\":107,\"type\":\"Stop\"}", RoutePoint.class);
        stop.performAfterJSONSerialization();
        assertTrue(stop.getConflicts().isEmpty());
    }

    @Test
    public void aRouteTakesItsNewerVersion() {
        Route route = new Gson().fromJson("{\"id_route\":3,\"version\":1}", Route.class);
        // The route is stored first, so the DAO read can show that updateToVersion wrote the new
        // code_name to the database.
        DatabaseHelper.getRouteDao().create(route);
        route.updateToVersion(new Gson().fromJson("{\"id_route\":3,\"version\":2,\"code_name\":\"Route_name_3\"}", Route.class));
        assertEquals(2, route.getVersion());
        assertEquals("Route_name_3", DatabaseHelper.getRouteDao().queryForId(3).code_name);
    }

    @Test
    public void aSharedStopListsOnlyTheRoutesValidToday() throws Exception {
        // Route 1 is limited to a period that has ended, so stop 101, which both routes share,
        // lists only route 2 as valid now.
        server.route(1).addProperty("start_date", "2020-01-01");
        server.route(1).addProperty("end_date", "2020-12-31");
        sync();
        RouteCore core = RouteCore.getInstance();
        Route[] routes = core.getRoutesForPoint(core.getRoute(1).getPointById(101));
        assertEquals(1, routes.length);
        assertEquals(core.getRoute(2), routes[0]);
    }

    @Test
    public void missingMediaOfARouteAreTheFilesNotOnDisk() throws Exception {
        sync();
        TestApp.await("image downloads", new Callable<Boolean>() {
            @Override public Boolean call() { return saw(SyncState.State.FILE_DOWNLOAD_END); }
        });
        Route route = RouteCore.getInstance().getRoute(1);
        // With TEXT_DOWNLOADED set, the image fetched during the sync is not reported missing,
        // while the audio file, which no step downloaded, is.
        route.setDownloadStatus(Route.DownloadStatus.TEXT_DOWNLOADED);
        assertTrue(route.getAllMultimediaReferences().contains("s101.png"));
        Set<String> missing = route.getAllNonExistentMultimediaReferences(null);
        assertFalse(missing.contains("s101.png"));
        assertTrue(missing.contains("s101_es.mp3"));
    }

    @Test
    public void roadbookSyncStoresRoadbooksRoutesAndActivities() throws Exception {
        // Configuring ROADBOOK mode with the app's server, app and customer ids switches RouteCore
        // to the roadbook sync before fullRoadbookSync runs.
        RouteCoreHelper.RouteCoreConfigurationOptions options = new RouteCoreHelper.RouteCoreConfigurationOptions();
        options.helperClass = pt.beware.mysight.AppDatabaseHelper.class;
        options.mode = RouteCore.MODE.ROADBOOK;
        options.server = Config.SERVER;
        options.appId = Config.AppId;
        options.customerId = Config.CustomerID;
        RouteCoreHelper.Configure(options);
        complete(RouteCore.getInstance().fullRoadbookSync());
        assertFalse(saw(SyncState.State.ERROR));
        // The server's roadbook listing gives one roadbook, two routes and three activities.
        assertEquals(1, DatabaseHelper.getRoadbookDao().countOf());
        assertEquals(2, DatabaseHelper.getRouteDao().countOf());
        assertEquals(3, DatabaseHelper.getActivityDao().countOf());
        Roadbook roadbook = DatabaseHelper.getRoadbookDao().queryForAll().get(0);
        assertEquals(Integer.valueOf(2), roadbook.getRoute(2).getId());
        assertTrue(roadbook.isDownloaded());
        // The roadbook's own image is reported as not on disk, while its references also take in
        // r1.png.
        assertTrue(roadbook.getAllNonExistentMultimediaReferences(null).contains("rb1.png"));
        assertTrue(roadbook.getAllMultimediaReferences().contains("r1.png"));
    }

    @Test
    public void pushTokenIsRegisteredAndRemoved() throws Exception {
        // Registering returns an id and the server records the token; removing it leaves the
        // server's token list empty.
        Integer id = complete(MySightApi2.getPushNotificationApi().sendPushNotificationId("token-1"));
        assertNotNull(id);
        assertEquals("token-1", server.tokens().get(0).token);
        complete(MySightApi2.getPushNotificationApi().removePushNotificationId("token-1"));
        assertTrue(server.tokens().isEmpty());
    }

    @Test
    public void syncWithTheServerDownKeepsAssetLabelsAndReportsTheError() throws Exception {
        // With the server stopped before syncing, the sync posts ERROR and stores no routes, but
        // the asset labels still load.
        server.stop();
        sync();
        assertTrue(saw(SyncState.State.ERROR));
        assertTrue(RouteCore.getInstance().getRoutes().isEmpty());
        TestApp.await("the asset labels", new Callable<Boolean>() {
            @Override public Boolean call() { return "Sí".equals(Localization.t("yes")); }
        });
    }
}
