package pt.beware.mysight.info;

import com.jwetherell.augmented_reality.data.ARData;
import com.jwetherell.augmented_reality.ui.Marker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import pt.beware.RouteCore.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Info's tour sales map, find-a-stop AR and the discounts. */
public class MapsAndArTest extends FromHome {

    /** Where the user stands: the main square, a stop of both routes. */
    private static final double LAT = 19.4326, LNG = -99.1332;

    private static List<String> arNames() {
        List<String> names = new ArrayList<>();
        for (Marker m : ARData.getMarkers()) names.add(m.getName().trim());
        return names;
    }

    @Test
    public void tourSalesFindAStopAndDiscounts() throws Exception {
        host.click("info_img");
        host.click("Tour sales");
        assertTrue(host.current() instanceof TourSalesActivity);
        // the points of sale of both routes
        assertEquals(new HashSet<>(Arrays.asList(19.432871, 19.430073)), new HashSet<>(markerLatitudes()));
        host.back();

        host.click("Find a stop");
        host.gps(LAT, LNG);
        assertEquals(Arrays.asList("Main Square", "Flower Market"), arNames());
        host.back();

        host.click("Discounts");
        // nearest first: the restaurant is 320 m away, the café 520 m
        List<String> texts = host.texts();
        assertTrue(texts.indexOf("El Pescador Restaurant") >= 0
                && texts.indexOf("El Pescador Restaurant") < texts.indexOf("La Tetera Café"));
        host.click("Map");
        assertTrue(markerLatitudes().containsAll(Arrays.asList(19.432961, 19.429712)));
        host.click("AR");
        assertTrue(arNames().containsAll(Arrays.asList("El Pescador Restaurant", "La Tetera Café")));
        host.click("List");
        host.click("La Tetera Café");
        assertTrue(host.current() instanceof DiscountActivity);
        assertTrue(host.texts().contains("La Tetera Café"));
        host.click("Map");
        assertTrue(markerLatitudes().contains(19.432961));

        // a route database without stops: find a stop shows none
        DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
        host.back();
        host.back();
        host.click("Find a stop");
        host.gps(LAT, LNG);
        assertTrue(host.current() instanceof FindStopActivity && arNames().isEmpty());
    }
}
