/*
 * ORMLite row of the custom_days table, keyed by date, with each date carrying one name. Static
 * helpers map the weekday names "domingo" to "sabado" to the Calendar day-of-week constants, and
 * back again, to test whether a date falls on a named weekday.
 */
package pt.beware.RouteCore;

import android.util.SparseArray;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DatabaseTable(tableName = "custom_days")
public class CustomDay extends BaseDaoEnabled {

    public static final String CN_DATE = "date";

    public static final String CN_NAME = "name";

    static public Map<String, Integer> baseDays;
    /**
     * The date is the primary key, so the table holds one name per date.
     */
    @DatabaseField(id = true)
    Date date;

    @DatabaseField(index = true)
    String name;

    public CustomDay() {
    }

    public CustomDay(Date date, String name) {
        this.date = date;
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        return sdf.format(date) + ":" + name;
    }

    /**
     * Compares the date's day of the week with the constant mapped to name. A name missing from
     * the map gives null, and unboxing that null for the comparison throws NullPointerException.
     */
    public static boolean isValid(String name, Date date) {
        Integer calField = getBaseDays().get(name);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        return calField == dow;
    }

    private static SparseArray<String> iBaseDays;

    private static Map<String, Integer> getBaseDays() {
        if (baseDays == null) {
            baseDays = new HashMap<String, Integer>();
            baseDays.put("domingo", Calendar.SUNDAY);
            baseDays.put("segunda", Calendar.MONDAY);
            baseDays.put("terca", Calendar.TUESDAY);
            baseDays.put("quarta", Calendar.WEDNESDAY);
            baseDays.put("quinta", Calendar.THURSDAY);
            baseDays.put("sexta", Calendar.FRIDAY);
            baseDays.put("sabado", Calendar.SATURDAY);
        }
        return baseDays;
    }

    /**
     * Built once by inverting getBaseDays, so it maps each Calendar day-of-week constant back to
     * its name.
     */
    private static SparseArray<String> getInvertediBaseDays() {
        if (iBaseDays == null) {
            iBaseDays = new SparseArray<String>();
            for (Map.Entry en : getBaseDays().entrySet()) {
                iBaseDays.put((Integer) en.getValue(), (String) en.getKey());
            }
        }
        return iBaseDays;
    }

    /**
     * For example, a Sunday gives DAY_OF_WEEK 1, which maps back to "domingo", so the result is
     * true only if names contains "domingo".
     */
    public static boolean isValid(List<String> names, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        return names.contains(getInvertediBaseDays().get(dow));
    }

}
