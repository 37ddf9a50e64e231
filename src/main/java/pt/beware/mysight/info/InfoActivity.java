/*
 * Builds the info menu: it looks up ten labelled rows, applies a typeface, and hides each row
 * whose option is missing from the static enabledOptions set. It then gives each row's parent view
 * a click action. Depending on the row, that action opens another screen, opens the buy web view,
 * shows a survey or the game, or shows an alert. Sections with no data still appear, but tapping
 * them shows a localized "no contents" message instead of opening the screen. enabledOptions is
 * read once, while onCreate runs, so it has to be set before the activity starts.
 */
package pt.beware.mysight.info;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.TypeFaceManager;

import java.util.EnumSet;

import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.app.GameSetup;
import pt.beware.mysight.app.SurveySetup;
import pt.beware.mysight.routes.RouteListActivity;
import pt.beware.mysight.services.Schedule;
import pt.beware.mysight.utils.Helper;
import pt.beware.surveys.utils.SurveysManager;

/**
 * Main Info screen.
 *
 * If `enabledOptions` is not set, all Info Options are enabled.
 *
 * Otherwise, the main activity that launches `InfoActivity` should set the static
 * `enabledOptions` before opening `InfoActivity` to define which options are enabled.
 */
public class InfoActivity extends MySightActivity {

    /**
     * Each constant guards exactly one row; setupButtons hides that row when the constant is
     * absent from enabledOptions.
     */
    public enum InfoOptions {
        Routes,
        FindAStop,
        Schedules,
        Prices,
        TourSales,
        Surveys,
        Discounts,
        Game,
        Contact,
        TermsAndConditions
    }

    /**
     * Shared by every instance and read only in setupButtons. Null means every row stays visible,
     * and changing it later does not update a screen already built.
     */
    public static EnumSet<InfoOptions> enabledOptions;

    /**
     * TYPEFACE is applied to all ten row labels in setupButtons.
     */
    public static Enum TYPEFACE, TYPEFACE_CURRENCY;
    private static final String TAG = CodeUtils.getTag(InfoActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_screen);

