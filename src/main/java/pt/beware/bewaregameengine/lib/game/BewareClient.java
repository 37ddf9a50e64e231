package pt.beware.bewaregameengine.lib.game;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The game server's client: each request is a GET of the server address followed by the query.
 */
public class BewareClient {

    /** Server addresses; each ends in the request parameter, so the query follows it as is. */
    public static String PRODUCTION_URL = "http://game.example/handlers/JsonProtocolHandler.ashx?Request=";
    public static String STAGING_URL = "http://staging.game.example/handlers/JsonProtocolHandler.ashx?Request=";

    private static final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * loopj holds a handler only weakly while its answer waits on the caller's looper, so a
     * garbage collection in between would lose the answer: the handlers are held here until then.
     */
    private static final Set<AsyncHttpResponseHandler> waiting =
            Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

    public static void get(String query, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(getAbsoluteUrl(query), params, new Holder(handler));
    }

    public static String getAbsoluteUrl(String query) {
        return (GameConfig.production ? PRODUCTION_URL : STAGING_URL) + query;
    }

    /** Hands everything on to the handler, and lets it go after its last message has run. */
    private static class Holder implements ResponseHandlerInterface {
        private final AsyncHttpResponseHandler handler;
        private final Looper looper = Looper.myLooper();

        Holder(AsyncHttpResponseHandler handler) {
            this.handler = handler;
            waiting.add(handler);
        }

        @Override
        public void sendFinishMessage() {
            handler.sendFinishMessage();
            Runnable release = new Runnable() {
                @Override
                public void run() {
                    waiting.remove(handler);
                }
            };
            if (looper == null)
                release.run();
            else
                new Handler(looper).post(release);
        }

        @Override
        public void sendResponseMessage(HttpResponse response) throws IOException {
            handler.sendResponseMessage(response);
        }

        @Override
        public void sendStartMessage() {
            handler.sendStartMessage();
        }

        @Override
        public void sendProgressMessage(int bytesWritten, int bytesTotal) {
            handler.sendProgressMessage(bytesWritten, bytesTotal);
        }

        @Override
        public void sendSuccessMessage(int status, Header[] headers, byte[] body) {
            handler.sendSuccessMessage(status, headers, body);
        }

        @Override
        public void sendFailureMessage(int status, Header[] headers, byte[] body, Throwable error) {
            handler.sendFailureMessage(status, headers, body, error);
        }

        @Override
        public void sendRetryMessage() {
            handler.sendRetryMessage();
        }

        @Override
        public URI getRequestURI() {
            return handler.getRequestURI();
        }

        @Override
        public Header[] getRequestHeaders() {
            return handler.getRequestHeaders();
        }

        @Override
        public void setRequestURI(URI uri) {
            handler.setRequestURI(uri);
        }

        @Override
        public void setRequestHeaders(Header[] headers) {
            handler.setRequestHeaders(headers);
        }

        @Override
        public void setUseSynchronousMode(boolean synchronous) {
            handler.setUseSynchronousMode(synchronous);
        }
    }
}
