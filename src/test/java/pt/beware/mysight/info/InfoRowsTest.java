/*
 * Walks Info's rows from Home. Schedules appear under route names; prices open the shop page,
 * whose JavaScript bridge logs one purchase event and returns to Info; contact and terms load
 * their build URLs. The test then makes the schedule endpoint answer null, calls
 * TestApp.resetDatabase, clears the static schedules and launches a second host, which must still
 * show the schedules.
 */
package pt.beware.mysight.info;

import android.webkit.WebView;

import com.renleren.common.TestApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

import pt.beware.mysight.AppHost;
import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.PurchaseWebviewActivity;
import pt.beware.mysight.services.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Info's schedules (kept for later starts), prices (the shop page and its bridge), contact and terms rows. */
public class InfoRowsTest extends FromHome {

    /**
     * The last URL loaded into the current screen's webview, read through its Robolectric shadow.
     */
    private String loadedUrl() {
        return shadowOf((WebView) host.find("webview")).getLastLoadedUrl();
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        host.click("info_img");
        host.click("Schedules");
        // the server's schedules under their routes' names
        assertTrue(host.texts().containsAll(Arrays.asList("Downtown Route", "April to October", "First bus 9 am",
                "Every 25 minutes", "November to March", "Last bus 7 pm", "Lake Route")));
        host.back();

        // the prices come with each sync; the row opens the shop
        assertTrue(servers.content.requests().stream().anyMatch(r -> r.startsWith("pricelisting=true;")));
        host.click("Prices");
        assertTrue(host.current() instanceof PurchaseWebviewActivity);
        assertTrue(loadedUrl(), loadedUrl().startsWith("https://shop.example/WidgetAgent/Products.aspx"));
        // Fetches the object registered under the name Android, the name the page's JavaScript
        // calls.
        PurchaseWebviewActivity.WebAppInterface page = (PurchaseWebviewActivity.WebAppInterface)
                shadowOf((WebView) host.find("webview")).getJavascriptInterface("Android");
        // Calls the bridge as the page would, with string arguments; the check below expects value
        // 700.0, tax 112.0 and total_tickets 2 in one ecommerce_purchase event.
        page.purchase("card", "700.0", "MXN", "112.0", "2");
        // Exactly one matching FirebaseAnalytics log is required, so an event logged twice also
        // fails.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("event ecommerce_purchase")
                && l.msg.contains("value=700.0") && l.msg.contains("tax=112.0") && l.msg.contains("total_tickets=2")).count());
        page.backToApp();
        host.settle();
        assertTrue(host.current() instanceof InfoActivity);

        host.click("Contact");
        assertTrue(host.current() instanceof ContactActivity);
        assertEquals(BuildConfig.CONTACT_URL, loadedUrl());
        host.back();
        host.click("Terms and conditions");
        assertTrue(host.current() instanceof TermsConditionsActivity);
        assertEquals(BuildConfig.TERMS_AND_CONDITIONS_URL, loadedUrl());

        // a later start shows the schedules kept from the last sync
        servers.content.register("schedulelisting", p -> null);
        // a new process: nothing in memory, the database kept
        TestApp.resetDatabase();
        // Nulling the static sSchedules drops the copy held in memory, so the second host cannot
        // show schedules from it.
        Field schedules = Schedule.class.getDeclaredField("sSchedules");
        schedules.setAccessible(true);
        schedules.set(null, null);
        // The second AppHost launches the app again while the schedule endpoint answers null.
        AppHost restarted = new AppHost();
        restarted.launch();
        restarted.click("info_img");
        restarted.click("Schedules");
        assertTrue(restarted.current() instanceof SchedulesActivity);
        assertTrue(restarted.texts().containsAll(Arrays.asList("Downtown Route", "November to March", "Lake Route")));
    }
}
