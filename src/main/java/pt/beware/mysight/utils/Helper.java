/*
 * Static helpers for the purchase flow, Firebase analytics, and bitmap and density work. They
 * build a booking page address for a route and open it in the purchase web view. They also log
 * events and screen names through Firebase, round a bitmap's corners, and convert between dp and
 * px.
 */
package pt.beware.mysight.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.renleren.common.utils.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import pt.beware.common.Localization;
import pt.beware.mysight.PurchaseWebviewActivity;

public class Helper {
    /**
     * Intent extra key; the value stored under it is the full booking URL, not the route id.
     */
    public static String KEY_BUY_URL = "originalRouteId";

    public static void openBuyWebview(Activity act, int originalRouteId) {
        Intent intent = new Intent(act, PurchaseWebviewActivity.class);
        intent.putExtra(KEY_BUY_URL, getBuyURLfromOriginalRouteId(originalRouteId));
        act.startActivity(intent);
    }

    /**
     * The language placeholder is filled first: "en" gets one id, and every other code, null
     * included, gets the same other id. A positive route id then fills the product placeholder.
     * Zero or a negative id instead returns a product list page whose language id is fixed
     * whatever languageCode is.
     */
    public static String getBuyURLfromOriginalRouteId(int originalRouteId) {
        String languageCode = Localization.getLanguageCode();
        String url;
        // Booking form language id depends on the app language
        if (languageCode != null && languageCode.equals("en"))
            url = "https://shop.example/WidgetAgent/BookingForm.aspx?IDProduct=#IDPRODUCT#&IDLanguage=#IDLANG#&APIKey=YOUR_API_KEY".replace("#IDLANG#", "2");
        else if (languageCode != null && languageCode.equals("es-mx"))
            url = "https://shop.example/WidgetAgent/BookingForm.aspx?IDProduct=#IDPRODUCT#&IDLanguage=#IDLANG#&APIKey=YOUR_API_KEY".replace("#IDLANG#", "700");
        else
            url = "https://shop.example/WidgetAgent/BookingForm.aspx?IDProduct=#IDPRODUCT#&IDLanguage=#IDLANG#&APIKey=YOUR_API_KEY".replace("#IDLANG#", "700");
        if (originalRouteId > 0) {
            return url.replace("#IDPRODUCT#", String.valueOf(originalRouteId));
        } else {
            return "https://shop.example/WidgetAgent/Products.aspx?IDLanguage=700&APIKey=YOUR_API_KEY";
        }
    }

    public static void logEvent(Context context, String event, Bundle params) {
        Log.d("Firebase", "Logging event - " + event);
        if (params != null) Log.d("Firebase", "Event Params - " + params);
        // params may be null: it is only logged when present, and is handed to Firebase unchanged.
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    public static void setScreenName(Context context, Activity activity, String screenName) {
        Log.d("Firebase", "Setting Screen Name - " + screenName + " for activity " + activity.getClass().getSimpleName());
        // The screen class passed is the activity's simple class name, the same one written to the
        // log line above.
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, activity.getClass().getSimpleName());
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size and leaves the input as it was. A rounded
     * rect with 10 dp corners is drawn first. SRC_IN then keeps source pixels only where that
     * shape is opaque, so the four corners end up transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = dpToPx(10);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Uses the system display metrics, not a context's, and the cast truncates: 10 dp at density
     * 1.5 gives 15, and 3 dp at 1.5 gives 4 (4.5 cut down).
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Inverse of dpToPx with the same truncation: 15 px at density 2.0 gives 7.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }
}
