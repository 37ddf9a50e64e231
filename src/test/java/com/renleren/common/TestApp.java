package com.renleren.common;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: a fresh database helper for each test, and waiting with the main looper running. */
public final class TestApp {

    private TestApp() {}

    /** Robolectric keeps statics between tests while each test gets a new app and data folder. */
    public static void resetDatabase() throws Exception {
        BaseDatabase.sInstance = null;
        java.lang.reflect.Field metadata = Class.forName("pt.beware.RouteCore.Metadata").getDeclaredField("m");
        metadata.setAccessible(true);
        metadata.set(null, null);
    }

    /** Runs the main looper until the condition holds, failing after the time cap. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
