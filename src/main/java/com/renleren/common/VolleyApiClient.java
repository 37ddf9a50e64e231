/*
 * Implements the ApiClient network and asset calls with Volley and bolts Tasks. get and post put
 * Gson-backed requests on one shared queue. Their listeners complete the caller's
 * TaskCompletionSource with either the parsed object or the VolleyError. load reads a JSON asset
 * on a background thread and parses it with the same Gson conversion.
 */
package com.renleren.common;

import bolts.Task;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.volley.volley.GsonRequest;
import com.renleren.common.volley.volley.PostGsonRequest;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.Callable;

public class VolleyApiClient extends ApiClient {
    private static final String TAG = CodeUtils.getTag(VolleyApiClient.class);
    /**
     * Created once for each client from the application context, and every request this client
     * sends goes through it.
     */
    public RequestQueue mVolleyQueue = Volley.newRequestQueue(CFApp.getContext());

    @Override
    protected <T> void get(String url, Class<T> clazz, Map<String, String> headers, final Task<T>.TaskCompletionSource taskSource) {
        Log.d(TAG, "GET: " + url);

        GsonRequest<T> gsonRequest = new GsonRequest<T>(url, clazz, headers, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // The hook runs before setResult, so Task continuations only ever see objects that
                // have finished their post-parse step.
                if (response instanceof JSONDeserializable) {
                    ((JSONDeserializable) response).afterDeserialization();
                }
                taskSource.setResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taskSource.setError(error);
            }
        });

        // 15000 ms timeout with up to 3 retries; Volley grows the timeout by timeout times
        // multiplier on each retry, so attempts wait 15, 30, 60 and 120 s.
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1f));

        mVolleyQueue.add(gsonRequest);
    }

    @Override
    protected <T> void post(String url, Object body, Class<T> clazz, final Task<T>.TaskCompletionSource taskSource) {
        Log.v("Sending POST: " + url);
        // Sent with null headers and no retry policy of its own, so the request's default policy
        // applies.
        PostGsonRequest<T> postRequest = new PostGsonRequest<T>(url, body, clazz, null, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (response instanceof JSONDeserializable) {
                    ((JSONDeserializable) response).afterDeserialization();
                }
                taskSource.setResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taskSource.setError(error);
            }
        });

        mVolleyQueue.add(postRequest);
    }

    @Override
    public <T> Task<T> load(final String fileName, final Class<T> aClass) {
        Log.d(TAG, "LOAD: " + fileName);
        return Task.callInBackground(new Callable<T>() {
            @Override
            public T call() throws Exception {
                String json = FileUtils.StrFromFileInAssets(fileName);
                // A missing asset becomes a FileNotFoundException, which fails the returned Task
                // instead of parsing null.
                if (json == null) {
                    throw new FileNotFoundException("File " + fileName + " not found in Assets");
                }
                return GsonRequest.convertJsonString(json, aClass);
            }
        });
    }
}
