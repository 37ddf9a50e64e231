/*
 * Persists the game user's name, phone and email as strings in a private preferences file,
 * returning empty strings when nothing is stored. The public getters and setters delegate to
 * private overloaded getParameter and setParameter helpers, which also cover booleans, ints,
 * floats, longs and Calendar values kept as formatted strings. Each write opens an editor and
 * commits it before returning.
 */
package pt.beware.bewaregameengine.lib.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SharedPreferencesManager
{
    /**
     * Every value shares this one file, so keys must be unique across types; reading a key through
     * a getter of another type throws ClassCastException.
     */
    private static String APP_PREFS = "myrneprefs";

    private static String GAME_USER_NAME = "game_user_name";
    private static String GAME_USER_PHONE = "game_user_phone";
    private static String GAME_USER_EMAIL = "game_user_email";

    /**
     * An unset value reads as empty, so callers cannot tell a missing entry from one saved as
     * empty.
     */
    private static String GAME_USER_NAME_DEFAULT = "";
    private static String GAME_USER_PHONE_DEFAULT = "";
    private static String GAME_USER_EMAIL_DEFAULT = "";

    public static String getGameUserName(Context context)
    {
        return getParameter(context, GAME_USER_NAME, GAME_USER_NAME_DEFAULT);
    }

    public static void setGameUserName(Context context, String userName)
    {
        setParameter(context, GAME_USER_NAME, userName);
    }

    public static String getGameUserPhone(Context context)
    {
        return getParameter(context, GAME_USER_PHONE, GAME_USER_PHONE_DEFAULT);
    }

    public static void setGameUserPhone(Context context, String userPhone)
    {
        setParameter(context, GAME_USER_PHONE, userPhone);
    }

    public static String getGameUserEmail(Context context)
    {
        return getParameter(context, GAME_USER_EMAIL, GAME_USER_EMAIL_DEFAULT);
    }

    public static void setGameUserEmail(Context context, String userEmail)
    {
        setParameter(context, GAME_USER_EMAIL, userEmail);
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getSharedPreferences(Context ctx)
    {
        return ctx.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    private static void setParameter(Context context, String key, String value)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, value);
        // commit writes to disk synchronously and blocks the caller until it finishes; its boolean
        // result is not checked.
        editor.commit();
    }

    private static void setParameter(Context context, String key, boolean value)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static void setParameter(Context context, String key, int value)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static void setParameter(Context context, String key, float value)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Stores day, month, year, hour, minute and second in the default time zone, so milliseconds
     * are lost. The Calendar reader must use the same pattern to parse the value back.
     */
    private static void setParameter(Context context, String key, Calendar value)
    {
        // Format: DD-MM-YYYY-HH-MM-SS
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
        String date = f.format(value.getTime());
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, date);
        editor.commit();
    }

    /**
     * The typed reads return defaultValue only when the key is absent.
     */
    private static String getParameter(Context context, String key, String defaultValue)
    {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    private static float getParameter(Context context, String key, float defaultValue)
    {
        return getSharedPreferences(context).getFloat(key, defaultValue);
    }

    @SuppressWarnings("unused")
    private static long getParameter(Context context, String key, long defaultValue)
    {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }

    private static int getParameter(Context context, String key, int defaultValue)
    {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    private static boolean getParameter(Context context, String key, boolean defaultValue)
    {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * The result comes from the stored string or, when the key is missing, from the fixed fallback
     * string below. A string that fails to parse yields the current time instead.
     */
    private static Calendar getParameter(Context context, String key, Calendar defaultValue)
    {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
        // Fallback for a missing key, written in the same pattern the writer uses, so a missing
        // key reads as this fixed moment in the default time zone.
        String defaultDate = "01-01-2012-00-00-00";

        String dateString = getSharedPreferences(context).getString(key, defaultDate);
        // Starts as the current time and is kept only when parsing throws, after the stack trace
        // is printed.
        Date date = new Date();

        try
        {
            date = f.parse(dateString);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;

    }

    /**
     * Returns a Calendar at the Unix epoch (0 ms) in the default time zone.
     */
    @SuppressWarnings("unused")
    private static Calendar getDefaultCalendar()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        return cal;
    }
}
