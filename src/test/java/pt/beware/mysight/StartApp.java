/*
 * Drives one run of the app by hand: a single test starts the servers and an AppHost and launches
 * the app. It then splits each step into a verb and an argument and hands it to the matching
 * AppHost method, which settles the app before returning. After each step, show saves a numbered
 * screenshot and prints the screen and any new toast.
 */
package pt.beware.mysight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (see README): starts the app from its launcher against the stand-in servers,
 * then runs the steps given in -Dsteps, separated by ';', printing the screen after each:
 * click:ID_OR_TEXT, press:DIALOG_BUTTON_TEXT, type:ID=TEXT, back, gps:LAT,LNG, wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        StandInServers servers = new StandInServers();
        AppHost host = new AppHost();
        host.launch();
        show(host, 0, "start");
        String[] steps = System.getProperty("steps", "").split(";");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.isEmpty()) continue;
            // Stops once the last activity has closed, since the AppHost actions work on the
            // current activity.
            if (host.current() == null) break;
            // Only the first colon splits, so in "type:a=b:c" the argument keeps "a=b:c" whole; a
            // step with no colon is a bare verb with an empty argument.
            String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            switch (verb) {
                case "click": host.click(arg); break;
                case "press": host.press(arg); break;
                // Splits at the first '=', so the typed text may itself hold '='; a step with no
                // '=' throws.
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "back": host.back(); break;
                case "gps": host.gps(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
                // For example, wait:2.5 moves the clock 2500 ms and then settles.
                case "wait": host.pass((long) (Double.parseDouble(arg) * 1000)); host.settle(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            show(host, i + 1, step);
        }
        servers.stop();
    }

    /**
     * The toast count as of the last show, so each toast is reported once.
     */
    private static int toasts;

    private static void show(AppHost host, int n, String step) throws Exception {
        File png = host.screenshot(new File("target/screens/" + String.format("%02d", n) + ".png"));
        System.out.println("== " + n + " " + step + " (" + png + ")\n" + host.describe());
        // Only the latest toast's text is printed, even if several appeared since.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }
}
