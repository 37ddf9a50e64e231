package pt.beware.bewaregameengine.lib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import pt.beware.bewaregameengine.lib.R;
import pt.beware.bewaregameengine.lib.data.ARData;
import pt.beware.bewaregameengine.lib.game.BewareClient;
import pt.beware.bewaregameengine.lib.game.Game;
import pt.beware.bewaregameengine.lib.game.GameConfig;
import pt.beware.bewaregameengine.lib.game.GameDatabase;
import pt.beware.bewaregameengine.lib.game.GameManager;
import pt.beware.bewaregameengine.lib.game.Translations;
import pt.beware.bewaregameengine.lib.objects.Marker;
import stubs.server.game.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game (job 27) against the game server stand-in: start dialog, ticket, AR screen, a point
 * with a prize, the claim and the prize list.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** Where the player stands: the old town's square. */
    private static final double LAT = 19.4326, LNG = -99.1332;

    private static GameServer server;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
        BewareClient.PRODUCTION_URL = server.url();
        BewareClient.STAGING_URL = server.url();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test is a new start of the app: the engine sets itself up again. */
    @Before
    public void newProcess() throws Exception {
        Field instance = GameManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        // the answers still on their way reach this test's engine, not the next one's
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void thePublishedGameIsStoredAndOffered() {
        openGame();
        Game game = GameDatabase.getGame();
        assertEquals(7, game.getId());
        assertEquals(2, game.getPrizes().size());
        assertEquals("TREASURES OF THE OLD TOWN", text(ShadowDialog.getLatestDialog(), R.id.title));
    }

    @Test
    public void aRefusedTicketBringsTheError() {
        Activity host = openGame();
        enterTicket("NOT-SOLD-1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Translations.t().invalid_number, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(GameManager.getUser());
    }

    @Test
    public void anAcceptedTicketOpensTheGameScreenWithThePointsAsMarkers() {
        play("TB-0001");
        Set<String> names = new HashSet<String>();
        for (Marker m : ARData.getMarkers())
            names.add(m.getName());
        assertEquals(new HashSet<String>(Arrays.asList("101", "102", "103", "104", "105")), names);
        // the markers wear the game's icon, scaled to its size
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.target_icon_width), GameManager.getGameMarker().getWidth());
        assertEquals(5, GameManager.getCredits());
    }

    @Test
    public void aPointWithAPrizeIsWonClaimedAndCountedInThePrizeList() {
        GameActivity screen = play("TB-0002");
        Marker target = null;
        for (Marker m : ARData.getMarkers())
            if (m.getName().equals("101"))
                target = m;
        View view = AugmentedReality.augmentedView;
        // the fire button, in the bottom bar's centre column: a tap there with nothing in the
        // sight first
        ViewGroup fire = (ViewGroup) ((ViewGroup) screen.findViewById(1212212)).getChildAt(2);
        fire.performClick();
        aimAt(screen, target);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888)));
        assertSame(target, AugmentedView.shot_marker);
        fire.getChildAt(1).performClick();
        waitFor(() -> dialogWith(R.id.claim_bt) != null);
        assertEquals("Free bus ride", text(dialogWith(R.id.claim_bt), R.id.claim_popup_title));
        assertFalse(ARData.getMarkers().contains(target));

        dialogWith(R.id.claim_bt).findViewById(R.id.claim_bt).performClick();
        Dialog details = dialogWith(R.id.user_email);
        ((EditText) details.findViewById(R.id.user_name)).setText("Ana Pérez");
        ((EditText) details.findViewById(R.id.user_phone)).setText("5512345678");
        ((EditText) details.findViewById(R.id.user_email)).setText("ana@example.com");
        details.findViewById(R.id.ok_bt).performClick();
        waitFor(() -> dialogWith(R.id.message) != null);
        assertEquals(Translations.t().data_sent_go_to_the_support,
                text(dialogWith(R.id.message), R.id.message));
        assertEquals(1, server.claims().size());
        Map<String, String> claim = server.claims().get(0);
        assertEquals("101", claim.get("idgamepoint"));
        assertEquals("31", claim.get("prize"));
        assertEquals("Ana Pérez", claim.get("name"));
        assertEquals("ana@example.com", claim.get("email"));

        // the prize list: the top bar's prizes row
        ViewGroup top = (ViewGroup) screen.findViewById(1212213);
        ((ViewGroup) top.getChildAt(1)).getChildAt(1).performClick();
        waitFor(() -> dialogWith(R.id.list) != null
                && dialogWith(R.id.list).findViewById(R.id.list).getVisibility() == View.VISIBLE);
        ListView list = (ListView) dialogWith(R.id.list).findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 " + Translations.t().prizes_left,
                text(list.getAdapter().getView(0, null, list), R.id.available_prizes));
        assertEquals("1 " + Translations.t().prizes_left,
                text(list.getAdapter().getView(1, null, list), R.id.available_prizes));
    }

    @Test
    public void aGameThatHasEndedClosesTheGameScreen() {
        server.acceptTicket("TB-0003");
        Activity host = openGame();
        enterTicket("TB-0003");
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        server.setPublished(false);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
            ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup();
            screens.add(screen);
            waitFor(() -> dialogWith(R.id.message) != null);
            assertEquals(Translations.t().game_ended, text(dialogWith(R.id.message), R.id.message));
            dialogWith(R.id.message).findViewById(R.id.ok_bt).performClick();
            assertTrue(screen.get().isFinishing());
        } finally {
            server.setPublished(true);
        }
    }

    /**
     * Info → Game, as GameSetup.checkAndShowGame(activity, true) runs it: the engine set up, the
     * published game fetched, its start dialog shown. (To become a click on the Info screen's Game
     * row once that screen exists.)
     */
    private Activity openGame() {
        ActivityController<Activity> info = Robolectric.buildActivity(Activity.class).setup();
        screens.add(info);
        final Activity host = info.get();
        Translations.setTranslations(new Translations(host.getResources()));
        GameConfig.production = true;
        GameManager.init(host.getApplicationContext(), "YOUR_GAME_ID",
                UUID.randomUUID().toString(), false);
        GameManager.fetchPublishedGame(new GameManager.GameFetchCallback() {
            @Override
            public void onGameFetch(Game g) {
                GameManager.showGameDialog(host);
            }

            @Override
            public void onError() {
                fail("error fetching the game");
            }

            @Override
            public void onNoGame() {
                fail("no game");
            }
        });
        waitFor(() -> dialogWith(R.id.yes_bt) != null);
        return host;
    }

    private void enterTicket(String ticket) {
        dialogWith(R.id.yes_bt).findViewById(R.id.yes_bt).performClick();
        Dialog dialog = dialogWith(R.id.ticket_nr_et);
        ((EditText) dialog.findViewById(R.id.ticket_nr_et)).setText(ticket);
        dialog.findViewById(R.id.ok_bt).performClick();
    }

    /** From the start dialog to the game screen with its markers, after a GPS fix. */
    private GameActivity play(String ticket) {
        server.acceptTicket(ticket);
        Activity host = openGame();
        enterTicket(ticket);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, GameManager.getUser().getNumberCredits());

        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<GameActivity> screen =
                Robolectric.buildActivity(GameActivity.class, intent).setup();
        screens.add(screen);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> ARData.getMarkers().size() == 5);
        return screen.get();
    }

    /** Holds the phone upright, its camera towards the marker: gravity and compass readings. */
    private static void aimAt(Activity screen, Marker target) {
        Location here = new Location("");
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        Location there = new Location("");
        there.setLatitude(19.4352);
        there.setLongitude(-99.1332);
        float declination = new GeomagneticField((float) LAT, (float) LNG, 0,
                System.currentTimeMillis()).getDeclination();
        double heading = Math.toRadians(here.bearingTo(there) - declination);
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 9.81f, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{(float) (-30 * Math.sin(heading)), -30,
                        (float) (-30 * Math.cos(heading))}).build());
    }

    private static Dialog dialogWith(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
