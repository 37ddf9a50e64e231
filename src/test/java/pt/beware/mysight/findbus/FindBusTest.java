/*
 * Exercises the live bus map opened from Home. It waits for the tracker's markers, moves the
 * tracking server's clock forward and checks that every bus moved. It hides one line through the
 * filter, taps a stop shared by both lines to count its arrival rows, and checks that no polls are
 * made while the point screen is on top. It then stops the tracking server to see the markers
 * cleared, and removes the network to see Home refuse the map. The helpers click without settling,
 * read the tracker's marker map by reflection, and tap the map at a place.
 */
package pt.beware.mysight.findbus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import stubs.server.TrackingServer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.mysight.AppTestCase;
import pt.beware.mysight.app.Home;
import pt.beware.mysight.routes.PointActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live bus map from Home's find-a-bus button, against the tracking server stand-in. */
public class FindBusTest extends AppTestCase {

    @Test
    public void busesMoveTheFilterHidesALineAStopListsItsArrivalsAndOfflineShowsTheError() throws Exception {
        toHome();
        press("find_bus_img");
        assertEquals(FindBusActivity.class, host.current().getClass());
        // The map is held by reference, so every later wait reads the tracker's live contents.
        final Map<String, Marker> buses = tracker().mMarkers;
        // Both lines must be fully on the map, BUSES_PER_LINE buses each.
        host.await("the buses", () -> buses.size() == 2 * TrackingServer.BUSES_PER_LINE);
        assertTrue(host.texts().toString(), String.valueOf(host.texts()).contains("Last updated at"));

        Map<String, LatLng> before = new HashMap<>();
        // Positions are recorded before the clock moves, so each bus is later compared with its
        // own earlier place.
        for (Map.Entry<String, Marker> bus : buses.entrySet()) before.put(bus.getKey(), bus.getValue().getPosition());
        servers.tracking.advance(30000);
        // The wait succeeds only when every bus is away from its recorded position; a single bus
        // that has not moved keeps it waiting.
        host.await("the buses to move", () -> {
            for (Map.Entry<String, Marker> bus : buses.entrySet()) {
                if (bus.getValue().getPosition().equals(before.get(bus.getKey()))) return false;
            }
            return true;
        });

        // the filter: Lake Route's line and buses hide, Downtown Route's stay
        press("filter");
        press("Lake Route");
        press("route_filter_close_btn");
        // Titles starting with Bus 1- must be visible and all others hidden; the title doubles as
        // the failure message.
        for (Marker bus : buses.values()) assertEquals(bus.getTitle(), bus.getTitle().startsWith("Bus 1-"), bus.isVisible());

        // the first stop of both lines (stop 1001): the next arrivals of each line, then its point screen
        tap(new LatLng(19.4326, -99.1332));
        // The stop's name appearing marks the arrivals as loaded.
        host.await("the arrivals", () -> host.texts().contains("Main Square"));
        List<String> texts = host.texts();
        int rows = 0;
        // Counts texts made of one or more times like 09:15 hrs joined by newlines, such as 09:15
        // hrs\n09:40 hrs; four such rows are expected at this stop.
        for (String text : texts) if (text.matches("\\d\\d:\\d\\d hrs(\n\\d\\d:\\d\\d hrs)*")) rows++;
        assertEquals(texts.toString(), 4, rows);
        press("stop_title");
        assertEquals(PointActivity.class, host.current().getClass());
        host.settle();
        // The count is taken after settling, so only a poll made during the next 11 seconds could
        // change it.
        int requests = servers.tracking.requests().size();
        host.pass(11000);
        assertEquals("no polls behind the point screen", requests, servers.tracking.requests().size());
        // onBackPressed is called on the activity directly, then 500 ms pass before the tracking
        // server is stopped.
        host.current().onBackPressed();
        host.pass(500);

        // a failed poll takes the buses off the map
        servers.tracking.stop();
        // buses::isEmpty reads the same live map, so the wait ends once the tracker has removed
        // every marker.
        host.await("the buses off the map", buses::isEmpty);
        host.back();

        // offline: Home shows the error and stays
        assertEquals(Home.class, host.current().getClass());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        host.find("find_bus_img").performClick();
        assertTrue(host.describe(), host.texts().contains("You are not connected to the Internet."));
        // Settling after the message checks that no screen opens later either.
        host.settle();
        assertEquals(Home.class, host.current().getClass());
    }

    /** Clicks a view or its list row, not waiting for the screen to settle: the map's update time never does. */
    private void press(String idOrText) {
        View view = host.find(idOrText);
        // A list row is clicked through its AdapterView with the row's position and id, so the
        // list's item click listener receives it.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        host.pass(500);
    }

    /**
     * Reads the private mBusTracker field of whatever activity is current, so it only works while
     * FindBusActivity is on top; renaming that field fails here at runtime with
     * NoSuchFieldException.
     */
    private FindBusActivity.BusTracker tracker() throws Exception {
        Field field = FindBusActivity.class.getDeclaredField("mBusTracker");
        field.setAccessible(true);
        return (FindBusActivity.BusTracker) field.get(host.current());
    }

    /** Taps the map where a place is, as a user does. */
    private void tap(LatLng place) {
        final MapView view = (MapView) host.find("mapView");
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Zooming to 19 centred on the place puts it in the middle of the view, where the
                // touch lands.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 19));
                // The tap is a single ACTION_UP at the view's centre with zero down and event
                // times; no down event precedes it.
                view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            }
        });
        // 500 ms pass so the async map callback and the tap's results can run.
        host.pass(500);
    }
}
