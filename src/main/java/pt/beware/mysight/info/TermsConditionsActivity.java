/*
 * Opens the configured terms-and-conditions address: the activity inflates the shared web-view
 * layout, then passes itself and BuildConfig.TERMS_AND_CONDITIONS_URL to ContactActivity.showPage.
 */
package pt.beware.mysight.info;

import android.os.Bundle;

import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

/**
 * The terms and conditions page, in a web view.
 */
public class TermsConditionsActivity extends MySightActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_screen);
        ContactActivity.showPage(this, BuildConfig.TERMS_AND_CONDITIONS_URL);
    }
}
