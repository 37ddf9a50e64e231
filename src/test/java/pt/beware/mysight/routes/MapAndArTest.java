/*
 * Follows route 1 with fixes at its stops and checks what the map tab's GoogleMap holds and in
 * what order the AR tab lists its markers. The map is reached through the MapView under the
 * route's map fragment view. Its markers, polylines and info-window listener are read as fields of
 * the GoogleMap object through reflection, so the assertions see the map's live lists. Each fix
 * goes through RouteDriver, which idles the main looper for just over a second.
 */
package pt.beware.mysight.routes;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jwetherell.augmented_reality.data.ARData;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import pt.beware.mysight.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route's map and AR tabs while it is followed. */
public class MapAndArTest extends AppTestCase {

    @Test
    public void mapHoldsTheLineStopsPoisAndUserAndArHoldsTheClosestPoints() throws Exception {
        toRouteList();
        host.click("Downtown Route");
        // A fix at stop 101 before the map opens gives the user's marker a position to start from.
        RouteDriver.fix(RouteDriver.at(101));
        host.click("Map");
        MapView view = RouteDriver.first(((RouteActivity) host.current()).getMap().getView(), MapView.class);
        // A one-element array lets the async callback pass the map out of the lambda, and settle
        // runs that callback.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        host.settle();
        // The map's live marker list; POI markers arrive later, hence the await, and titles reads
        // a copy of the list each time.
        List<Marker> markers = ReflectionHelpers.getField(map[0], "markers");
        host.await("the POI markers", () -> titles(markers).contains("302"));
        // Six stop markers titled by point id, two POI markers and one untitled marker for the
        // user; comparing sets ignores order.
        assertEquals(new HashSet<>(Arrays.asList("101", "102", "103", "104", "105", "106", "301", "302", null)), new HashSet<>(titles(markers)));

        // All the polylines, joined in order, must reproduce route 1's line point for point.
        List<Polyline> lines = ReflectionHelpers.getField(map[0], "polylines");
        List<LatLng> drawn = new ArrayList<>();
        for (Polyline line : lines) drawn.addAll(line.getPoints());
        List<LatLng> expected = new ArrayList<>();
        for (double[] p : RouteDriver.line()) expected.add(new LatLng(p[0], p[1]));
        assertEquals(expected, drawn);

        // the user's marker follows the fixes
        Marker user = markers.get(titles(markers).indexOf(null));
        // The user's marker is the one whose title is null, and it sits at the last fix.
        assertEquals(new LatLng(RouteDriver.at(101)[0], RouteDriver.at(101)[1]), user.getPosition());
        RouteDriver.fix(RouteDriver.at(102));
        assertEquals(new LatLng(RouteDriver.at(102)[0], RouteDriver.at(102)[1]), user.getPosition());

        host.click("Satellite");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());

        // a stop's info window opens its screen
        GoogleMap.OnInfoWindowClickListener info = ReflectionHelpers.getField(map[0], "onInfoWindowClick");
        // Invokes the map's info-window listener with stop 104's marker as a tap would, which
        // opens that stop's PointActivity.
        info.onInfoWindowClick(markers.get(titles(markers).indexOf("104")));
        host.settle();
        assertTrue(host.current() instanceof PointActivity);
        assertTrue(host.texts().contains("Jade Museum"));
        host.back();
        // A point 0.0001 degrees north of stop 102; after the stop screen closes, the same marker
        // object must move there, so the map keeps its user marker across the visit.
        double[] near = {RouteDriver.at(102)[0] + 0.0001, RouteDriver.at(102)[1]};
        RouteDriver.fix(near);
        assertEquals("the user's marker back on the map", new LatLng(near[0], near[1]), user.getPosition());

        // AR: the stops and POIs, nearest first, and again from the user's next place
        host.click("AR");
        assertEquals(Arrays.asList("Flower Market", "Paper Museum", "Main Square", "Saint Matthew Cathedral", "Jade Museum",
                "Poets' Garden", "Lindavista Park", "Hummingbird Theatre"), arNames());
        // Thirty seconds of main-looper time pass before the fix at stop 105, after which that
        // stop and the places near it lead the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        RouteDriver.fix(RouteDriver.at(105));
        assertEquals(Arrays.asList("Hummingbird Theatre", "Lindavista Park", "Jade Museum"), arNames().subList(0, 3));
    }

    /**
     * Marker titles in list order; indexOf(null) on the result locates the user's marker.
     */
    private static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<>();
        for (Marker m : new ArrayList<>(markers)) titles.add(m.getTitle());
        return titles;
    }

    /**
     * AR marker names in ARData's order, trimmed of surrounding spaces before they are compared.
     */
    private static List<String> arNames() {
        List<String> names = new ArrayList<>();
        for (com.jwetherell.augmented_reality.ui.Marker m : ARData.getMarkers()) names.add(m.getName().trim());
        return names;
    }
}
