/*
 * Starts the prices and about activities with explicit intents from the current screen. Prices
 * must list the server's products, routes, tickets and peso amounts, and about must load its
 * bundled HTML asset with a version query and the package name.
 */
package pt.beware.mysight.info;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

import java.util.Arrays;

import pt.beware.mysight.AboutActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prices and about screens, which nothing opens in this build, started directly. */
public class UnlinkedScreensTest extends FromHome {

    @Test
    public void pricesAndAboutScreensWork() throws Exception {
        host.current().startActivity(new Intent(host.current(), PricesActivity.class));
        host.settle();
        // the server's products with their routes and tickets, priced in pesos
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Hop on, hop off", "Downtown Route",
                "Lake Route", "48 hours", "$350.00", "Children under 5 ride free", "24 hours", "$250.00",
                "Lake tour", "Single ride", "$120.00", "Children 5 to 10: half price")));
        host.back();

        host.current().startActivity(new Intent(host.current(), AboutActivity.class));
        host.settle();
        String url = shadowOf((WebView) host.find("about")).getLastLoadedUrl();
        // The URL must begin with the asset path and the v= parameter and end with &pck= plus the
        // package name; the version between them is not checked.
        assertTrue(url, url.startsWith("file:///android_asset/about.html?v=") && url.endsWith("&pck=" + host.current().getPackageName()));
    }
}
