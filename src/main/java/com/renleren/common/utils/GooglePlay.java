package com.renleren.common.utils;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play services availability.
 */
public class GooglePlay {

    private static final int REQUEST_CODE = 9000;

    public static boolean isAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /** Shows the install/update dialog when Play services are missing and the user can fix it. */
    public static void displayGooglePlayInstallerDialog(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) return;
        Dialog dialog = availability.getErrorDialog(activity, status, REQUEST_CODE);
        if (dialog != null) dialog.show();
    }
}
