/*
 * Full-screen pager of zoomable images with a page indicator, closed by tapping an image. open()
 * stores the file list in a static field and also puts it in the intent. onCreate uses the static
 * list when it is set and falls back to the intent extra when it has been reset.
 */
package pt.beware.mysight.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.widgets.ZoomableArrayAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

public class ZoomGalleryActivity extends MySightActivity {
    /**
     * Shared between open() and onCreate. onStop clears it once the activity is finishing, so the
     * list is not held after the screen closes.
     */
    private static List<File> paths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vp);

        if (paths == null) {
            // Read back as an ArrayList, the same type that open() puts in.
            paths = (ArrayList<File>) getIntent().getSerializableExtra("paths");
            if (paths == null) {
                finish();
                return;
            }
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setBackgroundColor(getApplication().getResources().getColor(R.color.White));

        ZoomableArrayAdapter adapter = new ZoomableArrayAdapter(this, paths, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager.setAdapter(adapter);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        // A single image hides the indicator. Only with two or more images is it styled and bound
        // to the pager.
        if (paths.size() > 1) {
            pageIndicator.setRadius(ImageUtils.dp2px(4));
            pageIndicator.setPageColor(Color.GRAY);
            pageIndicator.setSnap(true);
            pageIndicator.setFillColor(getResources().getColor(R.color.darker_gray));
            pageIndicator.setStrokeWidth(0);
            pageIndicator.setViewPager(viewPager);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop without finishing, such as going to the background or a configuration change,
        // keeps the list for when onCreate runs again.
        if (isFinishing()) paths = null;
    }

    public static void open(Activity activity, ArrayList<File> paths) {
        ZoomGalleryActivity.paths = paths;
        Intent intent = new Intent(activity, ZoomGalleryActivity.class);
        intent.putExtra("paths", paths);
        activity.startActivity(intent);
    }
}
