/*
 * Decides whether a route runs on a given date, and refreshes the local season and custom-day
 * tables from server calendar data. isRouteValidOnDate combines three checks: the route's start
 * and end period, its named seasons looked up in the Season table, and its weekday names, which
 * any custom day stored for that date overrides. update compares the calendar version stored in
 * Metadata with the server's version. When they differ, it empties both tables, refills them from
 * the fetched JSON and records the new version. convertDate parses the "yyyy-MM-dd" strings that
 * the import reads.
 */
package pt.beware.RouteCore;

import android.util.Pair;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.beware.RouteCore.Sync.Server;

public class CalendarManager {

    private static final String TAG = CodeUtils.getTag(CalendarManager.class);

    /**
     * Metadata key that holds the server calendar version last imported without a JSON or parse
     * error.
     */
    static final String CAL_VERSION_KEY = "calendar_version";

    Map<String, String> days_names;

    Map<String, List<String>> names_days;

    Map<String, Pair<String, String>> seasons;

    /**
     * Static and overwritten on every isRouteValidOnDate call, so it holds the day names of the
     * route checked last.
     */
    private static ArrayList<String> validDays;

    /**
     * Returns true only when the period, season and day checks all pass. A check that the route
     * leaves unset passes by default.
     */
    public static boolean isRouteValidOnDate(Route route, Date date) {
        final RuntimeExceptionDao<Season, Integer> seasonDao = DatabaseHelper.getSeasonDao();
        final RuntimeExceptionDao<CustomDay, Integer> customDayDao = DatabaseHelper.getCustomDayDao();

        // The "%" in the pattern is not a format letter, so it is copied as text after the date.
        // The resulting string is inserted into the raw startDate and endDate conditions below and
        // compared with the stored season values.
        final SimpleDateFormat datePatternFormat = new SimpleDateFormat("yyyy-MM-dd%", Locale.UK);

        final String datePattern = datePatternFormat.format(date);

        Log.v(TAG, "ROUTE " + route.calendarToString());

        // The end date is moved 23:59:59 later, so an end date stored at midnight still covers its
        // whole day. The period check then needs startDate strictly before date and this moved end
        // strictly after it. A null bound leaves that side open.
        Date rEndDate = route.endDate;
        if (rEndDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(rEndDate);
            cal.add(Calendar.HOUR, 23);
            cal.add(Calendar.MINUTE, 59);
            cal.add(Calendar.SECOND, 59);
            rEndDate = cal.getTime();
        }

        // PERIOD
        boolean validPeriod = !((route.startDate != null && !route.startDate.before(date)) ||
                (rEndDate != null && !rEndDate.after(date)));


        // SEASON
        boolean validSeason = true;
        // With a non-empty season list, the date must fall inside at least one season with one of
        // those names. A null or empty list leaves validSeason true.
        ArrayList<String> validSeasons = route.getValidSeasons();
        String seasonName = null;
        if (validSeasons != null && !validSeasons.isEmpty()) {
            validSeason = false;
            try {
                List<Season> result = seasonDao.queryBuilder()
                        .where()
                        .in("name", validSeasons)
                        .and()
                        .raw("startDate <= '" + datePattern + "'")
                        .and()
                        .raw("endDate >= '" + datePattern + "'")
                        .query();

                // Only the first matching season is used, and only its name, which goes into the
                // log line.
                if (result.size() > 0) {
                    Season season = result.get(0);
                    validSeason = true;
                    seasonName = season.getName();
                }
            }
            catch (SQLException e) {
                // A failed query leaves validSeason false, so the route counts as not valid on
                // that date.
                Log.e(TAG, "Exception @ Seasons", e);
            }
        }

        // BASE DAY ou CUSTOM DATE
        boolean validDay = true;
        validDays = route.getValidDays();
        String dayName = "none";
        if (validDays != null && !validDays.isEmpty()) {
            // The weekday check comes first: the name of the date's day of the week must be in the
            // route's list.
            validDay = CustomDay.isValid(validDays, date);

            // Custom days are stored at midnight, so the date is looked up at its midnight.
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            final List<CustomDay> listOfCustomDays = customDayDao.queryForEq(CustomDay.CN_DATE, day.getTime());

            // A custom day stored for the date overrides the weekday result, and the date is then
            // valid only if a custom-day name is listed. For example, a route listing "segunda"
            // and "holiday" is valid on a Monday stored as "holiday", but not on a Monday stored
            // under another name.
            if (listOfCustomDays.size() > 0) {
                validDay = false;
                dayName = listOfCustomDays.get(0).getName();
                for (CustomDay d : listOfCustomDays) {
                    if (validDays.contains(d.getName())) {
                        validDay = true;
                        dayName = d.getName();
                        break;
                    }
                }
            }
            else {
                // dayName only feeds the log line: "base" means the weekday rule decided, and
                // "none" means the route lists no days.
                dayName = "base";
            }
        }

        Log.v(TAG,
                " Period " + (validPeriod ? "√" : "X") + "  Season " + (validSeason ? "√" : "X") + " " + (seasonName == null ? "" : seasonName) + " Date " +
                        (validDay ? "√" : "X") + (dayName != null ? " " + dayName : "")
        );

        return validPeriod && validSeason && validDay;
    }

