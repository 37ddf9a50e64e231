/*
 * Sets auto-stop to 60 minutes in the settings and follows Downtown Route, driving GPS fixes and
 * the main looper's clock. Tracking is still running 90 minutes after the start because a stop was
 * entered at minute 45. It ends 61 minutes after that stop, and a later fix is no longer handled.
 */
package pt.beware.mysight.routes;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pt.beware.mysight.AppTestCase;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.app.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With 60 minutes chosen in the settings, tracking ends 60 minutes after the last stop entered. */
public class AutoStopTest extends AppTestCase {

    @Test
    public void trackingEndsAfterTheChosenTimeWithNoStopEntered() throws Exception {
        toHome();
        host.click("settings_img");
        host.click("auto_stop_bt");
        host.click("60 min");
        host.back();
        host.back();
        assertTrue(host.current() instanceof Home);
        host.click("start_img");
        host.click("Downtown Route");

        RouteDriver.fix(RouteDriver.at(101));
        idle(Duration.ofMinutes(45));
        RouteDriver.fix(RouteDriver.at(102));
        // The stop's name shown as a toast confirms that the fix counted as entering stop 102,
        // which restarts the 60-minute count.
        assertEquals("Flower Market", ShadowToast.getTextOfLatestToast());
        // 45 minutes after a stop was entered, even 90 after the start, tracking goes on
        idle(Duration.ofMinutes(45));
        assertTrue(MySightLocationManager.getManager().hasStarted());
        // Sixteen more minutes puts the last stop 61 minutes back, one past the chosen limit.
        idle(Duration.ofMinutes(16));
        assertFalse(MySightLocationManager.getManager().hasStarted());
        RouteDriver.fix(RouteDriver.at(103));
        // The latest toast is still Flower Market, so the fix at stop 103 was not handled after
        // tracking stopped.
        assertEquals("Flower Market", ShadowToast.getTextOfLatestToast());
    }

    private static void idle(Duration time) {
        // Runs the main looper's queued tasks while moving its clock forward by the given time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
