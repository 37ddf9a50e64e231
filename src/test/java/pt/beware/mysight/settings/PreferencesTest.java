package pt.beware.mysight.settings;

import android.view.View;

import org.junit.Test;

import java.lang.reflect.Field;

import pt.beware.RouteCore.UI.AutoStopManager;
import pt.beware.mysight.AppHost;
import pt.beware.mysight.R;
import pt.beware.mysight.app.Home;
import pt.beware.mysight.info.FromHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings → auto-stop time and GPS radius: the choices are applied and kept over a restart. */
public class PreferencesTest extends FromHome {

    private static Field interval() throws Exception {
        Field f = AutoStopManager.class.getDeclaredField("intervalMillis");
        f.setAccessible(true);
        return f;
    }

    private static final int[] TICKS = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5};

    /** Only the chosen option of the screen's first options bears its tick. */
    private static void assertTicked(AppHost host, int options, int chosen) {
        for (int i = 0; i < options; i++) {
            assertEquals(i + 1 == chosen, host.current().findViewById(TICKS[i]).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void autoStopAndGpsRadiusChoicesAreKept() throws Exception {
        host.click("settings_img");
        host.click("Auto-stop time");
        host.click("60 min");
        assertEquals(60 * 60 * 1000, interval().getInt(null));
        host.back();
        host.click("GPS");
        host.click("1000 m");
        host.back();
        host.click("GPS");
        assertTicked(host, 5, 4);

        // a new process: the manager starts without an interval; the app's setup applies the stored one
        interval().setInt(null, -1);
        AppHost restarted = new AppHost();
        restarted.launch();
        assertTrue(restarted.current() instanceof Home);
        assertEquals(60 * 60 * 1000, interval().getInt(null));
        restarted.click("settings_img");
        restarted.click("Auto-stop time");
        assertTicked(restarted, 3, 2);
        restarted.back();
        restarted.click("GPS");
        assertTicked(restarted, 5, 4);
    }
}
