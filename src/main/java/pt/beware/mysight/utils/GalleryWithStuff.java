/*
 * Compound view that inflates a paged image gallery, a circle page indicator and a title/number
 * bar, and keeps the bar in step with the current page. After construction, callers call
 * setupWithImageList. It fills the gallery and binds the indicator to it. When titles are given,
 * it also registers a listener that rewrites the title and page number while pages scroll.
 */
package pt.beware.mysight.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.List;

import pt.beware.mysight.R;

public class GalleryWithStuff extends LinearLayout {

    private static final String TAG = CodeUtils.getTag(GalleryWithStuff.class);
    private Gallery gallery;
    private CirclePageIndicator pageIndicator;
    private TextView titleView;
    private TextView numberView;
    /**
     * Read only once, in init(), so a value set after an instance is built does not restyle that
     * instance.
     */
    public static Enum TITLE_TYPEFACE;
    public static Enum NUMBER_TYPEFACE;
    private List<String> titleList;
    private int imageOverlay;

    public GalleryWithStuff(Context context) {
        super(context);
        init();
    }

    public GalleryWithStuff(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryWithStuff(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflates straight into this view. In the layout editor the method returns right after,
        // so every child field stays null there.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.gallery_with_stuff, this);
        if (isInEditMode()) return;
        this.gallery = (Gallery) inflate.findViewById(R.id.internal_gallery);
        this.gallery.setImageOverlay(imageOverlay, 10, 10);
        this.pageIndicator = (CirclePageIndicator) inflate.findViewById(R.id.pageIndicator);
        this.titleView = (TextView) findViewById(R.id.title);
        this.numberView = (TextView) findViewById(R.id.number);
        TypeFaceManager.setTypeFace(TITLE_TYPEFACE, titleView);
        TypeFaceManager.setTypeFace(NUMBER_TYPEFACE, numberView);

        pageIndicator.setRadius(ImageUtils.dp2px(4));
        pageIndicator.setPageColor(Color.GRAY);
        pageIndicator.setSnap(true);
        pageIndicator.setFillColor(getResources().getColor(R.color.darker_gray));
        pageIndicator.setStrokeWidth(0);
    }

    public void setupWithImageList(List<File> images) {
        setupWithImageList(images, null);
    }

    /**
     * titleList may be null. Then the parent of the title view is hidden, and no page listener is
     * added.
     */
    public void setupWithImageList(List<File> images, List<String> titleList) {
        this.titleList = titleList;
        this.gallery.setupWithImageList(images);
        pageIndicator.setViewPager(gallery);
        if (titleList != null) {
            // The listener goes on the indicator rather than the gallery, because the indicator
            // receives the pager's page events once setViewPager has bound it.
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // Shows the first title and the number 1 straight away, before any scroll happens.
            setTextOnPageScrolled(0);
        } else {
            // No titles: hide the whole title/number bar
            ((ViewGroup)titleView.getParent()).setVisibility(GONE);
        }
        pageIndicator.setCurrentItem(0);
    }

    /**
     * onPageScrolled fires repeatedly during a drag with the left-most visible position, so the
     * text follows the swipe instead of waiting for it to settle.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
            setTextOnPageScrolled(i);
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Hands the overlay to the gallery with the same 10 dp margins that init() uses.
     */
    public void setImageOverlay(int drawableRes) {
        this.imageOverlay = drawableRes;
        gallery.setImageOverlay(drawableRes, 10, 10);
    }

    /**
     * Paints the number badge as a circle of the given color, built at size 26 by ImageUtils.
     * Below Jelly Bean setBackground does not exist, so setBackgroundDrawable is used there.
     */
    public void setColor(int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            numberView.setBackgroundDrawable(ImageUtils.getCircleBitmapDrawable(getResources(), 26, color));
        } else {
            numberView.setBackground(ImageUtils.getCircleBitmapDrawable(getResources(), 26, color));
        }
    }

    /**
     * Position i maps to titleList.get(i) and the label i+1, e.g. position 2 shows the third title
     * and "3". If there are more images than titles, get() throws before either view changes, so
     * both keep their old text and the error is only logged.
     */
    private void setTextOnPageScrolled(int i) {
        try {
            titleView.setText(titleList.get(i));
            numberView.setText(String.valueOf(i + 1));
        } catch (Exception e) {
            Log.e(TAG, ""+e.getMessage(), e);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        gallery.setOnClickListener(listener);
    }

    public void setImageWidth(int width) {
        gallery.setImageWidth(width);
    }
}
