/*
 * Shows sync and download progress in the loading dialog of the most recent activity, driven by
 * SyncDelegate callbacks. begin records a start time and shows a loading dialog. listFetched
 * splits a percentage bar between a fixed 25% and the routes, and each route's share is added over
 * two callbacks. Download callbacks switch the dialog to a pie of finished downloads. end and
 * downloadsFinished together decide when the final success or error appears, since downloads may
 * finish before or after the rest of the sync. One instance per activity is kept and destroyed
 * when that activity finishes.
 */
package pt.beware.RouteCore.UI;

import android.app.Activity;
import android.content.DialogInterface;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.LoadingDialog;

import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.SyncDelegate;
import pt.beware.common.Localization;

/**
 * A loading dialog style for download/sync feedback
 */
public class SyncUI extends SyncDelegate {

    private static final String TAG = CodeUtils.getTag(SyncUI.class);

    /**
     * Localization keys; each lookup passes its own fallback text.
     */
    public static String UPDATING_CONTENTS = "updating_contents";
    public static String UPDATE_NOT_COMPLETED = "update_uncompleted";
    public static String DOWNLOADING_PICTURES = "downloading_pictures";
    public static String UPDATE_COMPLETED = "update_completed";

    public static String DOWNLOADS_CANCELED = "Canceled";

    private String title;

    /**
     * -1 until the first total arrives, so that first total also draws the pie; set to 0 once
     * downloads finish.
     */
    private int totalDownloads = -1;
    private boolean error = false;
    /**
     * Non-zero while the non-download sync runs; end sets it to 0, and downloadsFinished reads
     * that as the rest being done.
     */
    private long startTime;
    private Runnable onCompletion;

    /**
     * Weak keys let an unused activity's entry be collected; finishing activities also remove
     * their entry directly.
     */
    private static WeakHashMap<Activity, SyncUI> syncDelegates = new WeakHashMap<>();

    public static SyncUI syncDelegateForActivity(final CFActivity activity) {
        SyncUI delegate = syncDelegates.get(activity);
        if (delegate == null) {
            delegate = new SyncUI(false);
            // Added only when a delegate is created, so each activity gets one cleanup listener.
            activity.getActivityStateListener().addListener(new ActivityStateListener.SimpleInterface() {
                @Override
                public void onStop(boolean finishing) {
                    if (finishing) {
                        SyncUI syncUI = syncDelegates.remove(activity);
                        if (syncUI != null) syncUI.destroy();
                    }
                }
            });
            syncDelegates.put(activity, delegate);
            // The constructor was given false, so registration happens here, after the delegate is
            // stored.
            delegate.register();
        }

        return delegate;
    }

    /**
     * Static, so this progress state is shared by every instance rather than held per activity.
     */
    private static int nRoutes, currentProgress, routeProgress;
    private String tempDownloadLabel;
    private String tempCompletedLabel;
    private String tempDownloadsCanceledLabel;

    public SyncUI(boolean register) {
        super(register);
    }

    /**
     * Non-route items take 25% of the bar; each route's share is split across its two phases,
     * routeData and routeFetched.
     */
    private final static int nonRouteItems = 1;
    private final static int nonRouteItemPercent = 25;
    private final static int routePhases = 2;

    public void setOnCompletion(Runnable r) {
        onCompletion = r;
    }

    @Override
    public void begin() {
        Log.v(TAG, "begin");
        startTime = System.currentTimeMillis();
        // Each sync reports only its own errors.
        error = false;
        LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
        if (dialog != null) {
            title = Localization.tf(UPDATING_CONTENTS, "Updating Contents…");
            dialog.changeDialog(title, LoadingDialog.DialogType.LOADING).show();
        } else {
            Log.w(TAG, "No LoadingDialog!");
            // With no dialog yet, the same setup is posted to run against an activity later; if
            // there is still none, nothing is shown.
            CFActivity.post(new CFActivity.RunnableOnActivity() {
                @Override
                public void run(CFActivity activity) {
                    LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
                    if (dialog != null) {
                        title = Localization.tf(UPDATING_CONTENTS, "Updating Contents…");
                        dialog.changeDialog(title, LoadingDialog.DialogType.LOADING).show();
                    }

                }
            });
        }
    }

    @Override
    public void end() {
        Log.v(TAG, "end");
        Log.i(TAG, "Sync Time: " + (System.currentTimeMillis() - startTime));
        // Zero tells downloadsFinished that the non-download sync is done.
        startTime = 0;
        if (error) {
            LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
            if (dialog != null) dialog.showAndDismissError(Localization.tf(UPDATE_NOT_COMPLETED, "Updating Contents…"), onCompletion);
        }
        // With no downloads pending (0, or never reported) and a dialog present, the result is
        // shown now; otherwise downloadsFinished shows it later.
        if (totalDownloads <= 0 && CFActivity.getDialogOnLatestActivityIfExists() != null) downloadsFinished();
    }

