// Stand-in for the game server (JSON protocol handler): serves game.json's game on 127.0.0.1.
package stubs.server.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * The game server: GET /handlers/JsonProtocolHandler.ashx?Request=[key=value;...] and the game's
 * images under /img/. It keeps the users (one per ticket), their credits, the points they found,
 * the prizes won and the claims. Every ticket is refused unless acceptTicket named it.
 */
public class GameServer {

    private static final String HANDLER = "/handlers/JsonProtocolHandler.ashx";
    private static final File DIR = new File("stubs/server/game");

    private final HttpServer server;
    private final JsonObject data;
    private final JsonObject game;
    private final Set<String> acceptedTickets = new HashSet<String>();
    private final Map<String, User> usersByTicket = new HashMap<String, User>();
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final Map<Integer, Integer> prizesFound = new HashMap<Integer, Integer>();
    private final List<Map<String, String>> claims = new ArrayList<Map<String, String>>();

    private static class User {
        int id;
        int credits;
        int actionCredits;
        final Set<String> actionsDone = new HashSet<String>();
        final Set<Integer> pointsFound = new HashSet<Integer>();
        /** Point id to the prize won there, until claimed. */
        final Map<Integer, Integer> unclaimed = new HashMap<Integer, Integer>();
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    private GameServer() throws IOException {
        try (Reader in = Files.newBufferedReader(new File(DIR, "game.json").toPath())) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        game = data.getAsJsonObject("game");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static GameServer start() throws IOException {
        return new GameServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address BewareClient puts before each query. */
    public String url() {
        return base() + HANDLER + "?Request=";
    }

    /** Lets this ticket register a user: only tests call this. */
    public synchronized void acceptTicket(String ticket) {
        acceptedTickets.add(ticket);
    }

    /** Publishes the game, or ends it: only tests call this. */
    public synchronized void setPublished(boolean published) {
        data.addProperty("published", published);
    }

    /** The prize claims received: userid, idgamepoint, prize, name, email, phonenumber. */
    public synchronized List<Map<String, String>> claims() {
        return new ArrayList<Map<String, String>>(claims);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (path.startsWith("/img/") && new File(DIR, path).isFile()) {
                body = Files.readAllBytes(new File(DIR, path).toPath());
            } else if (path.equals(HANDLER) && query != null && query.startsWith("Request=")) {
                String request = URLDecoder.decode(query.substring(8), "UTF-8");
                body = answer(parse(request)).getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Refused(404);
            }
        } catch (Refused r) {
            status = r.status;
            body = new byte[0];
        } catch (RuntimeException e) {
            status = 400;
            body = new byte[0];
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** "[a=1;b=2;action=[x,y]]" to its pairs; only the outer brackets' semicolons split. */
    private static Map<String, String> parse(String request) throws Refused {
        if (!request.startsWith("[") || !request.endsWith("]"))
            throw new Refused(400);
        Map<String, String> pairs = new HashMap<String, String>();
        String inner = request.substring(1, request.length() - 1);
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= inner.length(); i++) {
            char c = i < inner.length() ? inner.charAt(i) : ';';
            if (c == '[')
                depth++;
            else if (c == ']')
                depth--;
            else if (c == ';' && depth == 0) {
                String pair = inner.substring(start, i);
                int eq = pair.indexOf('=');
                if (eq > 0)
                    pairs.put(pair.substring(0, eq), pair.substring(eq + 1));
                start = i + 1;
            }
        }
        return pairs;
    }

    private synchronized String answer(Map<String, String> q) throws Refused {
        String version = q.get("appversion");
        if (!"android".equals(q.get("operatingsystem")) || version == null
                || !version.matches("[0-9][0-9.]*"))
            throw new Refused(400);
        boolean customer = data.get("customerId").getAsString().equals(q.get("customerId"));
        if ("true".equals(q.get("game"))) {
            JsonObject reply = new JsonObject();
            reply.add("game", customer && data.get("published").getAsBoolean()
                    ? publishedGame() : JsonNull.INSTANCE);
            return reply.toString();
        }
        if (!customer)
            throw new Refused(404);
        if ("true".equals(q.get("actionsavailable")))
            return data.get("actionCredits").toString();
        if ("true".equals(q.get("registeruser")))
            return registerUser(q);
        if ("true".equals(q.get("registeraction")))
            return registerAction(user(q), q.get("action"));
        if ("true".equals(q.get("registerprizewinner")))
            return registerPrizeWinner(user(q), q);
        checkGame(q);
        if ("true".equals(q.get("points")))
            return points(Double.parseDouble(q.get("latitude")),
                    Double.parseDouble(q.get("longitude")), Double.parseDouble(q.get("radius")));
        if ("true".equals(q.get("pointfound")))
            return pointFound(user(q), Integer.parseInt(q.get("pointid")));
        if ("true".equals(q.get("gameresultsresponse")))
            return results(user(q));
        throw new Refused(400);
    }

    private void checkGame(Map<String, String> q) throws Refused {
        if (!game.get("id").getAsString().equals(q.get("gameid")))
            throw new Refused(404);
    }

    private User user(Map<String, String> q) throws Refused {
        User user = users.get(Integer.valueOf(q.get("userid")));
        if (user == null)
            throw new Refused(404);
        return user;
    }

    private JsonObject publishedGame() {
        JsonObject g = game.deepCopy();
        for (String key : new String[]{"fileName", "fileNameActiveIcon", "fileNameInactiveIcon"})
            g.addProperty(key, base() + g.get(key).getAsString());
        for (JsonElement e : g.getAsJsonArray("prizes"))
            prizeForClient(e.getAsJsonObject());
        return g;
    }

    private JsonObject prizeForClient(JsonObject prize) {
        prize.addProperty("fileName", base() + prize.get("fileName").getAsString());
        prize.addProperty("available", prize.get("quantity").getAsInt() - found(prize));
        return prize;
    }

    private int found(JsonObject prize) {
        Integer n = prizesFound.get(prize.get("id").getAsInt());
        return n == null ? 0 : n;
    }

    private JsonObject prize(int id) {
        for (JsonElement e : game.getAsJsonArray("prizes"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private String registerUser(Map<String, String> q) throws Refused {
        String ticket = q.get("ticket");
        checkGame(q);
        if (!acceptedTickets.contains(ticket))
            throw new Refused(403);
        User user = usersByTicket.get(ticket);
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.credits = game.get("numberCredits").getAsInt();
            usersByTicket.put(ticket, user);
            users.put(user.id, user);
        }
        // the actions still available to the user
        JsonObject actions = new JsonObject();
        for (String action : data.getAsJsonObject("actionCredits").keySet())
            actions.addProperty(action, !user.actionsDone.contains(action));
        JsonObject reply = new JsonObject();
        reply.add("user", userJson(user));
        reply.add("actions", actions);
        return reply.toString();
    }

    private JsonObject userJson(User user) {
        JsonObject u = new JsonObject();
        u.addProperty("id", user.id);
        u.addProperty("numberCredits", user.credits);
        u.addProperty("numberActionCreditsWon", user.actionCredits);
        return u;
    }

    private String registerAction(User user, String list) throws Refused {
        if (list == null || !list.startsWith("[") || !list.endsWith("]"))
            throw new Refused(400);
        JsonObject values = data.getAsJsonObject("actionCredits");
        for (String action : list.substring(1, list.length() - 1).split(",")) {
            String key = action.trim().toUpperCase();
            if (values.has(key) && user.actionsDone.add(key)) {
                user.credits += values.get(key).getAsInt();
                user.actionCredits += values.get(key).getAsInt();
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("user", userJson(user));
        return reply.toString();
    }

    private String points(double lat, double lng, double radius) {
        JsonArray near = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("points")) {
            JsonObject p = e.getAsJsonObject();
            if (metres(lat, lng, p.get("latitude").getAsDouble(),
                    p.get("longitude").getAsDouble()) <= radius) {
                JsonObject point = new JsonObject();
                point.add("id", p.get("id"));
                point.add("latitude", p.get("latitude"));
                point.add("longitude", p.get("longitude"));
                near.add(point);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("points", near);
        return reply.toString();
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** A point found again: empty answer. A new one takes a credit and may hold a prize. */
    private String pointFound(User user, int pointId) throws Refused {
        JsonObject point = null;
        for (JsonElement e : data.getAsJsonArray("points"))
            if (e.getAsJsonObject().get("id").getAsInt() == pointId)
                point = e.getAsJsonObject();
        if (point == null)
            throw new Refused(404);
        if (user.pointsFound.contains(pointId))
            return "";
        if (user.credits <= 0)
            throw new Refused(403);
        user.credits--;
        user.pointsFound.add(pointId);
        JsonObject reply = new JsonObject();
        JsonObject prize = point.has("prize") ? prize(point.get("prize").getAsInt()) : null;
        if (prize != null && found(prize) < prize.get("quantity").getAsInt()) {
            prizesFound.put(prize.get("id").getAsInt(), found(prize) + 1);
            user.unclaimed.put(pointId, prize.get("id").getAsInt());
            reply.add("prize", prizeForClient(prize.deepCopy()));
        } else {
            reply.add("prize", JsonNull.INSTANCE);
        }
        return reply.toString();
    }

    private String registerPrizeWinner(User user, Map<String, String> q) throws Refused {
        Integer prize = user.unclaimed.get(Integer.valueOf(q.get("idgamepoint")));
        for (String key : new String[]{"name", "email", "phonenumber"})
            if (q.get(key) == null || q.get(key).isEmpty())
                throw new Refused(400);
        if (prize == null)
            throw new Refused(404);
        user.unclaimed.remove(Integer.valueOf(q.get("idgamepoint")));
        Map<String, String> claim = new LinkedHashMap<String, String>();
        claim.put("userid", String.valueOf(user.id));
        claim.put("idgamepoint", q.get("idgamepoint"));
        claim.put("prize", String.valueOf(prize));
        for (String key : new String[]{"name", "email", "phonenumber"})
            claim.put(key, q.get(key));
        claims.add(claim);
        return "TRUE";
    }

    private String results(User user) {
        JsonArray prizes = new JsonArray();
        for (JsonElement e : game.getAsJsonArray("prizes")) {
            JsonObject result = new JsonObject();
            result.add("id", e.getAsJsonObject().get("id"));
            result.add("numberOfPrizes", e.getAsJsonObject().get("quantity"));
            result.addProperty("numberOfPrizesDiscovered", found(e.getAsJsonObject()));
            prizes.add(result);
        }
        JsonObject status = new JsonObject();
        status.add("gameVersion", game.get("version"));
        status.addProperty("numberOfPoints", data.getAsJsonArray("points").size());
        status.addProperty("numberOfPointsDiscovered", user.pointsFound.size());
        status.add("prizeResults", prizes);
        JsonObject reply = new JsonObject();
        reply.addProperty("nCredits", user.credits);
        reply.add("results", status);
        return reply.toString();
    }
}
