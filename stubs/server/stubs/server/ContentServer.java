// Stand-in for the content server (BewareApi's JsonProtocolHandler protocol), answering from stubs/server/data/content.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves {@code GET <base>/handlers/JsonProtocolHandler.ashx?Request=[name=true;key=value;...]}
 * (one or more slashes before "handlers") and the media files under {@code <base>/media/}.
 * Each request name maps to a {@link Handler}; later stand-ins add theirs with {@link #register}.
 */
public class ContentServer {

    /** Answers one request; params hold the request's key=value pairs. Null means "not found". */
    public interface Handler {
        JsonElement handle(Map<String, String> params) throws Exception;
    }

    /** A registered push token. */
    public static class Token {
        public final int id;
        public final String token, operatingSystem, applicationId, customerId;

        Token(int id, String token, String operatingSystem, String applicationId, String customerId) {
            this.id = id;
            this.token = token;
            this.operatingSystem = operatingSystem;
            this.applicationId = applicationId;
            this.customerId = customerId;
        }
    }

    public static final File DATA = new File(System.getProperty("basedir", "."), "stubs/server/data/content");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ContentServer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Token> tokens = new ArrayList<>();
    private int lastTokenId;
    private final JsonObject listing = json("routelisting.json").getAsJsonObject();

    /** Starts on a free port of 127.0.0.1. */
    public ContentServer() throws IOException {
        this(0);
    }

    /** Starts on the given port of 127.0.0.1 (0: a free one). */
    public ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        register("translationlabels", p -> json("translationlabels.json"));
        register("routelisting", p -> withMediaUrl(listing.deepCopy()));
        register("routedescription", p -> withMediaUrl(routeFile("route_", p)));
        register("activitiesresponse", p -> routeFile("activities_", p));
        register("roadbooklisting", p -> roadbooks());
        register("registertoken", this::registerToken);
        register("removetoken", this::removeToken);
        register("pricelisting", p -> json("prices.json"));
        register("schedulelisting", p -> json("schedules.json"));
        register("validatepin", p -> refusedPin());
        server.start();
    }

    /** The address to give the app as its server URL, e.g. "http://127.0.0.1:40123/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The multimedia base URL that the answers carry. */
    public String mediaUrl() {
        return baseUrl() + "media/";
    }

    public synchronized void register(String request, Handler handler) {
        handlers.put(request.toLowerCase(), handler);
    }

    /** Stops answering: further connections are refused. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The request texts received so far (what stood inside Request=[...]), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Token> tokens() {
        return new ArrayList<>(tokens);
    }

    /** The listing's entry for a route, live: changes show in the next answers. */
    public synchronized JsonObject route(int routeId) {
        for (JsonElement r : listing.getAsJsonArray("routes")) {
            if (r.getAsJsonObject().get("id_route").getAsInt() == routeId) return r.getAsJsonObject();
        }
        throw new IllegalArgumentException("No route " + routeId);
    }

    /** Raises a route's version in the listing, as when its content was edited. */
    public synchronized void bumpRouteVersion(int routeId) {
        JsonObject route = route(routeId);
        route.addProperty("version", route.get("version").getAsInt() + 1);
    }

    /** The listing as served (calendar_version, routes, translations), live. */
    public JsonObject listing() {
        return listing;
    }

    /** Reads a JSON file of the data folder. */
    public static JsonElement json(String name) {
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(DATA, name).toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonElement withMediaUrl(JsonElement answer) {
        if (answer == null) return null;
        JsonObject o = answer.getAsJsonObject();
        if (o.has("routes")) {
            for (JsonElement r : o.getAsJsonArray("routes")) r.getAsJsonObject().addProperty("baseMultimediaUrl", mediaUrl());
        } else {
            o.addProperty("baseMultimediaUrl", mediaUrl());
        }
        return o;
    }

    private JsonElement routeFile(String prefix, Map<String, String> p) {
        String id = p.get("routeid");
        boolean known = id != null && id.matches("\\d+") && new File(DATA, prefix + id + ".json").isFile();
        return known ? json(prefix + id + ".json") : null;
    }

    /** Roadbooks name their routes by id; the answer carries the listing's route objects. */
    private JsonElement roadbooks() {
        JsonObject answer = json("roadbooklisting.json").getAsJsonObject();
        for (JsonElement rb : answer.getAsJsonArray("roadbooks")) {
            JsonObject roadbook = rb.getAsJsonObject();
            JsonArray routes = new JsonArray();
            for (JsonElement id : roadbook.getAsJsonArray("routes")) routes.add(route(id.getAsInt()).deepCopy());
            roadbook.add("routes", routes);
            roadbook.addProperty("base_multimedia_url", mediaUrl());
            withMediaUrl(roadbook);
        }
        return answer;
    }

    /** A route PIN is a purchase check: the stand-in refuses every PIN. */
    private static JsonElement refusedPin() {
        JsonObject o = new JsonObject();
        o.addProperty("valid", false);
        return o;
    }

    private JsonElement registerToken(Map<String, String> p) {
        String token = p.get("token");
        if (token == null || token.isEmpty()) return null;
        for (Token t : tokens) {
            if (t.token.equals(token) && same(t, p)) return new JsonPrimitive(t.id);
        }
        Token t = new Token(++lastTokenId, token, p.get("operatingsystem"), p.get("applicationid"), p.get("customerid"));
        tokens.add(t);
        return new JsonPrimitive(t.id);
    }

    /** tokenid is the server id or the token itself, within the request's application and customer. */
    private JsonElement removeToken(Map<String, String> p) {
        String tokenId = p.get("tokenid");
        for (Token t : tokens) {
            if ((String.valueOf(t.id).equals(tokenId) || t.token.equals(tokenId)) && same(t, p)) {
                tokens.remove(t);
                return new JsonPrimitive(true);
            }
        }
        return new JsonPrimitive(false);
    }

    private static boolean same(Token t, Map<String, String> p) {
        return String.valueOf(t.applicationId).equals(p.get("applicationid"))
                && String.valueOf(t.customerId).equals(p.get("customerid"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            // "//handlers/..." parses as an authority ("handlers") followed by a path.
            URI uri = exchange.getRequestURI();
            String path = (uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
                    + uri.getRawPath();
            path = path.replaceAll("/{2,}", "/");
            if (path.equalsIgnoreCase("/handlers/JsonProtocolHandler.ashx")) {
                api(exchange);
            } else if (path.startsWith("/media/")) {
                String name = decode(path.substring(7));
                File file = new File(DATA, "media/" + name);
                if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                    send(exchange, 404, "application/json", error("No file " + path));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            } else {
                send(exchange, 404, "application/json", error("No such path " + path));
            }
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        String query = decode(String.valueOf(exchange.getRequestURI().getRawQuery()));
        if (!query.regionMatches(true, 0, "Request=[", 0, 9) || !query.endsWith("]")) {
            send(exchange, 400, "application/json", error("Expected Request=[...]"));
            return;
        }
        String request = query.substring(9, query.length() - 1);
        Map<String, String> params = new LinkedHashMap<>();
        String name = null;
        for (String pair : request.split(";")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = (eq < 0 ? pair : pair.substring(0, eq)).trim().toLowerCase();
            if (name == null) name = key;
            params.put(key, eq < 0 ? "" : pair.substring(eq + 1));
        }
        JsonElement answer;
        synchronized (this) {
            requests.add(request);
            Handler handler = handlers.get(name);
            if (handler == null) {
                send(exchange, 400, "application/json", error("Unknown request " + name));
                return;
            }
            try {
                answer = handler.handle(params);
            } catch (Exception e) {
                send(exchange, 500, "application/json", error(e.toString()));
                return;
            }
        }
        if (answer == null) {
            send(exchange, 404, "application/json", error("Nothing for " + request));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    /** Percent-decoding only: '+' stays '+', as BewareApi encodes nothing but spaces. */
    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
