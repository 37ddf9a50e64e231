package com.renleren.common;

import java.util.Map;

import bolts.Task;

/** A JSON API transport: subclasses send the requests and complete the given task sources. */
public abstract class ApiClient {

    /** GET url, parsed as clazz. cache: whether a cached answer may serve (a hint for the transport). */
    public <T> Task<T> get(String url, Class<T> clazz, Map<String, String> headers, boolean cache) {
        Task<T>.TaskCompletionSource tcs = Task.create();
        get(url, clazz, headers, tcs);
        return tcs.getTask();
    }

    /** POST body as JSON to url, answer parsed as clazz. */
    public <T> Task<T> post(String url, Object body, Class<T> clazz) {
        Task<T>.TaskCompletionSource tcs = Task.create();
        post(url, body, clazz, tcs);
        return tcs.getTask();
    }

    /** Parses a bundled asset as clazz. */
    public abstract <T> Task<T> load(String fileName, Class<T> clazz);

    protected abstract <T> void get(String url, Class<T> clazz, Map<String, String> headers, Task<T>.TaskCompletionSource tcs);

    protected abstract <T> void post(String url, Object body, Class<T> clazz, Task<T>.TaskCompletionSource tcs);
}
