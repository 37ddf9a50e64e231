/*
 * Shows the about screen by loading a bundled HTML page into a WebView with JavaScript on, passing
 * the app version and package name as query parameters.
 */
package pt.beware.mysight;

import android.os.Bundle;
import android.webkit.WebView;

import com.renleren.common.utils.CodeUtils;

public class AboutActivity extends MySightActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);

        WebView about = (WebView)findViewById(R.id.about);
        about.getSettings().setJavaScriptEnabled(true);
        // For example, version name 1.2 and code 5 give v=1.2 (build 5) in the query string.
        about.loadUrl(String.format("file:///android_asset/about.html?v=%s (build %d)&pck=%s", CodeUtils.getAppVersionName(), CodeUtils.getAppVersionCode(), getPackageName()));
    }
}
