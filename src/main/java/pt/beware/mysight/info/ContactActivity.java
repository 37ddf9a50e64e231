package pt.beware.mysight.info;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

/**
 * The contact and help page, in a web view.
 */
public class ContactActivity extends MySightActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_screen);
        showPage(this, BuildConfig.CONTACT_URL);
    }

    /** Loads url into the screen's web view, keeping its links inside it. */
    static void showPage(MySightActivity activity, String url) {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
