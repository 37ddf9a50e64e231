/*
 * Sets up a surveys library, refreshes its survey list, and offers the first unblocked survey to
 * the user in a dialog with yes, no and later buttons. prepareSurveys builds a SurveyConfig,
 * installs it in SurveysManager and starts a list update that reports through success and failure
 * callbacks. prepareSurveysTask wraps that update in a bolts Task, and prepareAndShowSurveys
 * chains the update to showSomeSurvey. Two shared AtomicBoolean flags coordinate the chain:
 * prepared makes only the first call run an update, and showing lets a single show attempt run at
 * a time. showing is cleared again when no survey is found, when the update fails, or when the
 * dialog is answered or closed with the back key.
 */
package pt.beware.mysight.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.common.Localization;
import pt.beware.mysight.R;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.misc.TextConfig;
import pt.beware.surveys.utils.SurveysManager;

public final class SurveySetup {

    public static final String SURVEYS_BASEURL_PRODUCTION = "http://rest.surveys.example/MA_4SURVEY/Default.aspx";
    public static final String SURVEYS_BASEURL_STAGING = "http://staging.surveys.example/4SURVEY_SENDINFO/Default.aspx";
    private static final String TAG = CodeUtils.getTag(SurveySetup.class);
    private static final String SURVEY_ID_VALIDATION = "YOUR_SURVEY_VALIDATION_ID";

    /**
     * Prefix of the dialog question; while it is null, showSurveysDialog fills it from the
     * "respond_inquiry" translation, and a value set earlier is kept.
     */
    public static String question;

    /**
     * Becomes true when prepareAndShowSurveys starts an update and is reset only by that update's
     * failure callback; direct prepareSurveys calls do not change it.
     */
    private static AtomicBoolean prepared = new AtomicBoolean(false);
    /**
     * Stays true from the moment prepareAndShowSurveys claims it until no survey is found, the
     * update fails, or the shown dialog's dismiss callback runs.
     */
    private static AtomicBoolean showing = new AtomicBoolean(false);

    private SurveySetup() {}

    /**
     * The success callback only logs, and the failure callback is null, so a failed update is
     * logged and nothing else happens.
     */
    public static void prepareSurveys() {
        prepareSurveys(new Runnable() {
            @Override public void run() {Log.d(TAG, "Survey update Completed!");}
        }, null);
    }

    /**
     * If never done, calls prepareSurveys(showSomeSurvey) else showSomeSurvey
     * Guarantees that only one show is open at any given time.
     */
    public static void prepareAndShowSurveys(final Context context) {
        // compareAndSet lets one caller through while showing is false; any call made while it is
        // true returns at once and does nothing.
        if (showing.compareAndSet(false, true)) {
            // Only the first caller, or the first one after a failed update, fetches the list;
            // later callers go straight to showSomeSurvey with the list already held by
            // SurveysManager.
            if (prepared.compareAndSet(false, true)) {
                prepareSurveys(new Runnable() {
                    @Override public void run() {
                        // When there is no eligible survey, no dialog will clear the flag, so it
                        // is released here; when a dialog is queued, its dismiss callback clears
                        // it instead.
                        if (!showSomeSurvey(context, null)) showing.set(false);
                    }
                }, new Runnable() {
                    @Override public void run() {
                        // Not prepared: the next call tries again.
                        prepared.set(false);
                        showing.set(false);
                    }
                });
            } else {
                if (!showSomeSurvey(context, null)) showing.set(false);
            }
        }
    }

    public static Task<ArrayList<Survey>> prepareSurveysTask() {
        // A TaskCompletionSource turns the callback API into a Task; the result is the list
        // SurveysManager.getSurveys returns when the success callback runs.
        final Task<ArrayList<Survey>>.TaskCompletionSource tcs = Task.create();
        prepareSurveys(new Runnable() {
            @Override public void run() {tcs.setResult(SurveysManager.getSurveys());}
        }, new Runnable() {
            // Any update failure becomes a Task error with a generic message, so callers cannot
            // see why it failed.
            @Override public void run() {tcs.setError(new Exception("Survey update failed"));}
        });
        return tcs.getTask();
    }

    public static void prepareSurveys(final Runnable onSuccess, final Runnable onFailure) {
        // Uses the application context from CFApp rather than a caller's context, so it can be
        // called without an activity.
        Context context = CFApp.getContext();
        final Resources resources = context.getResources();
        Log.d(TAG, "Survey updating!");
        final String appVersion = CodeUtils.getAppVersionName();
        SurveysManager.init(context);
        SurveysManager.deleteAllSurveys();

        SurveyConfig config = new SurveyConfig();
        config.setBaseURL(SURVEYS_BASEURL_PRODUCTION);
        config.setDate(Calendar.getInstance());
        config.setIDAsset("");
        config.setIDValidation(SURVEY_ID_VALIDATION);
        config.setAppVersion(appVersion);
        config.setIDCustomer("YOUR_SURVEY_CUSTOMER_ID");

        config.setGroupBackBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);
        config.setGroupForwardBtBackgroundType(SurveyConfig.BackgroundType.IMAGE);

        config.setGroupBackBtImageResource(R.drawable.back);
        config.setGroupForwardBtImageResource(R.drawable.forward);