    public static void isValidOnDate(final Date date) {
    }

    /**
     * Replaces the season and custom-day tables with the server's calendar when vCal differs from
     * the stored version.
     */
    public static void update(DatabaseHelper dbHelper, int vCal) {
        Integer currVersion = (Integer) Metadata.getMetadata().get(CAL_VERSION_KEY);
        Log.v(TAG, "Current cal version: " + currVersion + " Server cal version: " + vCal);

        // A missing stored version, as on the first run, never matches and leads to a fetch. An
        // equal version returns before any server call.
        if (currVersion != null && vCal == currVersion) return;

        final JSONObject jsonObj = Server.fetchCalendarData();

        Log.v(TAG, jsonObj.toString());

        JSONObject seasons, customDates;
        try {
            // Both objects must be present. If either is missing, the method returns before the
            // deletes below, so the existing tables stay as they are.
            seasons = jsonObj.getJSONObject("seasons");
            customDates = jsonObj.getJSONObject("customDates");
        }
        catch (JSONException e1) {
            Log.e(TAG, "Exception", e1);
            return;
        }

        RuntimeExceptionDao<Season, Integer> seasonDao = DatabaseHelper.getSeasonDao();
        RuntimeExceptionDao<CustomDay, Integer> customDayDao = DatabaseHelper.getCustomDayDao();

        // Every row of both tables is removed before the refill. A failed delete is only logged,
        // and the inserts still run.
        try {
            seasonDao.deleteBuilder().delete();
            customDayDao.deleteBuilder().delete();
        }
        catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }

        String name;
        boolean imported = true;
        // Each season key maps to an object with "start_date" and "end_date". The first entry that
        // lacks one or fails to parse ends the loop, keeps the seasons already created and sets
        // imported to false.
        try {
            Iterator<String> keys = seasons.keys();
            while (keys.hasNext()) {
                name = keys.next();
                final JSONObject season = seasons.getJSONObject(name);
                final String startDate = season.getString("start_date");
                final String endDate = season.getString("end_date");
                Log.v(TAG, "Season: " + name + " " + startDate + " " + endDate);
                final Season o = new Season(name, convertDate(startDate), convertDate(endDate));
                seasonDao.create(o);
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON Error creating Season Object", e);
            imported = false;
        }
        catch (ParseException e) {
            Log.e(TAG, "Date Parse error creating Season Object", e);
            imported = false;
        }

        try {
            // Each key is a custom day name mapped to an array of "yyyy-MM-dd" dates, and each
            // date becomes one row. The date is the key, so a date listed under two names keeps
            // the first.
            Iterator<String> keys = customDates.keys();
            while (keys.hasNext()) {
                name = keys.next();
                final JSONArray dates = customDates.getJSONArray(name);
                for (int i = 0; i < dates.length(); i++) {
                    String date = dates.getString(i);
                    Log.v(TAG, "CustomDay: " + name + " " + date);
                    final CustomDay custom_date = new CustomDay(convertDate(date), name);
                    customDayDao.createIfNotExists(custom_date);
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON Error creating Season Object", e);
            imported = false;
        }
        catch (ParseException e) {
            Log.e(TAG, "Date Parse error creating Season Object", e);
            imported = false;
        }

        // The version is stored only when nothing cut the import short, so a later call with the
        // same version fetches again after a parse error.
        if (imported) Metadata.getMetadata().put(CAL_VERSION_KEY, vCal);

    }

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Parses in the default time zone, so each result is that day's local midnight, which is the
     * value isRouteValidOnDate uses to look up custom days. A null string returns null.
     */
    static Date convertDate(String s) throws ParseException {
        if (s == null) return null;
        return new SimpleDateFormat(DATE_FORMAT, Locale.UK).parse(s);
    }

}
