package pt.beware.mysight.routes;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.AppHost;
import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the routes area: the way to the route list, and GPS fixes on route 1 of the content server. */
final class RouteDriver {

    private RouteDriver() {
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
        AppHost.simulateFix(latLng[0], latLng[1]);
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
