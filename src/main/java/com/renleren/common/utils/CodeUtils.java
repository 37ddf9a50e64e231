/*
 * Static helpers shared across the app, for log tags, one-shot layout callbacks, background work,
 * EditText submit handling, hashing, the package version and toasts. The version and toast helpers
 * read the application context from CFApp, so they need CFApp to have attached its base context
 * first.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renleren.common.CFApp;

import pt.beware.surveys.utils.Utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CodeUtils {

    /**
     * A cached pool creates threads as needed and reuses idle ones, so a task given to
     * runOnBackground never waits behind a busy one.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private CodeUtils() {
    }

    public interface RunnableWithView<V extends View> {
        void run(V view);
    }

    /** Log tag for a class: its simple name, at most 23 characters. */
    public static String getTag(Class<?> c) {
        String name = c.getSimpleName();
        // An anonymous class has an empty simple name, so the part of its full name after the last
        // dot is used instead. For com.x.Foo$1 that gives Foo$1.
        if (name.isEmpty()) name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        // The name is cut to the 23-character tag limit that older Android releases enforce, so a
        // 30-character name keeps only its first 23.
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    /** Runs r once, at the next global layout of v. */
    public static <V extends View> void runOnGlobalLayout(final V v, final RunnableWithView<V> r) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before running r, so r runs only once even if r
                // causes another layout.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                r.run(v);
            }
        });
    }

    public static void runOnGlobalLayout(View v, final Runnable r) {
        runOnGlobalLayout(v, new RunnableWithView<View>() {
            @Override
            public void run(View view) {
                r.run();
            }
        });
    }

    public static void runOnBackground(Runnable r) {
        background.execute(r);
    }

    /** Numeric input whose IME "done" calls onDone with the EditText as the view. */
    public static void setupNumericEditText(EditText et, View.OnClickListener onDone) {
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditTextEnter(et, onDone);
    }

    /** Enter key or an IME action calls l with the EditText as the view. */
    public static void setOnEditTextEnter(final EditText et, final View.OnClickListener l) {
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With a key event, only the ACTION_DOWN press calls l, and the matching ACTION_UP
                // is consumed so that l does not run twice. IME actions arrive with a null event
                // and always call l.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                l.onClick(et);
                return true;
            }
        });
    }

    public static int hashCode(int seed, Object... values) {
        // Combines the seed with the element-wise hash of values. For example, seed 1 with no
        // values gives 31*1 + 1 = 32, since Arrays.hashCode of an empty array is 1.
        return 31 * seed + Arrays.hashCode(values);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    private static PackageInfo packageInfo() {
        Context ctx = CFApp.getContext();
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName() {
        return packageInfo().versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        return packageInfo().versionCode;
    }

    public static void toast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public static void ltoast(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    private static void toast(final String text, final int duration) {
        // The toast is posted to the UI thread, so it can be requested from any thread.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CFApp.getContext(), text, duration).show();
            }
        });
    }
}
