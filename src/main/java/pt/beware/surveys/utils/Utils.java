/*
 * Static helpers: a verbose log line, written only while debug is set, prefixed with the time and
 * the calling file and method; a pad-or-cut helper for that prefix; and a way to run code on the
 * main thread.
 */
package pt.beware.surveys.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

    private static String TAG = "surveys";
    private static boolean debug = true;

    public static void print(String msg) {
        if (debug) {
            // Index 1 of a fresh stack trace is the method that called print, so the prefix names
            // the caller's source file without .java, not print itself.
            String className = new Exception().getStackTrace()[1].getFileName().replace(".java", "");
            String method = new Exception().getStackTrace()[1].getMethodName();

            Calendar now = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss");

            // The prefix is fitted to 60 characters so that messages start in the same column.
            String message = rightPad("[" + sdf.format(now.getTime()) + "] [" + className + "][" + method + "]", 60) + msg;
            Log.v(TAG, message);
        }
    }

    public static String rightPad(String text, int length) {
        String result = "";

        // Longer text is cut, for example rightPad("abcdef", 3) gives "abc"; shorter text is
        // padded, so rightPad("ab", 4) gives "ab" followed by two spaces.
        if (text.length() > length)
            return text.substring(0, length);

        for (int i = 0; i < (length - text.length()); i++) {
            result += " ";
        }

        return text += result;
    }


    public static void runOnUIThread(Runnable run) {
        // Runs inline when already on the main thread, so the work finishes before this returns;
        // otherwise it is queued and runs later.
        if ( Looper.getMainLooper() == Looper.myLooper() ) {
            run.run();
        } else {
            (new Handler(Looper.getMainLooper())).post(run);
        }
    }

}
