/*
 * setupWithImageList copies the files and installs a new ImagesAdapter, which builds each page on
 * demand from the outer fields: listener, overlay settings and page width. The setters store their
 * value for pages made later and also apply it to pages already present, so old and new pages
 * agree.
 */
package pt.beware.mysight.utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renleren.common.utils.UIL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.beware.mysight.R;

/**
 * The image pager inside GalleryWithStuff: one ImageViewWithOverlay page per file (a null file
 * shows the placeholder). Each page carries its index as an Integer tag and gets the click
 * listener; pages narrower than the pager (setImageWidth) let the next one peek in.
 */
public class Gallery extends ViewPager {

    /**
     * Owned copy: later changes to the caller's list do not reach the pager.
     */
    private final List<File> images = new ArrayList<>();
    private View.OnClickListener clickListener;
    private int overlayRes;
    private int overlayBottomDp;
    private int overlayRightDp;
    private int imageWidth;

    public Gallery(Context context) {
        super(context);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupWithImageList(List<File> files) {
        images.clear();
        // A null list gives an empty pager.
        if (files != null) images.addAll(files);
        setAdapter(new ImagesAdapter());
    }

    /** drawableRes 0 = no overlay; the margins are in dp from the page's bottom-right corner. */
    public void setImageOverlay(int drawableRes, int bottomDp, int rightDp) {
        overlayRes = drawableRes;
        overlayBottomDp = bottomDp;
        overlayRightDp = rightDp;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageViewWithOverlay) applyOverlay((ImageViewWithOverlay) getChildAt(i));
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener goes to the pages only; super is not called, so the pager itself gets none.
        clickListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageViewWithOverlay) getChildAt(i).setOnClickListener(listener);
        }
    }

    public void setImageWidth(int px) {
        imageWidth = px;
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    private void applyOverlay(ImageViewWithOverlay page) {
        page.setMarginsToBottomRightCorner(overlayBottomDp, overlayRightDp);
        // Margins are always set; a resource of 0 leaves the page's overlay image as it is.
        if (overlayRes != 0) page.setOverlayImage(overlayRes);
        page.invalidate();
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public float getPageWidth(int position) {
            int width = getMeasuredWidth();
            // A pager 1000 px wide with imageWidth 800 gives 0.8, so 200 px of the next page show.
            // Before measuring (width 0), or when imageWidth is at least the width, each page is
            // full.
            return imageWidth > 0 && width > imageWidth ? (float) imageWidth / width : 1f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageViewWithOverlay page = new ImageViewWithOverlay(container.getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The Integer position lets the shared click listener tell which image was tapped.
            page.setTag(position);
            if (clickListener != null) page.setOnClickListener(clickListener);
            applyOverlay(page);
            File file = images.get(position);
            if (file == null) page.setImageResource(R.drawable.photo_placeholder);
            else UIL.displayPhoto(file.getAbsolutePath(), page);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself.
            return view == object;
        }
    }
}
