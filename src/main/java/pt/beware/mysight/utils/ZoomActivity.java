/*
 * Full-screen activity that shows one image, given as a path in the intent, in a zoomable view and
 * closes when tapped. open() builds that intent.
 */
package pt.beware.mysight.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.renleren.common.utils.UIL;
import com.renleren.common.widgets.TouchImageView;

import pt.beware.mysight.MySightActivity;

public class ZoomActivity extends MySightActivity {

    private static final String FILE = "FILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any missing input finishes the activity at once: no extras, no path, or an image that
        // fails to load.
        if (getIntent()==null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        String path = getIntent().getExtras().getString(FILE);
        if (path == null) {
            finish();
            return;
        }

        TouchImageView imageView = new TouchImageView(this);
        setContentView(imageView);

        // Loaded within onCreate; a null bitmap leaves nothing to show.
        Bitmap b = UIL.loadSync(path);
        if (b == null) {
            finish();
            return;
        }
        imageView.setImageBitmap(b);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static void open(Activity activity, String path) {
        Intent intent = new Intent(activity, ZoomActivity.class);
        intent.putExtra(FILE, path);
        activity.startActivity(intent);
    }
}
