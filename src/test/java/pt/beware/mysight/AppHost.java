package pt.beware.mysight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renleren.common.widgets.LoadingDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric: starts the launcher activity, starts each
 * activity the app asks for, finishes and resumes them with their results, runs the main looper
 * with the clock moving, and finds, clicks and reads views and dialogs.
 */
public class AppHost {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Intents for activities outside the app (browser, camera, share), newest last. */
    public final List<Intent> outside = new ArrayList<>();

    public Activity launch() {
        // as on a device, the shared folders (Pictures...) lie in the external storage, FileProvider's external-path
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", launcher);
        start(launcher, -1);
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause().stop();
            stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
            placeTabs(current().getWindow().getDecorView());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric's TabHost keeps the tab buttons in itself, over the screen: puts them in its TabWidget, as a device does. */
    private static void placeTabs(View view) {
        if (view instanceof TabHost) {
            TabHost tabs = (TabHost) view;
            List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(tabs), "tabSpecs");
            for (TabHost.TabSpec spec : specs) {
                View button = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
                if (button == null || button.getParent() != tabs) continue;
                tabs.removeView(button);
                button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                ((TabWidget) tabs.findViewById(android.R.id.tabs)).addView(button);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) placeTabs(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Starts what the top activity asked for, and closes finished activities, until neither is left. */
    private void pump() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            Entry top = stack.get(stack.size() - 1);
            Activity activity = top.controller.get();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                Intent intent = next.intent;
                if (intent.getComponent() == null) intent.setComponent(intent.resolveActivity(activity.getPackageManager()));
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                    start(intent, next.requestCode);
                } else {
                    outside.add(intent);
                }
                changed = true;
            } else if (activity.isFinishing() || activity.isDestroyed()) {
                stack.remove(stack.size() - 1);
                if (!activity.isDestroyed()) top.controller.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Entry below = stack.get(stack.size() - 1);
                    if (top.requestCode >= 0) {
                        shadowOf(below.controller.get()).receiveResult(top.intent,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    below.controller.restart().start().resume();
                }
                changed = true;
            }
        }
    }

    /** Moves the clock by the given time in small steps, with the app's threads running. */
    public void pass(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(25);
        }
        pump();
    }

    /**
     * Runs the app until its screen has not changed for a second, and for a second and a half of
     * the app's clock, with no loading dialog open; at most 60 s.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        long quietSinceOnClock = SystemClock.uptimeMillis();
        String last = "";
        while (System.currentTimeMillis() < end) {
            pass(100);
            String now = describe();
            if (!now.equals(last) || dialog() instanceof LoadingDialog) {
                last = now;
                quietSince = System.currentTimeMillis();
                quietSinceOnClock = SystemClock.uptimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000 && SystemClock.uptimeMillis() - quietSinceOnClock > 1500) {
                return;
            }
        }
    }

    /** Runs the app until the condition holds, failing after 30 s. */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pass(100);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The open dialog of the current screen (a dialog left open by a closed screen is gone with it). */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && (owner == current() || !(owner instanceof Activity))) return dialog;
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** The shown view whose id is named so, or whose text is this text, in the dialog or else the screen. */
    public View find(String idOrText) {
        View found = find(root(), idOrText);
        assertNotNull("no view " + idOrText + " in\n" + describe(), found);
        return found;
    }

    private static View find(View view, String idOrText) {
        if (!view.isShown()) return null;
        if (idOrText.equals(idName(view))) return view;
        if (view instanceof TextView && idOrText.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clicks a view by id name or text: a tab button, the view or its nearest clickable parent, or
     * else its list row.
     */
    public void click(String idOrText) {
        View view = find(idOrText);
        for (View row = view; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.getParent() instanceof TabHost) {
                // Robolectric's TabHost keeps the tab buttons after its content, as its own children
                TabHost tabs = (TabHost) row.getParent();
                if (tabs.indexOfChild(row) > 0) {
                    tabs.setCurrentTab(tabs.indexOfChild(row) - 1);
                    settle();
                    return;
                }
            }
            if (row.isClickable()) {
                row.performClick();
                settle();
                return;
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        view.performClick();
        settle();
    }

    /** Presses the open dialog's button that bears this text. */
    public void press(String text) {
        Dialog dialog = dialog();
        assertNotNull("no dialog open", dialog);
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.isShown() && text.equalsIgnoreCase(String.valueOf(button.getText()))) {
                    button.performClick();
                    settle();
                    return;
                }
            }
        }
        click(text);
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    /** Re-creates the top activity, as the system does on a configuration change. */
    public void recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle();
    }

    /** The back key, as the device sends it (down, then up) to the open dialog or else the screen. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    public void gps(double latitude, double longitude) {
        simulateFix(latitude, longitude);
        settle();
    }

    /** A GPS fix from the device's location service, as Robolectric feeds it. */
    public static void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    /** The texts shown on the screen and in the open dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = String.valueOf(((TextView) view).getText()).trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public String describe() {
        if (current() == null) return "(no activity)";
        StringBuilder out = new StringBuilder("Screen: " + current().getClass().getSimpleName() + "\n");
        List<String> screen = new ArrayList<>();
        collect(current().getWindow().getDecorView(), screen);
        for (String text : screen) out.append("  ").append(text.replace('\n', ' ')).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("Dialog:\n");
            List<String> texts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts);
            for (String text : texts) out.append("  ").append(text.replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    /** Saves the screen, and the open dialog over it, as a PNG. */
    public File screenshot(File file) throws Exception {
        if (current() == null) return null;
        View screen = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
