package pt.beware.surveys.misc;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import pt.beware.surveys.utils.SurveysManager;

/**
 * The surveys' HTTP access: a URL that is not absolute is taken relative to the configured base URL.
 */
public class BewareConnect {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, final AsyncHttpResponseHandler handler) {
        boolean absolute = url.startsWith("http://") || url.startsWith("https://");
        client.get(absolute ? url : SurveysManager.getConfig().getBaseURL() + url, params, held(handler));
    }

    /**
     * loopj 1.4.4 reaches a handler made on a Looper thread only through a weak reference once the
     * request is done, so a handler nothing else holds may be collected before its callbacks run.
     * With its finish message a message holding it is queued behind them on the same Looper.
     */
    private static ResponseHandlerInterface held(final AsyncHttpResponseHandler handler) {
        if (Looper.myLooper() == null) return handler;
        final Handler queue = new Handler(Looper.myLooper());
        return (ResponseHandlerInterface) Proxy.newProxyInstance(
                ResponseHandlerInterface.class.getClassLoader(),
                new Class<?>[]{ResponseHandlerInterface.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(handler, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        if (method.getName().equals("sendFinishMessage")) {
                            queue.sendMessage(queue.obtainMessage(0, handler));
                        }
                    }
                });
    }
}
