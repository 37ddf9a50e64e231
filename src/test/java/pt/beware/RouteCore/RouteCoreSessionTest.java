/*
 * Each test starts from RouteCoreSyncTest.startCore, which empties the database and points the API
 * at a new ContentServer, and stops that server afterward. The entry tests build SessionEntry
 * objects from JSON strings and read them back as typed objects, lists and maps of lists. The
 * tests that need routes call syncedRoute, which runs a full sync, waits for it on the main looper
 * and returns route 1. The map test drives the bridge through setOptions and then checks its
 * markers through a small subclass.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renleren.common.CFActivity;
import com.renleren.common.CFApp;
import com.renleren.common.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.SyncUI;
import pt.beware.mysight.R;
import pt.beware.mysight.RouteCoreGoogleMapBridge;
import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sessions and their stored entries, route positioning, the map bridge and the sync dialog. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = CFApp.class)
public class RouteCoreSessionTest {

    /**
     * A bare CFActivity subclass, so that setup gives the SyncUI dialog an activity to appear on.
     */
    public static class Host extends CFActivity {
    }

    /**
     * Matches the {"stop": n} objects held in the entries, so that Gson can map them.
     */
    static class Visit {
        int stop;
    }

    /**
     * Exposes whether the bridge holds a marker for a point, by looking up pointsByTitle under the
     * point's id as a string.
     */
    static class Bridge extends RouteCoreGoogleMapBridge {
        Bridge(View view, GoogleMap map) {
            super(view, map);
        }

        boolean shows(Point point) {
            return pointsByTitle.containsKey(String.valueOf(point.getId()));
        }
    }

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = RouteCoreSyncTest.startCore();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Route syncedRoute() throws Exception {
        // await keeps idling the main looper until the task reports completion, so any main-thread
        // steps of the sync can run before route 1 is read.
        final Task<Void> sync = RouteCore.getInstance().fullRouteSync();
        TestApp.await("the sync", sync::isCompleted);
        return RouteCore.getInstance().getRoute(1);
    }

    @Test
    public void entriesReadTheirObjectsAsTheirType() {
        // The entries are made with a null session, and the reads use only the stored JSON text.
        SessionEntry last = new SessionEntry(null, "last", "{\"stop\":102}");
        assertEquals(102, last.get(new TypeToken<Visit>() {}).stop);
        SessionEntry visits = new SessionEntry(null, "visits", "[{\"stop\":101},{\"stop\":102}]");
        assertEquals(101, visits.getAsArray(Visit.class).get(0).stop);
    }

    @Test
    public void mapOfListsRemovesAKeyAndReturnsItsList() {
        // JSON object keys are strings, so the map is read with String keys, and remove returns
        // the list that was held under the key.
        SessionEntry entry = new SessionEntry(null, "visits", "{\"101\":[\"a\",\"101\"],\"102\":[\"101\"]}");
        SessionMapArrayEntry<String, String> map = entry.getAsMapOfLists(new TypeToken<HashMap<String, List<String>>>() {});
        assertEquals(Arrays.asList("a", "101"), map.remove("101"));
        assertFalse(map.containsKey("101"));
        assertEquals(Arrays.asList("101"), map.get("102"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void mapOfListsWithoutATypeReadsItsStoredValue() {
        SessionMapArrayEntry<String, String> map = new SessionMapArrayEntry<>(new SessionEntry(null, "visits", "{\"101\":[\"a\"]}"));
        assertEquals(Arrays.asList("a"), map.get("101"));
    }

    @Test
    public void entriesReadBeforeTheSessionIsStoredLoadOnceItIs() throws Exception {
        // A session not yet stored has no entries; once create stores it, getOrCreateEntry writes
        // an entry that the DAO query then finds.
        Session session = new Session("trip", null, new Date());
        assertTrue(session.getEntries().isEmpty());
        DatabaseHelper.getSessionDao().create(session);
        session.getOrCreateEntry("stop", "101");
        assertEquals("101", DatabaseHelper.getSessionEntryDao().queryForAll().get(0).getValue());
    }

    @Test
    public void readingEntriesThroughAnEntrysSessionKeepsTheSession() throws Exception {
        Session session = RouteCore.newSession("trip", null);
        session.getOrCreateEntry("stop", "101");
        // This entry comes straight from the DAO, yet its session still reaches the other entries
        // and keeps its stored name.
        SessionEntry stored = DatabaseHelper.getSessionEntryDao().queryForAll().get(0);
        assertNotNull(stored.getSession().getEntry("stop"));
        assertEquals("trip", DatabaseHelper.getSessionDao().queryForId(session.getId()).getName());
    }

    @Test
    public void aSyncAfterAFailedOneReportsItsSuccess() {
        Robolectric.buildActivity(Host.class).setup();
        // begin, error and end act out a failed sync; idling five seconds of looper time lets the
        // completion callback run once. A second begin and end with no error must then show the
        // success view.
        SyncUI ui = new SyncUI(false);
        final int[] completions = {0};
        ui.setOnCompletion(() -> completions[0]++);
        ui.begin();
        ui.error("server down");
        ui.end();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, completions[0]);
        ui.begin();
        ui.end();
        assertEquals(View.VISIBLE, CFActivity.getDialogOnLatestActivity().findViewById(R.id.cf_loading_success).getVisibility());
    }

    @Test
    public void aBlockedRoutePointIsNotEnteredFromInsideItsRadius() throws Exception {
        // The audio point 150 waits for the last stop, 106.
        server.register("routedescription", p -> {
            // Serves the route file with the media URL set to this server, and adds 106 to the
            // conflicts of the third route point so that point 150 waits for stop 106.
            JsonObject route = ContentServer.json("route_" + p.get("routeid") + ".json").getAsJsonObject();
            route.addProperty("baseMultimediaUrl", server.mediaUrl());
            route.getAsJsonArray("routePoints").get(2).getAsJsonObject().getAsJsonArray("conflicts").add(106);
            return route;
        });
        RoutePositioning positioning = RoutePositioning.initWithRoute(syncedRoute());
        positioning.startCircle();
        // Straight to the point, and then along the route: stops 101 and 102, then the point.
        for (double longitude : new double[] {-99.12939, -99.1332, -99.130723, -99.12939}) {
            Location fix = new Location("gps");
            fix.setLatitude(19.4326);
            fix.setLongitude(longitude);
            positioning.onLocationChanged(fix);
            // Checked after every fix, including the first and last, which lie on point 150
            // itself, while stop 101 still ends up VISITED.
            assertEquals(RoutePositioning.PointStatus.NOT_VISITED, positioning.getStatusByID(150));
        }
        assertEquals(RoutePositioning.PointStatus.VISITED, positioning.getStatusByID(101));
    }

    @Test
    public void settingTheMapUpAgainStopsEveryEarlierLoad() throws Exception {
        Route route = syncedRoute();
        MapView view = new MapView(RuntimeEnvironment.getApplication());
        final GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback; idling the looper delivers it into map[0] before the
        // bridge is built.
        view.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        Bridge bridge = new Bridge(view, map[0]);
        BaseRouteCoreGoogleMapBridge.RCMapOptions withDiscounts = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayRoute(route);
        withDiscounts.points = route.getPoisOfType(Point.PointType.discount);
        // The route with its discount points is set first, then immediately replaced by options
        // with no points.
        bridge.setOptions(withDiscounts);
        BaseRouteCoreGoogleMapBridge.RCMapOptions nothingYet = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPointAndPois(null);
        nothingYet.points = new ArrayList<Point>();
        bridge.setOptions(nothingYet);
        final CountDownLatch loadsDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one after another, so once this countdown has run, every
        // task queued before it has finished; the idle then delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(loadsDone::countDown);
        assertTrue(loadsDone.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // A POI of the route must not be on the map, since the last options asked for no points.
        assertFalse(bridge.shows(route.getPoisOfType(Point.PointType.POI).get(0)));
    }
}