    @Override
    public void listFetched() {
        nRoutes = RouteCore.getCore().getRoutesList().size();
        // Integer share per route, 0 when there are no routes; with 3 routes, (100 - 25) / 3 = 25,
        // each phase adds 12, and the bar ends at 25 + 72 = 97.
        routeProgress = nRoutes == 0 ? 0 : (100 - nonRouteItems * nonRouteItemPercent) / nRoutes;
        currentProgress = 0;
        updateProgress(nonRouteItems * nonRouteItemPercent);
    }

    private void updateProgress(int progress) {
        // Capped at 100.
        currentProgress = Math.min(currentProgress + progress, 100);
        LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
        if (dialog != null) dialog.setText(title + "\n " + currentProgress + "%");
    }

    @Override
    public void routeData(Integer i) {
        updateProgress(routeProgress / routePhases);
    }

    @Override
    public void routeFetched(Route route) {
        updateProgress(routeProgress / routePhases);
    }

    @Override
    public void error(String err) {
        error = true;
        Log.w(TAG, "error " + err);
    }

    @Override
    public void totalDownloadCount(Integer i) {
        // The first total also draws the pie at zero progress; later totals only update the count.
        if (totalDownloads < 0) {
            totalDownloads = i;
            runningDownloads(i);
        } else
            totalDownloads = i;
    }

    @Override
    public void runningDownloads(int i) {
        final LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
        if (dialog != null) {

            dialog.changeDialog(getDownloadLabel(), LoadingDialog.DialogType.PIE_LOADING);

            // A running count above the known total raises the total, so the fraction stays
            // between 0 and 1.
            if (i > totalDownloads) totalDownloads = i;
            //noinspection IntegerDivisionInFloatingPointContext
            dialog.updatePie((float) (((double) totalDownloads * 1.0 - (double) i) / (double) totalDownloads));

            dialog.show();
        }
    }

    protected String getDownloadLabel() {
        return StringUtils.defaultString(tempDownloadLabel, Localization.tf(DOWNLOADING_PICTURES, "Downloading pictures…"));
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getTempDownloadLabel() {
        return tempDownloadLabel;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setTempDownloadLabel(String tempDownloadLabel) {
        this.tempDownloadLabel = tempDownloadLabel;
    }

    @Override
    public void downloadsFinished() {
        Log.v(TAG, "downloadsFinished");
        totalDownloads = 0;
        // A start time of 0 means end already ran, so the final result is shown and the one-off
        // labels are reset; otherwise the dialog returns to plain loading and end shows the result
        // later.
        if (startTime == 0) {
            LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
            if (dialog != null) {
                if (error) dialog.showAndDismissError(Localization.tf(UPDATE_NOT_COMPLETED, "Updating Contents…"), onCompletion);
                else dialog.showAndDismissSuccess(getUpdateCompleted(), onCompletion);
            }

            tempDownloadLabel = null;
            tempCompletedLabel = null;
        } else {
            // Other sync stuff still happening
            Log.v(TAG, "Downloads have finished but it seems there are still other sync stuff happening");
            LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
            if (dialog != null) dialog.changeDialog(Localization.tf(UPDATING_CONTENTS, "Updating Contents…"), LoadingDialog.DialogType.LOADING).show();
        }
    }

    protected String getUpdateCompleted() {
        return StringUtils.defaultString(tempCompletedLabel, Localization.tf(UPDATE_COMPLETED, "Update Completed."));
    }

    @Override
    public void downloadFailed(String err) {
        CFActivity.getDialogOnLatestActivity();
    }

    @Override
    public void downloadsCanceled() {
        LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
        if (dialog != null) {
            // The cancel action is cleared before the canceled message is shown.
            dialog.onCancelButton(null);
            dialog.showAndDismissError(getDownloadsCanceledLabel());
        }
    }

    private String getDownloadsCanceledLabel() {
        return StringUtils.defaultString(tempDownloadsCanceledLabel, Localization.tf(DOWNLOADS_CANCELED, "Canceled"));
    }

    public void setTempCompletedLabel(String tempCompletedLabel) {
        this.tempCompletedLabel = tempCompletedLabel;
    }

    public String getTempCompletedLabel() {
        return tempCompletedLabel;
    }

    public void setCancelable(DialogInterface.OnDismissListener onCancelListener) {
        final LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
        if (dialog != null) {
            // A null listener clears the cancel action.
            if (onCancelListener != null) dialog.onCancelButton(onCancelListener);
            else dialog.onCancelButton(null);
        }
    }

}
