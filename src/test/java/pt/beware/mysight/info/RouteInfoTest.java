/*
 * From Info's route list, opens Downtown Route's info and checks its description. It pages the
 * stop gallery to its second item and opens that stop's point screen. Then it checks that the
 * Route tab lists every stop and that the Map tab has a marker at each stop's latitude.
 */
package pt.beware.mysight.info;

import org.junit.Test;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.utils.Gallery;

import static org.junit.Assert.assertTrue;

/** Info → Routes → a route's info screen: description with the stop gallery, diagram, map. */
public class RouteInfoTest extends FromHome {

    @Test
    public void routeRowOpensTheRouteInfo() throws Exception {
        host.click("info_img");
        host.click("Routes");
        host.click("Downtown Route");
        Route route = RouteCore.getRouteByOriginalId(1);
        assertTrue(host.current() instanceof RouteInfoActivity);
        assertTrue(host.texts().contains(route.getDescription()));

        // the gallery's second page is the route's second stop, and opens it
        Gallery gallery = (Gallery) host.find("internal_gallery");
        // Moves to index 1 without animation; the name it should show is the stop at index 1 of
        // getAllStops.
        gallery.setCurrentItem(1, false);
        host.settle();
        String second = route.getAllStops().valueAt(1).getName();
        assertTrue(host.texts().contains(second));
        // The page is found by the integer tag 1, the same index just made current.
        gallery.findViewWithTag(1).performClick();
        host.settle();
        assertTrue(host.current() instanceof PointActivity);
        assertTrue(host.texts().contains(second));
        host.back();

        host.click("Route");
        for (int i = 0; i < route.getAllStops().size(); i++) {
            assertTrue(host.texts().contains(route.getAllStops().valueAt(i).getName()));
        }
        host.click("Map");
        for (int i = 0; i < route.getAllStops().size(); i++) {
            RoutePoint stop = route.getAllStops().valueAt(i);
            // The latitudes are compared with exact double equality, so the marker and the stop
            // must carry the same value.
            assertTrue(stop.getName(), markerLatitudes().contains(stop.getLat()));
        }
    }
}
