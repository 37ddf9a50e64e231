/*
 * Base activity for the app's screens. onCreate runs app setup before the framework creates the
 * screen. setContentView finds the nav bar and tints the status bar. onStart reports the screen to
 * analytics, and the tt helpers swap view texts for their translations.
 */
package pt.beware.mysight;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.NavBar;

import pt.beware.common.Localization;
import pt.beware.mysight.app.BaseMySightApp;

public abstract class MySightActivity extends CFActivity {

    private static final String TAG = CodeUtils.getTag(MySightActivity.class);

    /**
     * Subclasses that skip app setup must clear this before onCreate runs, for example in a field
     * initializer or constructor.
     */
    protected boolean setupAllowed = true;
    protected NavBar navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup runs before super.onCreate so anything the framework or subclasses do during
        // creation already sees a configured app.
        if (setupAllowed) BaseMySightApp.setup();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Log.i(CodeUtils.getTag(getClass()), "setContentView");
        NavBar nb = getNavBar();
        // Tinting needs a nav bar to take its colour from and is done only on KitKat or later.
        if (nb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tintStatusBar();
        }
    }

    protected void tintStatusBar() {
        // Reads the navBar field directly, so it must be called only after getNavBar has found
        // one, as setContentView ensures.
        tintStatusBar(navBar.getColorForStatusBar());
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseMySightApp.analyticsScreen(getAnalyticsTitle());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Caches only a found view; while the layout has no navbar, every call searches again.
     */
    public NavBar getNavBar() {
        if (navBar == null) {
            navBar = (NavBar) findViewById(R.id.navbar);
        }
        return navBar;
    }

    /**
     * The analytics name is the nav bar's title text, or the class's simple name when the screen
     * has no nav bar.
     */
    String getAnalyticsTitle() {
        if (getNavBar() != null) {
            return String.valueOf(navBar.getTitleView().getText());
        } else {
            return String.valueOf(getClass().getSimpleName());
        }
    }

    /**
     * Treats each view's current text as a translation key; ids not found in the layout are
     * skipped.
     */
    public void tt(int... views) {
        for (int view : views) {
            TextView v = (TextView)findViewById(view);
            if (v != null) v.setText(Localization.t(String.valueOf(v.getText())));
        }
    }

    public static void tt(TextView... views) {
        for (TextView view : views) {
            if (view != null) {
                String text = String.valueOf(view.getText());
                // Passes the text both as key and as the second argument to Localization.tf.
                view.setText(Localization.tf(text, text));
            }
        }
    }
}
