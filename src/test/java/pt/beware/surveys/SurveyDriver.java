package pt.beware.surveys;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.misc.TextConfig;
import pt.beware.surveys.utils.SurveysManager;
import stubs.server.surveys.SurveyServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Takes the surveys through the steps SurveySetup takes (prepare, offer, yes / later / no), against
 * the survey server stand-in. When SurveySetup and the Info screen build, these steps become theirs.
 */
final class SurveyDriver {

    /** SurveySetup.SURVEYS_BASEURL_PRODUCTION; the hosts file maps it to 127.0.0.1. */
    static final String BASE_URL = "http://rest.surveys.example/MA_4SURVEY/Default.aspx";

    static SurveyServer server;

    private SurveyDriver() {
    }

    /** A fresh app: no survey state kept from another test; the stand-in serving on port 80. */
    static void start() throws Exception {
        for (Class<?> type : new Class<?>[]{SurveysManager.class, Data.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new SurveyServer(80);
    }

    static void stop() {
        server.stop();
    }

    /** SurveySetup.prepareSurveys: true once the list is fetched, false when that failed. */
    static boolean prepare() {
        SurveysManager.init(RuntimeEnvironment.getApplication());
        SurveysManager.deleteAllSurveys();
        SurveyConfig config = new SurveyConfig();
        config.setBaseURL(BASE_URL);
        config.setDate(Calendar.getInstance());
        config.setIDAsset("");
        config.setIDValidation("YOUR_SURVEY_VALIDATION_ID");
        config.setAppVersion("1.0.16");
        config.setIDCustomer("YOUR_SURVEY_CUSTOMER_ID");
        config.setGroupBackBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setGroupForwardBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setGroupBackBtImageResource(android.R.drawable.ic_media_previous);
        config.setGroupForwardBtImageResource(android.R.drawable.ic_media_next);
        config.setLanguage("en");
        config.setSubmitBtText("SUBMIT");
        config.setThanks_msg_error("Survey saved but not sent");
        config.setThanks_msg("Sending survey");
        config.setCancelBtText("Cancel");
        config.setThanks_submit_msg("Thanks!");
        config.setSubmitConfirmationMessage("Submit the survey?");
        config.setSubmitConfirmationMessageYes("Yes");
        config.setSubmitConfirmationMessageNo("No");
        config.setBorderColor(Color.RED);
        config.setCircleColorResource(Color.RED);
        TextConfig title = new TextConfig();
        title.setBold(true);
        config.setGroupTitleConfig(title);
        config.setSurveyTitleConfig(title);
        config.setSubmitBtBackgroundColor(Color.RED);
        config.setSubmitBtTextColor(Color.WHITE);
        config.setCloseStyle(SurveyConfig.CLOSE_STYLE.BOTTOM_BT);
        SurveysManager.setConfig(config);
        SurveysManager.sendSurveysWithoutNotification();

        AtomicReference<Boolean> fetched = new AtomicReference<>();
        SurveysManager.updateList(() -> fetched.set(true), () -> fetched.set(false));
        waitFor("the survey list", () -> fetched.get() != null);
        return fetched.get();
    }

    /** SurveySetup.showSomeSurvey: the survey offered, or null. */
    static SurveyItem offer() {
        for (SurveyItem item : SurveysManager.getSurveyItems()) {
            if (!SurveysManager.isSurveyBlocked(item)) return item;
        }
        return null;
    }

    /** The Info screen's Surveys row: lifts the blocks, then offers. */
    static SurveyItem infoRow() {
        SurveysManager.unblockAll();
        return offer();
    }

    /** The offer's "yes": the survey screen, once its pages show. */
    static ActivityController<SurveysActivity2> yes(SurveyItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveysActivity2.class)
                .putExtra("surveyitemid", item.getId())
                .putExtra("need_download", true);
        ActivityController<SurveysActivity2> screen =
                Robolectric.buildActivity(SurveysActivity2.class, intent).setup();
        waitFor("the survey pages", () -> page(screen.get(), 0) != null);
        return screen;
    }

    static void later(SurveyItem item) {
        SurveysManager.blockSurvey(item, false);
    }

    static void no(SurveyItem item) {
        SurveysManager.blockSurvey(item, true);
    }

    /** The view of the survey's page (0-based), or null while it has none. */
    static View page(SurveysActivity2 screen, int index) {
        View pager = screen.findViewById(R.id.survey_pager);
        GroupPage page = (GroupPage) screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return page == null ? null : page.getView();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Runs the main looper until done, for at most 30 s. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets posted work (layout, selection callbacks) run. */
    static void settle() {
        long end = System.nanoTime() + 200_000_000L;
        waitFor("nothing", () -> System.nanoTime() > end);
    }
}
