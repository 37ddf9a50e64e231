/*
 * Shows a web page in a WebView with JavaScript enabled and exposes a JavaScript bridge named
 * "Android" to it. The page loads a default buy URL unless the intent extras give another. Through
 * the bridge the page can close this screen or report a purchase, which is logged as an analytics
 * event. The back key steps through the WebView history before it leaves the activity.
 */
package pt.beware.mysight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.beware.mysight.utils.Helper;

/**
 * Webview for shop/merchant.
 */
public class PurchaseWebviewActivity extends MySightActivity {

    private WebView webView;

    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_screen);

        context = this;

        // The default is the buy URL for route id 0 and is kept only when the intent carries no
        // extras.
        url = Helper.getBuyURLfromOriginalRouteId(0);

        // See if an URL was passed to be opened:
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Any extras bundle replaces the default, and Bundle.getString returns null when
            // KEY_BUY_URL is absent.
            url = extras.getString(Helper.KEY_BUY_URL);
        }
        webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        final WebAppInterface webAppInterface = new WebAppInterface(this);
        // Page scripts reach the inner class's annotated methods as Android.backToApp() and
        // Android.purchase(...).
        webView.addJavascriptInterface(webAppInterface, "Android");
        webView.loadUrl(url);

    }

    /**
     * Set in onCreate and read by purchase() for logging, so it is null until onCreate has run.
     */
    private Context context;

    @Override
    protected void onResume() {
        super.onResume();

        Helper.setScreenName(this, this, "Purchase");
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(final Context c) {
            mContext = c;
        }

        /** Closes the web page and returns to the app */
        @JavascriptInterface
        public void backToApp() {
            finish();
        }

        @JavascriptInterface
        public void purchase(final String type, final String total, final String currency, final String vat, final String quantity) {

            final Bundle extra = new Bundle();

            extra.putString("payment_method_name", type);
            // Double.valueOf parses the page's strings, so "10.50" becomes 10.5, and a non-numeric
            // total or vat throws NumberFormatException.
            extra.putDouble("value", Double.valueOf(total));
            extra.putString("currency", currency);
            extra.putDouble("tax", Double.valueOf(vat));
            extra.putString("total_tickets", quantity);

            Helper.logEvent(context, "ecommerce_purchase", extra);
        }
    }

}
