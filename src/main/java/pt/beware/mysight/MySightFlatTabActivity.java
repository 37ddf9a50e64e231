/*
 * Base tabbed activity whose tabs are built from an inflated button with an icon and an
 * auto-resizing title. setupTab makes the button and registers a tab, using the title as the tab
 * tag and the given class as its content. Each button's background shows the chrome colour when
 * selected and gray otherwise. App setup runs on every create, and onStart reports the activity
 * title to analytics.
 */
package pt.beware.mysight;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renleren.common.CFTabFragmentActivity;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.AutoResizeTextView;
import com.renleren.common.widgets.NavBar;

import pt.beware.mysight.app.BaseMySightApp;

public class MySightFlatTabActivity extends CFTabFragmentActivity {

    /**
     * Optional typeface for tab titles; null keeps the layout's default.
     */
    public static Enum TAB_BAR_TYPEFACE = null;
    protected NavBar navBar;
    /**
     * Read when each tab button is built, so setChromeColor must come before setupTab for tabs to
     * use it. Until then it is 0, a fully transparent colour.
     */
    private int chromeColor;
    /**
     * Overwritten by every tab created, so it ends up holding only the last tab's title view.
     */
    private AutoResizeTextView textView;

    public MySightFlatTabActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in MySightActivity: a process restored straight into a tabbed screen is set up too.
        BaseMySightApp.setup();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up after the layout is set, because the view exists only once inflated.
        navBar = (NavBar) findViewById(R.id.navbar);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Uses the activity title, unlike MySightActivity, which uses the nav bar title.
        BaseMySightApp.analyticsScreen(getTitle().toString());
    }

    protected void setupTab(int titleResId, int drawableResId, Class aClass) {
        setupTab(getString(titleResId), drawableResId, aClass);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void initialiseTabHost(int id) {
        // mTabHost comes from the base class, so this must run before any setupTab call; each call
        // also resets the divider drawable.
        super.initialiseTabHost(id);
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
    }

    protected void setupTab(final String title, int drawableResId, Class aClass) {
        View tabview = createTabButtonView(title, drawableResId);
        // The title doubles as the tab tag, so two tabs with the same title get the same tag.
        addTab(this, mTabHost, mTabHost.newTabSpec(title).setIndicator(tabview), new TabInfo(title, aClass, null));
    }

    protected void setupTab(final String title, Bitmap drawable, Class aClass) {
        View tabview = createTabButtonView(title, drawable);
        addTab(this, mTabHost, mTabHost.newTabSpec(title).setIndicator(tabview), new TabInfo(title, aClass, null));
    }

    private View createTabButtonView(String title, int drawable) {
        ViewGroup tabButton = createTabButtonView(title);
        ((ImageView) tabButton.getChildAt(0)).setImageResource(drawable);
        return tabButton;
    }

    private View createTabButtonView(String title, Bitmap drawable) {
        ViewGroup tabButton = createTabButtonView(title);
        ((ImageView) tabButton.getChildAt(0)).setImageBitmap(drawable);
        return tabButton;
    }

    /**
     * The tab_button layout must hold the ImageView as child 0 and the AutoResizeTextView as child
     * 1, since the casts rely on that order.
     */
    private ViewGroup createTabButtonView(String title) {
        ViewGroup tabButton = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.tab_button, null);

        textView = (AutoResizeTextView) tabButton.getChildAt(1);
        DisplayMetrics displayMetrics = ImageUtils.getDisplayMetrics();

        // The custom typeface applies only to screens wider than 320 pixels.
        if (displayMetrics.widthPixels > 320 && TAB_BAR_TYPEFACE != null) {
            TypeFaceManager.setTypeFace(TAB_BAR_TYPEFACE, textView);
        }
        textView.setMinTextSize(1);
        textView.setText(title);
        // Long titles start at size 30 and the view may shrink them down to the minimum of 1. For
        // example, "Points of interest" has 18 characters and takes this branch, while "Museums"
        // keeps the layout's size.
        if (title.length() > 15) {
            textView.setTextSize(30);
        }
        textView.setGravity(Gravity.CENTER);

        StateListDrawable dr = new StateListDrawable();
        // The selected state comes first because a StateListDrawable uses the first matching
        // state, and the empty set matches every state.
        dr.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(chromeColor));
        dr.addState(new int[]{}, new ColorDrawable(getResources().getColor(R.color.darker_gray)));
        // setBackground exists only from Jelly Bean on, so older versions use the older method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            tabButton.setBackgroundDrawable(dr);
        } else {
            tabButton.setBackground(dr);
        }

        return tabButton;
    }

    /**
     * The status bar is tinted with a fixed dark gray, not with the chrome colour passed in.
     */
    public void setChromeColor(int chromeColor) {
        this.chromeColor = chromeColor;
        tintStatusBar(getResources().getColor(R.color.DarkerGray));
    }

    public int getChromeColor() {
        return chromeColor;
    }

}
