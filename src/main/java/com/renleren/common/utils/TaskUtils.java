package com.renleren.common.utils;

import bolts.AggregateException;
import bolts.Continuation;
import bolts.Task;

public class TaskUtils {

    private static final String TAG = CodeUtils.getTag(TaskUtils.class);

    /** Logs a task's error, if any, and returns null. */
    public static final Continuation<Void, Void> LogErrorContinuation = getLogErrorContinuation(TAG, "Task failed");

    /** True (after logging msg and the error) when t has an error. */
    public static boolean hasErrors(String tag, String msg, Task<?> t) {
        Exception error = t.getError();
        if (error == null) return false;
        Log.e(tag, msg, error);
        logAggregateException(error);
        return true;
    }

    /** Logs and swallows the error. */
    public static <T> Continuation<T, Void> getLogErrorContinuation(final String tag, final String msg) {
        return new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                hasErrors(tag, msg, task);
                return null;
            }
        };
    }

    /** Logs the error and hands it on (the result otherwise). */
    public static <T> Continuation<T, T> getPassThruLogErrorContinuation() {
        return new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                if (hasErrors(TAG, "Task failed", task)) throw task.getError();
                return task.getResult();
            }
        };
    }

    /** Logs each inner error of an AggregateException. */
    public static void logAggregateException(Exception e) {
        if (e instanceof AggregateException) {
            for (Throwable inner : ((AggregateException) e).getInnerThrowables()) {
                Log.e(TAG, "Inner error", inner);
            }
        }
    }
}
