// Stand-in for the bus tracking server (services.API): login tokens, buses moving along the content routes' lines, a stop's next arrivals.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, under {@link #url()} = {@code http://127.0.0.1:<port>/4DriverAPI/Tracking/EquipmentPosition/MySight/}
 * (the value for Config.TRACKING_URL):
 * <ul>
 * <li>{@code POST /4DriverAPI/token}, form {@code grant_type=client_credentials&client_id=<id>}: for the
 * client id given to the constructor, {@code {"access_token":..,"token_type":"bearer","expires_in":86399}};
 * else 400.</li>
 * <li>{@code GET /4DriverAPI/Tracking/EquipmentPosition/MySight/} with {@code Authorization: Bearer <token>}:
 * the buses as BusPosition objects.</li>
 * <li>{@code GET /4DriverAPI/Tracking/ETA/MySight/?lineId=<route originalId>&stopId=<stop originalId>}
 * (bearer): the next arrivals at the stop as ETAResponse objects, of every line that serves it (the
 * line asked for must be one); 404 for an unknown stop or a line that does not serve it.</li>
 * </ul>
 * Each route of the content server's listing is a line (its "mapPoint" LINESTRING); {@link #BUSES_PER_LINE}
 * buses run along it, evenly spaced, at {@link #speed} metres a second, starting again at the line's
 * start after its end. A stop's place on the line is its projection on it; an arrival is the
 * distance a bus still has to go to the stop at that speed, and one round later.
 */
public class TrackingServer {

    public static final int BUSES_PER_LINE = 2;
    private static final double EARTH_RADIUS = 6371000;

    /** Metres a second of every bus. */
    public volatile double speed = 10;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TrackingServer");
        t.setDaemon(true);
        return t;
    });
    private final String clientId;
    private final Set<String> tokens = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final long start = System.currentTimeMillis();
    private long offset;

    /** A route's line: its points (lat, lng), the distance along it at each point, its stops' places. */
    static class Line {
        final int lineId;
        final double[][] points;
        final double[] along;
        final Map<Integer, Double> stops = new HashMap<>();

        Line(int lineId, double[][] points) {
            this.lineId = lineId;
            this.points = points;
            along = new double[points.length];
            for (int i = 1; i < points.length; i++) along[i] = along[i - 1] + metres(points[i - 1], points[i]);
        }

        double length() {
            return along[along.length - 1];
        }

        /** The point at a distance along the line. */
        double[] at(double d) {
            for (int i = 1; i < points.length; i++) {
                if (d <= along[i] || i == points.length - 1) {
                    double seg = along[i] - along[i - 1];
                    double f = seg > 0 ? Math.min(1, Math.max(0, (d - along[i - 1]) / seg)) : 0;
                    return new double[]{points[i - 1][0] + f * (points[i][0] - points[i - 1][0]),
                            points[i - 1][1] + f * (points[i][1] - points[i - 1][1])};
                }
            }
            return points[0];
        }

        /** The distance along the line of the line's point closest to p. */
        double place(double[] p) {
            double best = Double.MAX_VALUE, place = 0;
            double k = Math.cos(Math.toRadians(p[0]));
            for (int i = 1; i < points.length; i++) {
                double[] a = points[i - 1], b = points[i];
                double bx = (b[1] - a[1]) * k, by = b[0] - a[0], px = (p[1] - a[1]) * k, py = p[0] - a[0];
                double len2 = bx * bx + by * by;
                double f = len2 > 0 ? Math.min(1, Math.max(0, (px * bx + py * by) / len2)) : 0;
                double[] q = {a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
                double dist = metres(p, q);
                if (dist < best) {
                    best = dist;
                    place = along[i - 1] + f * (along[i] - along[i - 1]);
                }
            }
            return place;
        }
    }

    /** Starts on a free port of 127.0.0.1, giving tokens to the given client id. */
    public TrackingServer(String clientId) throws IOException {
        this.clientId = clientId;
        for (JsonElement r : ContentServer.json("routelisting.json").getAsJsonObject().getAsJsonArray("routes")) {
            JsonObject route = r.getAsJsonObject();
            JsonObject detail = ContentServer.json("route_" + route.get("id_route").getAsInt() + ".json").getAsJsonObject();
            String wkt = detail.get("mapPoint").getAsString();
            String[] pairs = wkt.substring(wkt.indexOf('(') + 1, wkt.lastIndexOf(')')).split(",");
            double[][] points = new double[pairs.length][];
            for (int i = 0; i < pairs.length; i++) {
                String[] xy = pairs[i].trim().split("\\s+");
                points[i] = new double[]{Double.parseDouble(xy[1]), Double.parseDouble(xy[0])};
            }
            Line line = new Line(route.get("originalRouteId").getAsInt(), points);
            for (JsonElement p : detail.getAsJsonArray("routePoints")) {
                JsonObject stop = p.getAsJsonObject();
                if (!"Stop".equals(stop.get("type").getAsString())) continue;
                line.stops.put(stop.get("originalId").getAsInt(),
                        line.place(new double[]{stop.get("lat").getAsDouble(), stop.get("long").getAsDouble()}));
            }
            lines.add(line);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The address to give the app as Config.TRACKING_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/4DriverAPI/Tracking/EquipmentPosition/MySight/";
    }

    /** Moves the buses' clock (and the arrival times) on, as if that time had passed. */
    public synchronized void advance(long millis) {
        offset += millis;
    }

    /** Stops answering: further connections are refused. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The requests received so far ("METHOD path?query"), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized long now() {
        return System.currentTimeMillis() + offset;
    }

    /** The distance along its line of a line's bus at a time. */
    private double busAt(Line line, int bus, long time) {
        double d = bus * line.length() / BUSES_PER_LINE + speed * (time - start) / 1000.0;
        return d % line.length();
    }

    private JsonArray positions() {
        long time = now();
        String stamp = format(time);
        JsonArray answer = new JsonArray();
        for (Line line : lines) {
            for (int bus = 0; bus < BUSES_PER_LINE; bus++) {
                double d = busAt(line, bus, time);
                double[] p = line.at(d);
                int lastStop = 0;
                double lastPlace = -1;
                for (Map.Entry<Integer, Double> stop : line.stops.entrySet()) {
                    if (stop.getValue() <= d && stop.getValue() > lastPlace) {
                        lastPlace = stop.getValue();
                        lastStop = stop.getKey();
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("AssetId", String.valueOf(90000 + line.lineId * 10 + bus + 1));
                o.addProperty("DeviceModelName", "GPS tracker");
                o.addProperty("EquipmentName", "Bus " + line.lineId + "-" + (bus + 1));
                o.addProperty("LastTimestamp", stamp);
                o.addProperty("LastStopId", lastStop);
                o.addProperty("LineId", line.lineId);
                o.addProperty("Latitude", String.format(Locale.ROOT, "%.6f", p[0]));
                o.addProperty("Longitude", String.format(Locale.ROOT, "%.6f", p[1]));
                answer.add(o);
            }
        }
        return answer;
    }

    /** Null when no line serves the stop or the line asked for is not one of them. */
    private JsonArray arrivals(int lineId, int stopId) {
        long time = now();
        JsonArray answer = new JsonArray();
        boolean lineServes = false;
        for (Line line : lines) {
            Double place = line.stops.get(stopId);
            if (place == null) continue;
            lineServes |= line.lineId == lineId;
            for (int bus = 0; bus < BUSES_PER_LINE; bus++) {
                double toGo = ((place - busAt(line, bus, time)) % line.length() + line.length()) % line.length();
                for (int round = 0; round < 2; round++) {
                    long eta = time + Math.round((toGo + round * line.length()) / speed * 1000);
                    JsonObject o = new JsonObject();
                    o.addProperty("LineId", line.lineId);
                    o.addProperty("NextStop_ETA", format(eta));
                    answer.add(o);
                }
            }
        }
        return lineServes ? answer : null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "").toLowerCase(Locale.ROOT);
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(method + " " + exchange.getRequestURI());
            }
            if (path.equals("/4driverapi/token")) {
                Map<String, String> form = params(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                if (!method.equals("POST")) {
                    send(exchange, 405, error("POST only"));
                } else if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))) {
                    send(exchange, 400, error("invalid_client"));
                } else {
                    String token = UUID.randomUUID().toString();
                    synchronized (this) {
                        tokens.add(token);
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("access_token", token);
                    o.addProperty("token_type", "bearer");
                    o.addProperty("expires_in", 86399);
                    send(exchange, 200, o);
                }
                return;
            }
            boolean positions = path.equals("/4driverapi/tracking/equipmentposition/mysight");
            boolean eta = path.equals("/4driverapi/tracking/eta/mysight");
            if (!positions && !eta) {
                send(exchange, 404, error("No such path " + path));
                return;
            }
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            boolean known;
            synchronized (this) {
                known = auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
            }
            if (!known) {
                send(exchange, 401, error("Authorization has been denied for this request."));
            } else if (positions) {
                send(exchange, 200, positions());
            } else {
                Map<String, String> p = params(query == null ? "" : query);
                JsonArray answer = null;
                try {
                    answer = arrivals(Integer.parseInt(String.valueOf(p.get("lineId"))), Integer.parseInt(String.valueOf(p.get("stopId"))));
                } catch (NumberFormatException e) {
                    send(exchange, 400, error("lineId and stopId must be numbers"));
                    return;
                }
                if (answer == null) send(exchange, 404, error("No line " + p.get("lineId") + " at stop " + p.get("stopId")));
                else send(exchange, 200, answer);
            }
        } finally {
            exchange.close();
        }
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(time));
    }

    private static double metres(double[] a, double[] b) {
        double k = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double dx = Math.toRadians(b[1] - a[1]) * k, dy = Math.toRadians(b[0] - a[0]);
        return EARTH_RADIUS * Math.sqrt(dx * dx + dy * dy);
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        return o;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
