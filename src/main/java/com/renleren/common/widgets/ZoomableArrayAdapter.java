/*
 * Builds one full-size TouchImageView page per file for a ViewPager and removes it when the pager
 * lets it go; the page view itself is the key object the pager hands back.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;

import java.io.File;
import java.util.List;

/**
 * Pages of zoomable images, one per file; a tap on an image calls the given listener.
 */
public class ZoomableArrayAdapter extends PagerAdapter {

    private final Context context;
    private final List<File> files;
    private final View.OnClickListener onImageClick;

    public ZoomableArrayAdapter(Context context, List<File> files, View.OnClickListener onImageClick) {
        this.context = context;
        this.files = files;
        this.onImageClick = onImageClick;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView view = new TouchImageView(context);
        DisplayMetrics screen = ImageUtils.getDisplayMetrics();
        // The path and the screen's pixel size go to UIL.loadSync, and its result is set before
        // the page is added to the container.
        view.setImageBitmap(UIL.loadSync(files.get(position).getPath(), screen.widthPixels, screen.heightPixels));
        // TouchImageView passes only confirmed single taps to performClick, so this listener does
        // not fire on double taps.
        view.setOnClickListener(onImageClick);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
