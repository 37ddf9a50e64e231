/*
 * Holds the arrival times for one line. setOriginalSchedules supplies raw timestamps, and
 * setFormattedSchedules sorts them and splits them into the earliest time and the rest, each shown
 * as "HH:mm hrs". Callers must set the originals before formatting; otherwise the formatted fields
 * keep their previous values.
 */
package pt.beware.mysight.findbus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ETA {
    private int lineId;
    private String firstEtaSchedule;
    private List<String> restEtaSchedules;
    /**
     * Raw timestamps in yyyy-MM-dd'T'HH:mm:ss form. setFormattedSchedules sorts this list in
     * place.
     */
    private List<String> originalSchedules;

    public ETA(int lineId) {
        this.lineId = lineId;
    }


    public int getLineId() {
        return lineId;
    }

    public String getFirstEtaSchedule() {
        return firstEtaSchedule;
    }

    public void setFirstEtaSchedule(String firstEtaSchedule) {
        this.firstEtaSchedule = firstEtaSchedule;
    }

    public List<String> getRestEtaSchedules() {
        return restEtaSchedules;
    }

    public void setRestEtaSchedules(List<String> restEtaSchedules) {
        this.restEtaSchedules = restEtaSchedules;
    }

    public List<String> getOriginalSchedules() {
        return originalSchedules;
    }

    public void setOriginalSchedules(List<String> originalSchedules) {
        this.originalSchedules = originalSchedules;
    }

    /**
     * For raw times at 14:30, 09:05 and 11:00 on one day, sorting gives 09:05 first.
     * firstEtaSchedule becomes "09:05 hrs", and the rest are "11:00 hrs" and "14:30 hrs".
     */
    public void setFormattedSchedules() {
        if (originalSchedules != null && originalSchedules.size() > 0) {
            Collections.sort(originalSchedules, new Comparator<String>() {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                @Override
                public int compare(String o1, String o2) {
                    // An entry that fails to parse compares as equal to anything, so its position
                    // after sorting is not meaningful.
                    try {
                        return df.parse(o1).compareTo(df.parse(o2));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });


            // Starts at index 1 because index 0 becomes the first schedule.
            List<String> restSchedules = new ArrayList<>();
            for (int i = 1; i < originalSchedules.size(); i++) {
                restSchedules.add(getFormmatedDate(originalSchedules.get(i)));
            }
            setFirstEtaSchedule(getFormmatedDate(originalSchedules.get(0)));
            setRestEtaSchedules(restSchedules);
        }

    }

    /**
     * Formats a given date object to this format: HH:mm hrs
     *
     * @param d date object to be formatted
     * @return formatted string
     */
    public String getFormmatedDate(Date d) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String sn = df.format(d);
        return sn + " hrs";
    }

    /**
     * Parses the full timestamp, then formats only hour and minute through the Date overload.
     */
    public String getFormmatedDate(String date) {
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            return getFormmatedDate(df2.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An unparseable string yields null, which then lands in the first or rest schedules as
        // is.
        return null;
    }
}
