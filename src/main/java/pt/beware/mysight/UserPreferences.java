/*
 * Wraps one SharedPreferences store named "UserPreferences", fetched on first use, with typed
 * getters and setters. It holds the audio-download prompt flag, the auto-stop interval, a GPS
 * radius, two ticket timestamps and a session flag. Each setter writes synchronously with
 * commit(). Setting the stop time also passes the new interval to AutoStopManager, and the
 * deprecated language methods only delegate to Localization.
 */
package pt.beware.mysight;

import android.content.SharedPreferences;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import pt.beware.RouteCore.UI.AutoStopManager;
import pt.beware.common.Localization;

public class UserPreferences {

    //==============================================================================================
    // ::: Keys :::
    //==============================================================================================

    public static final String NAME = "UserPreferences";
    /**
     * Cached after the first getUserPreferences() call; every accessor goes through that method,
     * never through this field directly.
     */
    private static SharedPreferences preferences = null;

    //==============================================================================================
    // ::: Getter :::
    //==============================================================================================

    private static final String TAG = CodeUtils.getTag(UserPreferences.class);

    public static SharedPreferences getUserPreferences() {
        if (preferences == null) {
            preferences = CFApp.getUserPreferences(NAME);
        }
        return preferences;
    }

    //==============================================================================================
    // ::: Public Methods :::
    //==============================================================================================

    /**
     * Returns the language like "en" or "pt"
     *
     * @return the language code
     * @deprecated use Localization.getLanguageCode() instead
     */
    @Deprecated
    public static String getLanguageCode() {
        return Localization.getLanguageCode();
    }

    /**
     * @param locale the language code to use
     * @deprecated use Localization.setLanguage() instead
     */
    @Deprecated
    public static void setLanguageCode(final String locale) {
        Localization.setLanguage(locale);
    }

    //==============================================================================================
    // Audio Download
    //==============================================================================================

    private static final String KEY_ASKED_AUDIO_DL = "audio_download";

    /**
     * False until setAskedForAudioDownload(true) has been stored.
     */
    public static boolean hasAskedForAudioDownload() {return getUserPreferences().getBoolean(KEY_ASKED_AUDIO_DL, false);}

    public static void setAskedForAudioDownload(final boolean asked) {getUserPreferences().edit().putBoolean(KEY_ASKED_AUDIO_DL, asked).commit();}

    //==============================================================================================
    // Stop Timeout
    //==============================================================================================

    public static final String KEY_STOPTIME = "STOPTIME";
    /**
     * Minutes, as the log in setStopTime(int) reports.
     */
    private static final int DEFAULT_STOP_TIME = 30;

    /**
     * Re-applies the stored interval, or 30 when none is stored, to AutoStopManager, and writes it
     * back.
     */
    public static void setStopTime() {
        final int stopTime = getStopTime();
        setStopTime(stopTime);
    }

    public static void setStopTime(final int minutes) {
        Log.i(TAG, "Setting stoptime to " + minutes + " minutes");
        getUserPreferences().edit().putInt(KEY_STOPTIME, minutes).commit();
        // Runs after the value is committed, so the manager and the stored value agree.
        AutoStopManager.get().changeInterval(minutes);
    }

    public static int getStopTime() {
        return getUserPreferences().getInt(KEY_STOPTIME, DEFAULT_STOP_TIME);
    }

    //==============================================================================================
    // GPS Radius
    //==============================================================================================

    public static final String KEY_GPS_RADIUS = "GPS_RADIUS";
    /**
     * A radius of 0 is returned while none has been stored.
     */
    private static final int DEFAULT_GPS_RADIUS = 0;

    public static void setGPSRadius(final int radius) {
        Log.i(TAG, "Setting gps radius to " + radius + " m");
        getUserPreferences().edit().putInt(KEY_GPS_RADIUS, radius).commit();
    }

    public static int getGPSRadius() {
        return getUserPreferences().getInt(KEY_GPS_RADIUS, DEFAULT_GPS_RADIUS);
    }

    //==============================================================================================
    // Language
    //==============================================================================================

    public static final String KEY_LANGUAGE = "LANGUAGE";

    //==============================================================================================
    // Ticket
    //==============================================================================================

    private static final String KEY_TICKET_DATE = "ticketdate";
    private static final String KEY_TICKET_UNTIL = "ticketUntil";

    public static void setValidTicketInserted() {
        // Records the current wall-clock time in milliseconds; getValidTicketInserted() returns 0
        // when this has never run.
        getUserPreferences().edit().putLong(KEY_TICKET_DATE, System.currentTimeMillis()).commit();
    }

    public static long getValidTicketInserted() {
        return getUserPreferences().getLong(KEY_TICKET_DATE, 0);
    }

    /**
     * Stored exactly as given; getValidTicketUntil() returns 0 until a value is set.
     */
    public static void setValidTicketUntil(long until) {
        getUserPreferences().edit().putLong(KEY_TICKET_UNTIL, until).commit();
    }

    public static long getValidTicketUntil() {
        return getUserPreferences().getLong(KEY_TICKET_UNTIL, 0);
    }

    //==============================================================================================
    // ::: TESTING
    //==============================================================================================

    private static final String KEY_APP_SESSION_ACTIVE = "APP_SESSION_ACTIVE";

    public static void setAppSessionActive(boolean active) {
        getUserPreferences().edit().putBoolean(KEY_APP_SESSION_ACTIVE, active).commit();
    }

    public static Boolean getAppSessionActive() {
        // Defaults to true, so a session counts as active until false is stored.
        return getUserPreferences().getBoolean(KEY_APP_SESSION_ACTIVE, true);
    }

}
