package pt.beware.mysight.routes;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.AppHost;
import pt.beware.mysight.app.Home;
import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the routes area: the way to the route list, and GPS fixes on route 1 of the content server. */
final class RouteDriver {

    private RouteDriver() {
    }

    /** Launch → English → "No" to the audio offer: Home. */
    static void toHome(AppHost host) throws Exception {
        host.launch();
        host.click("English");
        host.await("the audio offer", () -> host.current() instanceof Home && host.dialog() != null);
        host.press("No");
    }

    /** Home's start button: the route list. */
    static void toRouteList(AppHost host) throws Exception {
        toHome(host);
        host.click("start_img");
    }

    /** Route 1's line ("mapPoint"), as {lat, lng} pairs. */
    static List<double[]> line() {
        String wkt = ContentServer.json("route_1.json").getAsJsonObject().get("mapPoint").getAsString();
        List<double[]> points = new ArrayList<>();
        for (String p : wkt.substring(wkt.indexOf('(') + 1, wkt.indexOf(')')).split(",")) {
            String[] lngLat = p.trim().split(" ");
            points.add(new double[]{Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])});
        }
        return points;
    }

    /** Where a point of route 1 stands, as {lat, lng}. */
    static double[] at(int pointId) {
        for (JsonElement e : ContentServer.json("route_1.json").getAsJsonObject().getAsJsonArray("routePoints")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsInt() == pointId) return new double[]{p.get("lat").getAsDouble(), p.get("long").getAsDouble()};
        }
        throw new IllegalArgumentException("no point " + pointId);
    }

    /** One GPS fix, then a second and a bit of the main looper's time (fixes come at most once a second). */
    static void fix(double[] latLng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latLng[0]);
        fix.setLongitude(latLng[1]);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The first view of this type under the given one, or null. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
