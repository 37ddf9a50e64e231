/*
 * Sends a POST whose body is an object serialized to JSON with the shared Gson, and parses the
 * JSON response like any GsonRequest.
 */
package com.renleren.common.volley.volley;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A Volley POST of body as JSON whose JSON answer Gson turns into a T. */
public class PostGsonRequest<T> extends GsonRequest<T> {

    private final String body;

    public PostGsonRequest(String url, Object body, Class<T> clazz, Map<String, String> headers,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, clazz, headers, listener, errorListener);
        // Serialized here, at construction, so later changes to the passed object are not sent.
        this.body = gson.toJson(body);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
