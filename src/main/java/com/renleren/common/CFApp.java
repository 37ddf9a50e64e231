package com.renleren.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import pt.beware.mysight.BuildConfig;

/**
 * Application base: gives the application context to code that has none, static initialisers
 * included (it is set when the base context is attached, before any onCreate runs).
 */
public class CFApp extends Application {

    private static Context sContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getUserPreferences(String name) {
        return sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Developer/test devices only: debug builds. */
    public static boolean isTestDevice() {
        return BuildConfig.DEBUG;
    }
}
