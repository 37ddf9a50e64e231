/*
 * Before Home is reached, the content server is told to return an empty schedule list and route
 * descriptions stripped of pos and discount points. The test then checks that each of the three
 * Info rows keeps the user on Info and shows its own empty-contents dialog.
 */
package pt.beware.mysight.info;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.server.ContentServer;

import static org.junit.Assert.assertTrue;

/** Info's rows when the server has no schedules, points of sale or discounts: a dialog each. */
public class NoContentsTest extends FromHome {

    @Override
    protected void serve() {
        servers.content.register("schedulelisting", p -> {
            JsonObject none = new JsonObject();
            none.add("schedules", new JsonArray());
            return none;
        });
        servers.content.register("routedescription", p -> {
            // The description is read from the JSON file chosen by the routeid parameter; for
            // example, routeid 1 reads route_1.json.
            JsonObject route = ContentServer.json("route_" + p.get("routeid") + ".json").getAsJsonObject();
            JsonArray pois = new JsonArray();
            for (JsonElement poi : route.getAsJsonArray("pois")) {
                String type = poi.getAsJsonObject().get("type").getAsString();
                // Keeps every point whose type is neither pos nor discount, so other points still
                // arrive.
                if (!type.equals("pos") && !type.equals("discount")) pois.add(poi);
            }
            route.add("pois", pois);
            // Media links in the returned route point at this server's media URL.
            route.addProperty("baseMultimediaUrl", servers.content.mediaUrl());
            return route;
        });
    }

    @Test
    public void emptyRowsShowADialog() throws Exception {
        host.click("info_img");
        for (String[] row : new String[][]{{"Schedules", "No contents."}, {"Tour sales", "There are no points of sale."},
                {"Discounts", "There are no discounts."}}) {
            host.click(row[0]);
            assertTrue(host.current() instanceof InfoActivity);
            assertTrue(row[1], host.texts().contains(row[1]));
            // OK closes the dialog, so the next row is clicked on Info itself.
            host.press("OK");
        }
    }
}
