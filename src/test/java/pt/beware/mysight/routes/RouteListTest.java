/*
 * Rewrites the content server's listing before launch so it holds three routes: route 1 moved
 * behind route 2, and a route 3 copied from route 2, first in order and named in Spanish only. A
 * registered routedescription handler serves route 3 from route 1's data with no points and no
 * POIs, and adds the media base URL to every route it returns. The list must show routes 2 and 1
 * in that order, leave route 3 out, and give each its stop count, duration and buy button as the
 * route allows.
 */
package pt.beware.mysight.routes;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import pt.beware.mysight.AppTestCase;
import pt.beware.mysight.PurchaseWebviewActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.utils.Helper;
import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The route list as Home's start button opens it. */
public class RouteListTest extends AppTestCase {

    @Test
    public void listHoldsTheValidRoutesOfTheLanguageInTheirOrderWithBuyButtonsForBookableOnes() throws Exception {
        // route 1 now comes after route 2; route 3 (first in order) has a name in Spanish only
        JsonObject listing = servers.content.listing();
        // A num_order of 3 for route 1 is what places Downtown second in the list.
        servers.content.route(1).addProperty("num_order", 3);
        // deepCopy leaves route 2's entry as it was while the copy gets route 3's ids, order 0 and
        // its own name code.
        JsonObject third = servers.content.route(2).deepCopy();
        third.addProperty("id_route", 3);
        third.addProperty("originalRouteId", 3);
        third.addProperty("num_order", 0);
        third.addProperty("code_name", "Route_name_3");
        listing.getAsJsonArray("routes").add(third);
        listing.getAsJsonObject("translations").getAsJsonObject("es-mx").addProperty("Route_name_3", "Ruta del Puerto");
        // For routeid 3 the handler loads route_1.json and empties its routePoints and pois
        // arrays; any other id loads its own file, so routeid 2 reads route_2.json.
        servers.content.register("routedescription", p -> {
            JsonObject route = ContentServer.json("route_" + ("3".equals(p.get("routeid")) ? 1 : p.get("routeid")) + ".json").getAsJsonObject();
            if ("3".equals(p.get("routeid"))) {
                route.add("routePoints", new JsonArray());
                route.add("pois", new JsonArray());
            }
            route.addProperty("baseMultimediaUrl", servers.content.mediaUrl());
            return route;
        });

        toRouteList();
        ListView list = (ListView) host.current().findViewById(R.id.list);
        // Two rows only: route 3 is left out even though it comes first in order.
        assertEquals(2, list.getCount());
        View lake = list.getChildAt(0), downtown = list.getChildAt(1);
        assertEquals("Lake Route", text(lake, R.id.route_name));
        assertEquals("5", text(lake, R.id.nr_stops));
        assertEquals("40 min", text(lake, R.id.duration));
        // Lake Route cannot be bought, so its buy button is GONE; Downtown's button is clicked
        // below.
        assertEquals(View.GONE, lake.findViewById(R.id.buy_bt).getVisibility());
        assertEquals("Downtown Route", text(downtown, R.id.route_name));
        assertEquals("6", text(downtown, R.id.nr_stops));
        assertEquals("45 min", text(downtown, R.id.duration));

        downtown.findViewById(R.id.buy_bt).performClick();
        host.settle();
        assertTrue(host.current() instanceof PurchaseWebviewActivity);
        assertEquals(Helper.getBuyURLfromOriginalRouteId(501), host.current().getIntent().getStringExtra(Helper.KEY_BUY_URL));
        // The buy URL for id 501 carries the product id and the language id as query parameters.
        assertTrue(Helper.getBuyURLfromOriginalRouteId(501).contains("IDProduct=501&IDLanguage=2"));
    }

    /**
     * Text of a TextView inside a list row, found by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
