package com.renleren.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.widgets.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pt.beware.surveys.utils.Utils;

/**
 * Activity base: keeps the latest activity, runs work that needs one, gives it a loading dialog
 * and hands its lifecycle on to an ActivityStateListener.
 */
public class CFActivity extends FragmentActivity {

    /** Work that needs a live activity. */
    public interface RunnableOnActivity {
        void run(CFActivity activity);
    }

    private static volatile WeakReference<CFActivity> latest = new WeakReference<>(null);
    /** Work waiting for an activity to resume; used on the UI thread only. */
    private static final ArrayList<RunnableOnActivity> pending = new ArrayList<>();

    private final ActivityStateListener activityStateListener = new ActivityStateListener();
    private LoadingDialog loadingDialog;
    private boolean resumed;

    /**
     * Runs r on the UI thread with the latest activity if it is resumed, else as soon as an
     * activity resumes. Any thread may call it.
     */
    public static void post(final RunnableOnActivity r) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                CFActivity activity = latest.get();
                if (activity != null && activity.resumed && !activity.isFinishing()) {
                    r.run(activity);
                } else {
                    pending.add(r);
                }
            }
        });
    }

    /** The most recently created or resumed activity that is not destroyed, else null. */
    public static CFActivity getLatestActivity() {
        return latest.get();
    }

    /**
     * The latest activity's loading dialog, made on first use; null without a usable activity or
     * off the UI thread.
     */
    public static LoadingDialog getDialogOnLatestActivity() {
        CFActivity activity = latest.get();
        if (activity == null || activity.isFinishing() || Looper.myLooper() != Looper.getMainLooper()) return null;
        if (activity.loadingDialog == null) activity.loadingDialog = new LoadingDialog(activity);
        return activity.loadingDialog;
    }

    /** The latest activity's loading dialog if one was made, else null. */
    public static LoadingDialog getDialogOnLatestActivityIfExists() {
        CFActivity activity = latest.get();
        return activity == null ? null : activity.loadingDialog;
    }

    public ActivityStateListener getActivityStateListener() {
        return activityStateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        latest = new WeakReference<>(this);
        activityStateListener.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStateListener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        latest = new WeakReference<>(this);
        resumed = true;
        activityStateListener.onResume();
        ArrayList<RunnableOnActivity> work = new ArrayList<>(pending);
        pending.clear();
        for (int i = 0; i < work.size(); i++) {
            if (!resumed || isFinishing()) {
                pending.addAll(work.subList(i, work.size()));
                break;
            }
            work.get(i).run(this);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        activityStateListener.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityStateListener.onStop(isFinishing());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        loadingDialog = null;
        if (latest.get() == this) latest = new WeakReference<>(null);
        activityStateListener.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activityStateListener.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        activityStateListener.onLowMemory();
    }

    /** Colours the status bar. */
    public void tintStatusBar(int color) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /** Hides the soft keyboard. */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) view = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
