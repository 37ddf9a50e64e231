/*
 * Checks from Home that each of six image buttons opens its screen and that going back returns to
 * Home. It then removes the active network and checks that find-a-bus keeps the user on Home with
 * a not-connected message.
 */
package pt.beware.mysight.app;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pt.beware.mysight.AppTestCase;
import pt.beware.mysight.PurchaseWebviewActivity;
import pt.beware.mysight.findbus.FindBusActivity;
import pt.beware.mysight.gallery.GalleryListActivity;
import pt.beware.mysight.info.InfoActivity;
import pt.beware.mysight.routes.RouteListActivity;
import pt.beware.mysight.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeButtonsTest extends AppTestCase {

    @Test
    public void homeButtonsOpenTheirScreensAndFindABusNeedsInternet() throws Exception {
        toHome();
        // Each row pairs a view id given to host.click with the activity class that click must
        // bring to the front.
        Object[][] buttons = {{"start_img", RouteListActivity.class}, {"gallery_img", GalleryListActivity.class},
                {"info_img", InfoActivity.class}, {"find_bus_img", FindBusActivity.class},
                {"buy_img", PurchaseWebviewActivity.class}, {"settings_img", SettingsActivity.class}};
        for (Object[] button : buttons) {
            host.click((String) button[0]);
            assertEquals(button[1], host.current().getClass());
            // Back must land on Home before the next pair, so every button is clicked from the
            // same screen.
            host.back();
            assertEquals(Home.class, host.current().getClass());
        }
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network info on Robolectric's ConnectivityManager shadow, the device
        // reads as having no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        // Clicks the view itself rather than through host.click, then lets 200 ms pass before the
        // screen is read.
        host.find("find_bus_img").performClick();
        host.pass(200);
        assertEquals(Home.class, host.current().getClass());
        assertTrue(host.describe(), host.texts().contains("You are not connected to the Internet."));
    }
}
