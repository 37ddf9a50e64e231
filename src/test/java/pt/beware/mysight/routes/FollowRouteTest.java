/*
 * Drives route 1 from the list through GPS fixes placed on its line, checking which stops are
 * entered, where the location dot sits and which audio plays, then leaves the route and resumes it
 * from Home. setUp gives every media player a 5000 ms duration and records each shadow player the
 * app creates. walk reads an entered stop from each new toast and matches players created during a
 * fix against the downloaded audio paths. The entered and played lists grow across all walk calls,
 * so the assertions compare them with prefixes of STOPS and AUDIOS.
 */
package pt.beware.mysight.routes;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.mysight.AppTestCase;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.RouteCore.Utils;
import pt.beware.mysight.app.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Following route 1 with GPS fixes along its line, leaving it running and resuming it from Home. */
public class FollowRouteTest extends AppTestCase {

    /**
     * Audio file names in the order the stops are visited, paired by index with STOPS; played is
     * compared with prefixes of this list.
     */
    private static final List<String> AUDIOS = Arrays.asList("s102_en.mp3", "s150_en.mp3", "s103_en.mp3", "s104_en.mp3",
            "s105_en.mp3", "s106_en.mp3");
    /**
     * Stop names as their entry toasts show them, in visiting order; the size of entered picks the
     * diagram row that walk checks the dot against.
     */
    private static final List<String> STOPS = Arrays.asList("Main Square", "Flower Market", "Saint Matthew Cathedral",
            "Jade Museum", "Hummingbird Theatre", "Poets' Garden");

    /**
     * Shadow of each MediaPlayer the app creates, in creation order, filled by the create listener
     * from setUp; walk inspects only those added during the current fix.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Toast texts of the stops entered so far, kept across walk calls.
     */
    private final List<String> entered = new ArrayList<>();
    private final List<String> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 5000 ms duration and no preparation delay, so a player can
        // be prepared and started from any file path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void fixesAlongTheLineEnterTheStopsInOrderMoveTheDotPlayDownloadedAudioAndTheRouteResumesFromHome() throws Exception {
        toRouteList();
        host.click("Downtown Route");
        // Opening the route starts it at once, shown by the play/stop button being selected.
        assertTrue(host.find("play_stop_button").isSelected());
        List<double[]> line = RouteDriver.line();

        // the first stop: entered, but its audio was not downloaded
        walk(line.subList(0, 1));
        // One fix at the line's first point enters the first stop; the audio is not downloaded
        // yet, so no started player matches a file path.
        assertEquals(STOPS.subList(0, 1), entered);
        assertTrue(played.isEmpty());

        // stop and play again: tracking follows the button
        host.click("play_stop_button");
        // Pressing the button stops location tracking and pressing it again restarts it; the walks
        // below need tracking back on.
        assertFalse(MySightLocationManager.getManager().hasStarted());
        host.click("play_stop_button");
        assertTrue(MySightLocationManager.getManager().hasStarted());

        // The wait polls until the last stop's file exists with content; the assertions below then
        // take all six files as present.
        RouteCoreHelper.downloadAudios();
        host.await("the audio files", () -> Utils.getFullPath("s106_en.mp3").length() > 0);
        // Index on the line of the point matching stop 103's coordinates; walking from index 1
        // through it leaves three stops in entered and the first three file names in played.
        int cathedral = indexOf(line, RouteDriver.at(103));
        walk(line.subList(1, cathedral + 1));
        assertEquals(STOPS.subList(0, 3), entered);
        assertEquals(AUDIOS.subList(0, 3), played);

        // back, "no": Home's start button animates and reopens the route where it was
        host.back();
        // No keeps the route running, which is why Home's start image is an AnimationDrawable and
        // leads back into RouteActivity, not to the list.
        host.press("No");
        assertTrue(host.current() instanceof Home);
        assertTrue(((ImageButton) host.find("start_img")).getDrawable() instanceof AnimationDrawable);
        host.click("start_img");
        assertTrue(host.current() instanceof RouteActivity);
        ViewGroup diagram = (ViewGroup) host.find("points_layout");
        // The resumed route keeps its progress: exactly the first three diagram rows, the stops
        // already entered, are selected.
        for (int i = 0; i < diagram.getChildCount(); i++) assertEquals(i < 3, diagram.getChildAt(i).isSelected());
        // The rest of the line after the cathedral's index completes all six stops and all six
        // audio files, and every row ends up selected.
        walk(line.subList(cathedral + 1, line.size()));
        assertEquals(STOPS, entered);
        assertEquals(AUDIOS, played);
        for (int i = 0; i < diagram.getChildCount(); i++) assertTrue(diagram.getChildAt(i).isSelected());

        // back, "yes": tracking ends and Home has nothing to resume
        host.back();
        // Yes ends the route and returns to the route list; one more back reaches Home, where
        // tracking is off and the start image no longer animates.
        host.press("Yes");
        assertTrue(host.current() instanceof RouteListActivity);
        host.back();
        assertFalse(MySightLocationManager.getManager().hasStarted());
        assertFalse(((ImageButton) host.find("start_img")).getDrawable() instanceof AnimationDrawable);
    }

    /** Fixes at these points; each stop entered (its toast) must bring the dot to its row; each audio playing is noted. */
    private void walk(List<double[]> points) {
        for (double[] point : points) {
            // Counts taken before the fix, so that a new toast and the players created by this fix
            // alone can be told apart.
            int toasts = ShadowToast.shownToastCount(), started = players.size();
            RouteDriver.fix(point);
            // A toast shown during this fix marks a stop entry, and the dot's top margin must
            // centre it on that stop's row: a row at top 200 and height 60 with a dot 20 high
            // gives 200 + (60 - 20) / 2 = 220.
            if (ShadowToast.shownToastCount() > toasts) {
                entered.add(ShadowToast.getTextOfLatestToast());
                View row = ((ViewGroup) host.find("points_layout")).getChildAt(entered.size() - 1);
                View dot = host.current().findViewById(BaseRouteFragment.LOCATION_VIEW_ID);
                assertEquals(row.getTop() + (row.getHeight() - dot.getHeight()) / 2, ((FrameLayout.LayoutParams) dot.getLayoutParams()).topMargin);
            }
            // Only players created during this fix that are in STARTED state count; each is
            // compared with every audio file's full path as a DataSource, so a file outside AUDIOS
            // adds nothing.
            for (ShadowMediaPlayer player : players.subList(started, players.size())) {
                if (player.getState() != ShadowMediaPlayer.State.STARTED) continue;
                for (String name : AUDIOS) {
                    if (DataSource.toDataSource(Utils.getFullPath(name).getPath()).equals(player.getDataSource())) played.add(name);
                }
            }
        }
    }

    /**
     * Position of a point on the line, comparing latitude and longitude within 1e-6 because the
     * line and the stop coordinates are parsed from separate fields of the route; a point that is
     * not on the line fails the test.
     */
    private static int indexOf(List<double[]> line, double[] point) {
        for (int i = 0; i < line.size(); i++) {
            if (Math.abs(line.get(i)[0] - point[0]) < 1e-6 && Math.abs(line.get(i)[1] - point[1]) < 1e-6) return i;
        }
        throw new AssertionError("not on the line");
    }
}
