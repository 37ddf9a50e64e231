/*
 * End-to-end test of the game reached from the Info screen, driven through AppHost, which launches
 * the app, clicks and types by visible text or view id, and waits with the main looper running.
 * setUp clears GameManager's static instance and GameSetup's setup flag by reflection, so each
 * test sets the game up again, then starts new StandInServers. Their game part accepts tickets,
 * records claims and can unpublish the game. toInfo reaches the Info screen, and play enters an
 * accepted ticket and sends a GPS fix until five markers appear. aimAt feeds the gravity and
 * compass readings that point the phone at point 101.
 */
package pt.beware.bewaregameengine.lib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.bewaregameengine.lib.R;
import pt.beware.bewaregameengine.lib.data.ARData;
import pt.beware.bewaregameengine.lib.game.BewareClient;
import pt.beware.bewaregameengine.lib.game.Game;
import pt.beware.bewaregameengine.lib.game.GameDatabase;
import pt.beware.bewaregameengine.lib.game.GameManager;
import pt.beware.bewaregameengine.lib.game.Translations;
import pt.beware.bewaregameengine.lib.objects.Marker;
import pt.beware.mysight.AppHost;
import pt.beware.mysight.StandInServers;
import pt.beware.mysight.app.GameSetup;
import pt.beware.mysight.info.InfoActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game from the Info screen's Game row, against the game server stand-in: start
 * dialog, ticket, AR screen, a point with a prize, the claim and the prize list.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** Where the player stands: the old town's square. */
    private static final double LAT = 19.4326, LNG = -99.1332;

    private StandInServers servers;
    private final AppHost host = new AppHost();

    /** A new process: the engine and the game's setup start again. */
    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests in one process, so without this reset a
        // later test would reuse an earlier engine.
        Field instance = GameManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field setup = GameSetup.class.getDeclaredField("setup");
        setup.setAccessible(true);
        // setup gets a new flag set to false, so the game's setup runs again in this test.
        setup.set(null, new AtomicBoolean(false));
        servers = new StandInServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void theGameRowOffersThePublishedGameAndARefusedTicketBringsTheError() throws Exception {
        toInfo();
        // the server answering with an error: the row says so, and sets the game up again next time
        String url = BewareClient.PRODUCTION_URL;
        BewareClient.PRODUCTION_URL = url.replace("/handlers/", "/gone/");
        host.click("Game");
        assertTrue(host.texts().contains("Error fetching game."));
        host.press("OK");
        // The player id is read after the failed attempt, so the check below shows the repeated
        // setup kept it.
        String player = GameManager.EQUIPMENT_UID;
        BewareClient.PRODUCTION_URL = url;
        host.click("Game");
        assertTrue(host.texts().contains("TREASURES OF THE OLD TOWN"));
        // the setup run again keeps the player
        assertEquals(player, GameManager.EQUIPMENT_UID);
        Game game = GameDatabase.getGame();
        // The server publishes game 7 with two prizes.
        assertEquals(7, game.getId());
        assertEquals(2, game.getPrizes().size());

        // NOT-SOLD-1 was never accepted, so the server refuses it: a toast appears, no user is
        // set, and the Info screen stays.
        enterTicket("NOT-SOLD-1");
        assertEquals(Translations.t().invalid_number, ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof InfoActivity);
        assertNull(GameManager.getUser());
    }

    @Test
    public void anAcceptedTicketPlaysTheGameWhereAPointWithAPrizeIsWonClaimedAndCounted() throws Exception {
        GameActivity screen = play("TB-0001");
        Set<String> names = new HashSet<String>();
        Marker target = null;
        for (Marker m : ARData.getMarkers()) {
            names.add(m.getName());
            if (m.getName().equals("101")) target = m;
        }
        // One marker per game point, named by its id; 101 is the one aimAt points to.
        assertEquals(new HashSet<String>(Arrays.asList("101", "102", "103", "104", "105")), names);
        // the markers wear the game's icon, scaled to its size
        assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.target_icon_width),
                GameManager.getGameMarker().getWidth());
        // Five credits, the same count play already read from the user.
        assertEquals(5, GameManager.getCredits());

        // the fire button, in the bottom bar's centre column: a tap there with nothing in the
        // sight first
        ViewGroup fire = (ViewGroup) ((ViewGroup) screen.findViewById(1212212)).getChildAt(2);
        fire.performClick();
        aimAt(screen);
        View view = AugmentedReality.augmentedView;
        // Drawing the augmented view onto a bitmap runs its draw pass; the assert shows that after
        // it shot_marker is the marker in the sight.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertSame(target, AugmentedView.shot_marker);
        // The column's second child is pressed while the target is in the sight, which brings the
        // prize dialog.
        fire.getChildAt(1).performClick();
        host.await("the prize", () -> host.dialog() != null && host.dialog().findViewById(R.id.claim_bt) != null);
        assertEquals("Free bus ride", text(host.dialog(), R.id.claim_popup_title));
        // The hit marker is removed from ARData once its prize is shown.
        assertFalse(ARData.getMarkers().contains(target));

        host.click("claim_bt");
        host.type("user_name", "Ana Pérez");
        host.type("user_phone", "5512345678");
        host.type("user_email", "ana@example.com");
        host.click("ok_bt");
        host.await("the answer", () -> host.dialog() != null && host.dialog().findViewById(R.id.message) != null);
        assertEquals(Translations.t().data_sent_go_to_the_support, text(host.dialog(), R.id.message));
        // The recorded claim carries point 101, prize 31, and the name and email typed above.
        assertEquals(1, servers.game.claims().size());
        Map<String, String> claim = servers.game.claims().get(0);
        assertEquals("101", claim.get("idgamepoint"));
        assertEquals("31", claim.get("prize"));
        assertEquals("Ana Pérez", claim.get("name"));
        assertEquals("ana@example.com", claim.get("email"));
        host.click("ok_bt");

        // The Prizes button shows its translation in upper case, so it is clicked by that text.
        host.click(Translations.t().prizes.toUpperCase());
        host.await("the prize list", () -> host.dialog() != null && host.dialog().findViewById(R.id.list) != null
                && host.dialog().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        ListView list = (ListView) host.dialog().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Each row shows its remaining count followed by the prizes_left text.
        assertEquals("2 " + Translations.t().prizes_left,
                text(list.getAdapter().getView(0, null, list), R.id.available_prizes));
        assertEquals("1 " + Translations.t().prizes_left,
                text(list.getAdapter().getView(1, null, list), R.id.available_prizes));
        host.click("ok_bt");

        // Exit asks for confirmation, and ok_bt then returns to the Info screen.
        host.click(Translations.t().exit.toUpperCase());
        host.click("ok_bt");
        assertTrue(host.current() instanceof InfoActivity);
    }

    @Test
    public void aGameThatEndsBeforeItsScreenOpensClosesTheScreen() throws Exception {
        // The ticket is accepted here without play, because this game must end before its screen
        // opens.
        servers.game.acceptTicket("TB-0003");
        grantPermissions();
        toInfo();
        host.click("Game");
        host.click("yes_bt");
        host.type("ticket_nr_et", "TB-0003");
        // the user registered, the game screen not yet open: the game ends
        host.find("ok_bt").performClick();
        long end = System.currentTimeMillis() + 30000;
        while (GameManager.getUser() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        servers.game.setPublished(false);
        // Settling then opens the game screen, which finds the game ended, shows game_ended and
        // returns to Info after ok_bt.
        host.settle();
        assertTrue(host.current() instanceof GameActivity);
        assertEquals(Translations.t().game_ended, text(host.dialog(), R.id.message));
        host.click("ok_bt");
        assertTrue(host.current() instanceof InfoActivity);
    }

    @Test
    public void aTapWhileThePointIsRegisteredIsIgnoredAndARejectedClaimIsNotShownAsSent() throws Exception {
        GameActivity screen = play("TB-0002");
        Marker target = null;
        for (Marker m : ARData.getMarkers()) {
            if (m.getName().equals("101")) target = m;
        }
        ViewGroup fire = (ViewGroup) ((ViewGroup) screen.findViewById(1212212)).getChildAt(2);
        aimAt(screen);
        View view = AugmentedReality.augmentedView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // This first press, with 101 in the sight, sends the point to the server.
        fire.getChildAt(1).performClick();
        // turned south before the answer (the compass readings are smoothed), the player taps the
        // column again
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        // By aimAt's formula a reading (0, -30, 30) means cos h = -1, so h = 180°, south; thirty
        // readings outweigh the smoothing and move the sight off 101.
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                    .setValues(new float[]{0, -30, 30}).build());
        }
        view.draw(canvas);
        // This tap comes after the turn and before the answer; only one prize dialog follows, and
        // the marker is gone.
        fire.performClick();
        host.await("the prize", () -> host.dialog() != null && host.dialog().findViewById(R.id.claim_bt) != null);
        assertFalse(ARData.getMarkers().contains(target));

        // the server answers the claim with a refusal
        host.click("claim_bt");
        host.type("user_name", "Ana Pérez");
        host.type("user_phone", "5512345678");
        host.type("user_email", "ana@example.com");
        // A second server answers every request with the five bytes FALSE; PRODUCTION_URL is
        // swapped just around the click that sends the claim, so only the claim request reaches
        // it.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 5);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("FALSE".getBytes());
            }
        });
        refusing.start();
        String url = BewareClient.PRODUCTION_URL;
        BewareClient.PRODUCTION_URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/?Request=";
        host.find("ok_bt").performClick();
        BewareClient.PRODUCTION_URL = url;
        host.await("the answer", () -> host.dialog() != null && host.dialog().findViewById(R.id.message) != null);
        refusing.stop(0);
        // A FALSE answer gives the try-again message instead of the sent one.
        assertEquals(Translations.t().unable_send_data_try_again_screen, text(host.dialog(), R.id.message));
        host.click("ok_bt");
        host.click(Translations.t().exit.toUpperCase());
        host.click("ok_bt");
    }

    /**
     * From the launcher to the Info screen. The first test of the process gets the first run
     * (language, sync, audio offer); the app's statics keep later tests past it.
     */
    private void toInfo() throws Exception {
        host.launch();
        if (host.texts().contains("English")) {
            host.click("English");
            // The first run shows the audio offer only after the language choice and sync, hence
            // the wait for "No".
            host.await("the audio offer", () -> host.texts().contains("No"));
            host.press("No");
        }
        host.click("info_img");
    }

    private void enterTicket(String ticket) {
        host.click("yes_bt");
        host.type("ticket_nr_et", ticket);
        host.click("ok_bt");
    }

    private static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** From the Info screen's Game row to the game screen with its markers, after a GPS fix. */
    private GameActivity play(String ticket) throws Exception {
        servers.game.acceptTicket(ticket);
        grantPermissions();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer and magnetic sensors are added before the app launches, so the game
        // screen can register listeners for them that aimAt's events reach.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        toInfo();
        host.click("Game");
        enterTicket(ticket);
        GameActivity screen = (GameActivity) host.current();
        assertEquals(5, GameManager.getUser().getNumberCredits());
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The fix is sent only after the screen has asked for GPS updates, so it has a listener.
        host.await("the GPS", () -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        host.gps(LAT, LNG);
        // The markers appear only after the fix, once the game points have loaded.
        host.await("the points", () -> ARData.getMarkers().size() == 5);
        return screen;
    }

    /** Holds the phone upright, its camera towards point 101: gravity and compass readings. */
    private static void aimAt(Activity screen) {
        Location here = new Location("");
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        Location there = new Location("");
        there.setLatitude(19.4352);
        there.setLongitude(-99.1332);
        // Point 101 has the player's longitude and a higher latitude, so its true bearing is about
        // 0°; the compass reads magnetic north, so the heading is the bearing minus the
        // declination there.
        float declination = new GeomagneticField((float) LAT, (float) LNG, 0,
                System.currentTimeMillis()).getDeclination();
        double heading = Math.toRadians(here.bearingTo(there) - declination);
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        // Gravity of 9.81 along +y is the reading of a phone held upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 9.81f, 0}).build());
        // The field vector (-30 sin h, -30, -30 cos h) encodes heading h; at h = 0 it gives (0,
        // -30, -30).
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{(float) (-30 * Math.sin(heading)), -30,
                        (float) (-30 * Math.cos(heading))}).build());
    }

    /**
     * Dialog and View each have their own findViewById, so each gets its own overload.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
