package com.renleren.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares a text with an image through the system share sheet.
 */
public class ShareHelper {

    /**
     * The image goes out through the app's FileProvider (authority: package name + ".provider").
     * facebookAppId is kept for callers; the share sheet does not use it.
     */
    public static void shareTextImage(Activity activity, String facebookAppId, String text, File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity.getApplicationContext(),
                    activity.getPackageName() + ".provider", image));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