        // Must run after setContentView, because every findViewById in setupButtons depends on the
        // inflated info_screen layout.
        setupButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not only on first creation, so the screen name is reported again
        // each time the user returns here.
        Helper.setScreenName(this, this, "Información");
    }

    /**
     * The clickable and hideable unit is each label's parent, so the layout must keep every label
     * inside its own row container.
     */
    private void setupButtons() {
        // basically add listener for each kind of info
        TextView routes = (TextView) findViewById(R.id.routes_tv);
        TextView schedules = (TextView) findViewById(R.id.schedules_tv);
        TextView prices = (TextView) findViewById(R.id.prices_tv);
        TextView toursales = (TextView) findViewById(R.id.toursales_tv);
        TextView findTheStop = (TextView) findViewById(R.id.find_stop_tv);
        TextView discounts = (TextView) findViewById(R.id.discounts_tv);
        TextView surveys = (TextView) findViewById(R.id.survey_tv);
        TextView game = (TextView) findViewById(R.id.game_tv);
        TextView contact = (TextView) findViewById(R.id.contact_tv);
        TextView termsandconditions = (TextView) findViewById(R.id.terms_tv);

        tt(new TextView[]{routes, schedules, prices, toursales, findTheStop, discounts, surveys, game, contact, termsandconditions});
        TypeFaceManager.setTypeFace(TYPEFACE, routes, schedules, prices, toursales, findTheStop, discounts, surveys, game, contact, termsandconditions);

        final View routeG = (View) routes.getParent();
        View scheduleG = (View) schedules.getParent();
        View priceG = (View) prices.getParent();
        View toursaleG = (View) toursales.getParent();
        View find_stopG = (View) findTheStop.getParent();
        View discountG = (View) discounts.getParent();
        View surveyG = (View) surveys.getParent();
        View gameG = (View) game.getParent();
        View contactG = (View) contact.getParent();
        View termsG = (View) termsandconditions.getParent();

        // Hide if not enabled
        try {
            // With enabledOptions = {Routes, Game}, eight rows become GONE and only the routes and
            // game rows stay. Click listeners are still attached to the hidden rows below.
            if (enabledOptions != null) {
                if (!enabledOptions.contains(InfoOptions.Routes)) routeG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.FindAStop)) find_stopG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Schedules)) scheduleG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Prices)) priceG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.TourSales)) toursaleG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Discounts)) discountG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Surveys)) surveyG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Game)) gameG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.Contact)) contactG.setVisibility(View.GONE);
                if (!enabledOptions.contains(InfoOptions.TermsAndConditions)) termsG.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Prefixing with "" turns a null message into the text "null" instead of passing null
            // as the log message.
            Log.e(TAG, ""+e.getMessage(), e);
        }

        routeG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, RouteListActivity.class);
                intent.putExtra("fromInfo", true);
                startActivity(intent);
            }
        });

        // When the schedule list is empty, the row stays visible but tapping it shows the
        // no_contents alert instead of opening SchedulesActivity.
        display(scheduleG, !Schedule.getSchedules().isEmpty(), SchedulesActivity.class, Localization.tf("no_contents"));
        priceG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.openBuyWebview(InfoActivity.this, 0);
            }
        });
        // dt supplies the literal text whenever the no_vending_spots key has no translation.
        display(toursaleG, TourSalesActivity.hasPoints(), TourSalesActivity.class, dt("no_vending_spots", "No hay contenidos."));
        display(discountG, DiscountsActivity.hasPoints(), DiscountsActivity.class, dt("no_discounts", "No contents."));
        // The promotion background is applied only when the discounts row can be visible, i.e.
        // when every option is enabled or Discounts is one of them. It requires discounts_btn to
        // be inside that row.
        if (enabledOptions == null || enabledOptions.contains(InfoOptions.Discounts)) ((Button)discountG.findViewById(R.id.discounts_btn)).setBackgroundResource(R.drawable.bt_promotion);
        find_stopG.setOnClickListener(new OpenNewActivity(FindStopActivity.class));
        surveyG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SurveysManager.unblockAll();
                SurveySetup.showSomeSurvey(InfoActivity.this, null);
            }
        });
        gameG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameSetup.checkAndShowGame(InfoActivity.this, true);
            }
        });
        // On Android 7.0 (API 24) and newer, contact opens ContactActivity. Older releases open
        // the help page in whatever app handles ACTION_VIEW for that URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contactG.setOnClickListener(new OpenNewActivity(ContactActivity.class));
        } else {
            contactG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i= new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.sightseeing.example/hc/es"));
                    startActivity(i);
                }
            });
        }
        termsG.setOnClickListener(new OpenNewActivity(TermsConditionsActivity.class));
    }

    /**
     * Picks the row's click action from the data check: if points exist, the row opens activity c;
     * otherwise the same row pops an alert with noPoiTitle.
     */
    private void display(View g, boolean haveMapPoints, Class c, String noPoiTitle) {
        if (haveMapPoints) {
            g.setOnClickListener(new OpenNewActivity(c));
        } else {
            g.setOnClickListener(alertPopup(noPoiTitle));
        }
    }

    /**
     * Treats a lookup result equal to the key as "no translation". For example, if
     * t("no_discounts") returns "no_discounts", the caller gets "No contents." instead.
     */
    private static String dt(String code, String d) {
        String string = Localization.t(code);
        return string.equals(code) ? d : string;
    }

    /**
     * Each tap builds and shows a new dialog. The neutral button has a null listener, so pressing
     * it only dismisses the dialog.
     */
    private View.OnClickListener alertPopup(final String txt) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(InfoActivity.this)
                        .setMessage(txt)
                        .setNeutralButton(Localization.t("ok"), null)
                        .show();
            }
        };
    }

}
