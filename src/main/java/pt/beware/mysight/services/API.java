/*
 * Each public call wraps its blocking work in a Callable and returns it through single(), so the
 * request runs on an RxJava io thread and its value or IOException arrives on the Android main
 * thread. get() uses the held token or logs in first, opens a connection with open() and adds the
 * bearer header. Both get() and login() finish in read(), which checks the status, parses the JSON
 * with Gson and disconnects.
 */
package pt.beware.mysight.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import pt.beware.mysight.Config;
import pt.beware.mysight.findbus.BusPosition;
import pt.beware.mysight.findbus.ETAResponse;

/**
 * Client of the bus tracking server at Config.TRACKING_URL (the buses' positions). The token and
 * the arrivals live beside it: "../../../token" and "../../ETA/MySight/" from that address. The
 * client logs in with the customer id and keeps the token for its requests; a refused token is
 * dropped, so the next request logs in again.
 */
public class API {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;
    private static API instance;

    private final Gson gson = new Gson();
    /**
     * Written on io threads by login() and get(); volatile makes each write visible to later calls
     * on other threads.
     */
    private volatile String token;

    /**
     * Synchronized so that first calls from two threads still create one instance.
     */
    public static synchronized API getInstance() {
        if (instance == null) instance = new API();
        return instance;
    }

    /**
     * Logs in even when a token is held, and the new token replaces it.
     */
    public Single<String> getLoginToken() {
        return single(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return login();
            }
        });
    }

    public Single<BusPosition.BusPositionJSON> getBusPositions() {
        return get("", BusPosition.BusPositionJSON.class);
    }

    /** lineOriginalId and stopId are the server's (original) ids of the line and the stop. */
    public Single<ETAResponse.ETAResponseJSON> getStopETA(int lineOriginalId, int stopId) {
        return get("../../ETA/MySight/?lineId=" + lineOriginalId + "&stopId=" + stopId, ETAResponse.ETAResponseJSON.class);
    }

    private <T> Single<T> get(final String path, final Class<T> type) {
        return single(new Callable<T>() {
            @Override
            public T call() throws Exception {
                String t = token != null ? token : login();
                HttpURLConnection c = open(path);
                c.setRequestProperty("Authorization", "Bearer " + t);
                // A refused token is cleared here, but read() still throws for this call, because
                // 401 is not 200.
                if (c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) token = null;
                return read(c, type);
            }
        });
    }

    private String login() throws IOException {
        // For the same base path /a/b/c/d this posts to /token.
        HttpURLConnection c = open("../../../token");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] form = ("grant_type=client_credentials&client_id=" + URLEncoder.encode(String.valueOf(Config.CustomerID), "UTF-8")).getBytes("UTF-8");
        OutputStream out = c.getOutputStream();
        out.write(form);
        out.close();
        // If the answer has no access_token, get returns null and this line throws, so the Single
        // fails.
        token = read(c, JsonObject.class).get("access_token").getAsString();
        return token;
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(Config.TRACKING_URL), path).openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    private <T> T read(HttpURLConnection c, Class<T> type) throws IOException {
        try {
            int code = c.getResponseCode();
            // Any status other than 200, including 401, becomes an IOException carrying the code
            // and the URL.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + c.getURL());
            InputStream in = c.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            T result = gson.fromJson(reader, type);
            reader.close();
            if (result == null) throw new IOException("Empty answer from " + c.getURL());
            return result;
        } finally {
            c.disconnect();
        }
    }

    private static <T> Single<T> single(Callable<T> call) {
        // Nothing runs until a subscriber subscribes, and each subscription sends a new request.
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
