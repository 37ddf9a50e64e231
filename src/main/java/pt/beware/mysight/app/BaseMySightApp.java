package pt.beware.mysight.app;


import com.renleren.common.CFApp;
import com.renleren.common.CFActivity;

import bolts.Continuation;
import bolts.Task;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.mysight.Config;
import pt.beware.mysight.RouteCoreSetupHelper;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.utils.Helper;

/**
 * The application base: the app-wide setup that every MySightActivity runs, and analytics.
 */
public abstract class BaseMySightApp extends CFApp {

    /** The app's currency locale is es_MX, and the language screen offers es-mx. */
    public static final String DEFAULT_LANGUAGE = "es-mx";

    /** The brand colour of the navigation bars and the selected tabs. */
    public static int MAIN_COLOR = 0xFFC62828;

    private static boolean sSetUp;

    @Override
    public void onCreate() {
        super.onCreate();
        sSetUp = false;
    }

    /** Runs the app-wide setup once per process. */
    public static void setup() {
        if (!sSetUp) setup(false);
    }

    /**
     * Points the API at the configured servers before the route core is configured, sets the
     * default language, applies the stored auto-stop time and prepares the surveys once the app's
     * labels are there. The splash screen starts the route core from the database bundled in the
     * assets and gets its state.
     */
    static synchronized RouteCoreHelper.DbState setup(boolean prePopulated) {
        sSetUp = true;
        MySightApi2.setEndpoints(Config.URL_PRODUCTION, Config.URL_STAGING);
        Localization.setDefaultLanguage(DEFAULT_LANGUAGE);
        RouteCoreHelper.DbState state = null;
        if (prePopulated) state = RouteCoreSetupHelper.setupWithPrePopulatedDB();
        else RouteCoreSetupHelper.setup();
        UserPreferences.setStopTime();
        UserPreferences.setAppSessionActive(true);
        // The surveys take their texts from the app's labels: on the first run, the labels bundled
        // in the assets are stored before the surveys are prepared.
        (Localization.isEmpty() ? RouteCore.getInstance().getAppTranslations(true) : Task.forResult((Object) null))
                .continueWith(new Continuation<Object, Void>() {
                    @Override
                    public Void then(Task<Object> task) {
                        SurveySetup.prepareSurveys();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
        return state;
    }

    public static void analyticsScreen(String title) {
        CFActivity activity = CFActivity.getLatestActivity();
        if (activity != null) Helper.setScreenName(activity, activity, title);
    }
}
