/*
 * Reports whether the device currently has a connected active network, read from the system
 * connectivity service through the app's shared context.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renleren.common.CFApp;

public class NetworkingUtils {

    @SuppressWarnings("deprecation")
    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) CFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null, which counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