        // Language-dependent texts are filled in here, so they reflect the language that is
        // current when prepare runs and stay unchanged until the next prepare.
        translate(resources, config);

        config.setBorderColor(Color.RED);
        config.setCircleColorResource(Color.RED);
        config.setSubmitBtBackgroundColor(Color.RED);

        TextConfig textConfig = new TextConfig();
        textConfig.setBold(true);
        textConfig.setColor("#000000");
        config.setGroupTitleConfig(textConfig);

        textConfig = new TextConfig();
        textConfig.setBold(true);
        textConfig.setSize(15);
        textConfig.setColor("#000000");
        config.setSurveyTitleConfig(textConfig);

        config.setSubmitBtBackgroundColor(Color.RED);
        config.setSubmitBtTextColor(Color.WHITE);

        config.setCloseStyle(SurveyConfig.CLOSE_STYLE.BOTTOM_BT);

        // The configuration is installed before the send and update calls that follow.
        SurveysManager.setConfig(config);
        SurveysManager.sendSurveysWithoutNotification();

        // onSuccess is passed through unchanged; the failure path always logs, then runs onFailure
        // only when it is not null.
        SurveysManager.updateList(onSuccess, new Runnable() {
            @Override public void run() {
                Log.d(TAG, "Survey update FAILED!");
                if (onFailure != null) onFailure.run();
            }
        });
    }

    protected static void translate(Resources r, SurveyConfig config) {
        String l = Localization.getCurrentLanguage();

        config.setLanguage(l);
        config.setSubmitBtText(Localization.tf("submit"));
        config.setThanks_msg_error(Localization.t("survey_saved_but_not_sent"));
        config.setThanks_msg(Localization.t("sending_survey"));
        config.setCancelBtText(Localization.t("cancel"));
        // The last four texts come from Android string resources, which follow the resource
        // configuration, rather than from Localization.
        config.setThanks_submit_msg(r.getString(R.string.rne_surveys_thanks_s));
        config.setSubmitConfirmationMessage(r.getString(R.string.submit_confirmation));
        config.setSubmitConfirmationMessageYes(r.getString(R.string.submit_confirmation_yes));
        config.setSubmitConfirmationMessageNo(r.getString(R.string.submit_confirmation_no));
    }

    public static void showSurveysDialog(final Context context, final SurveyItem item, final Runnable onDismissListener) {
        final DialogInterface.OnClickListener dialogOnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each of the three buttons runs the dismiss callback, so the showing flag is
                // cleared whatever the answer.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The Yes button opens the survey screen with the item's id; the dismiss
                        // callback runs before startActivity.
                        Intent intent = new Intent(context, SurveysActivity2.class);
                        intent.putExtra("surveyitemid", item.getId());
                        intent.putExtra("need_download", true);

                        if (onDismissListener != null) onDismissListener.run();

                        context.startActivity(intent);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // The Later button passes false to blockSurvey, while the No button passes
                        // true.
                        SurveysManager.blockSurvey(item, false);
                        if (onDismissListener != null) onDismissListener.run();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        SurveysManager.blockSurvey(item, true);
                        if (onDismissListener != null) onDismissListener.run();
                        break;
                }
            }
        };

        if (question == null) {
            question = Localization.t("respond_inquiry");
        }

        // The message is the prefix, a space, the survey name and a question mark; for example, a
        // prefix of "Would you answer" and the name "Trip" give "Would you answer Trip?".
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setMessage(question + " " + item.getName() + "?")
            .setPositiveButton(Localization.t("yes"), dialogOnListener)
            .setNegativeButton(Localization.t("no"), dialogOnListener)
            .setNeutralButton(Localization.t("later"), dialogOnListener)
            .setOnKeyListener(onDismissListener == null ? null : new DialogInterface.OnKeyListener() {
                @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onDismissListener.run();
                    }
                    return false;
                }
            });

        // show() is posted to the main looper, so this method can be called from a non-UI thread
        // such as an update callback; the dialog appears after the method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { builder.show(); }
        });

    }

    public static void unblockAll() {
        SurveysManager.unblockAll();
    }

    /**
     * Returns true when a dialog was queued and false when every item is blocked or the list is
     * empty; the wrapped dismiss callback clears showing before it runs the caller's listener.
     */
    public static boolean showSomeSurvey(final Context context, final Runnable onDismissListener) {
        Runnable onDismiss = new Runnable() {
            @Override public void run() {
                showing.set(false);
                if (onDismissListener != null) onDismissListener.run();
            }
        };

        Log.i(TAG, "Looking for a survey to display now.");

        // The first item in list order that is not blocked wins; for example, with items A
        // (blocked), B and C, B is shown.
        ArrayList<SurveyItem> list = SurveysManager.getSurveyItems();
        SurveyItem item = null;
        for (SurveyItem surveyItem : list) {
            if (!SurveysManager.isSurveyBlocked(surveyItem)) {
                item = surveyItem;
                break;
            }
        }

        if (item != null) {
            showSurveysDialog(context, item, onDismiss);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts every item, blocked ones included, so it can return true even when showSomeSurvey
     * would find nothing to show.
     */
    public static boolean hasSurveys() {
        return !SurveysManager.getSurveyItems().isEmpty();
    }
}
