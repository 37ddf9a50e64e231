/*
 * Passes messages to android.util.Log at the matching level only while consoleLogging is on, and
 * uses the tag "CF" in overloads without a tag.
 */
package com.renleren.common.utils;

/**
 * Wrapper of android.util.Log with a global console switch.
 */
public class Log {

    private static final String DEFAULT_TAG = "CF";
    /**
     * Volatile, so turning the switch off on one thread silences logging from every thread.
     */
    private static volatile boolean consoleLogging = true;

    public static void setConsoleLogging(boolean enabled) {
        consoleLogging = enabled;
    }

    public static boolean isConsoleLogging() {
        return consoleLogging;
    }

    /** Logs a key/value that describes the app state (there is no crash reporter to keep it). */
    public static void put(String key, String value) {
        put(DEFAULT_TAG, key, value);
    }

    public static void put(String tag, String key, String value) {
        // Logged at info level as "key = value".
        i(tag, key + " = " + value);
    }

    /** Quick tagless log. */
    public static void t(String msg) {
        // Logs at debug level under the default tag.
        d(DEFAULT_TAG, msg);
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        if (consoleLogging) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String fmt, Object... args) {
        // The format string is only filled in while logging is on.
        if (consoleLogging) android.util.Log.v(tag, String.format(fmt, args));
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (consoleLogging) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (consoleLogging) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (consoleLogging) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable tr) {
        if (consoleLogging) android.util.Log.w(tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (consoleLogging) android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        if (consoleLogging) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable tr) {
        // Uses the throwable's toString as the message text.
        if (consoleLogging) android.util.Log.e(tag, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (consoleLogging) android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    public static void wtf(String tag, String msg) {
        if (consoleLogging) android.util.Log.wtf(tag, String.valueOf(msg));
    }

    public static void wtf(String tag, Throwable tr) {
        if (consoleLogging) android.util.Log.wtf(tag, tr);
    }
}
