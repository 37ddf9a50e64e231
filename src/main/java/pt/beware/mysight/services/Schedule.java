/*
 * getSchedules reads the schedules lazily from the metadata entry ROUTE_SCHEDULES and caches them
 * in sSchedules. fetchSchedulesTask asks the content server, stores the translations, writes the
 * list back to that entry as JSON and replaces the cache. Both touch sSchedules only while holding
 * the Schedule.class lock.
 */
package pt.beware.mysight.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

import bolts.Continuation;
import bolts.Task;
import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;

/**
 * One timetable entry of a route for a season. The schedules are fetched at every sync and kept
 * in the metadata, so they can be read at once on a later start.
 */
public class Schedule {

    private static final String TAG = CodeUtils.getTag(Schedule.class);

    private static List<RouteSchedules> sSchedules;

    /**
     * One route's timetable entries, as Gson reads them from the listing and from the stored JSON.
     */
    public static class RouteSchedules {
        /** The server's (original) route id. */
        public int routeId;
        public String routeNameCode;
        public List<Schedule> schedules;
    }

    static class SchedulesJSON {
        ArrayList<RouteSchedules> schedules;
        TranslationsJSON translations;
    }

    String seasonCode;
    String seasonName;
    String schedule;
    String frequency;

    /** "summer" or "winter". */
    public String getSeasonCode() {
        return seasonCode;
    }

    public String getSeasonName() {
        return Localization.t(seasonName);
    }

    public String getSchedule() {
        return Localization.t(schedule);
    }

    public String getFrequency() {
        return Localization.t(frequency);
    }

    /** Never null: empty until schedules are fetched or loaded. */
    public static synchronized List<RouteSchedules> getSchedules() {
        if (sSchedules == null) {
            Object stored = Metadata.getMetadata().get(RouteCore.ROUTE_SCHEDULES);
            // When nothing is stored yet, a fresh empty list is returned and not cached, so a
            // later fetch is still picked up.
            if (stored == null) return new ArrayList<>();
            // The stored value is the JSON written by fetchSchedulesTask, parsed once here with
            // the same list type.
            sSchedules = new Gson().fromJson(stored.toString(), new TypeToken<List<RouteSchedules>>() {}.getType());
        }
        return sSchedules;
    }

    public static Task<List<RouteSchedules>> fetchSchedulesTask() {
        return MySightApi2.Get().get("schedulelisting=true", SchedulesJSON.class)
                .onSuccess(new Continuation<SchedulesJSON, List<RouteSchedules>>() {
                    @Override
                    public List<RouteSchedules> then(Task<SchedulesJSON> task) throws Exception {
                        SchedulesJSON result = task.getResult();
                        if (result.translations != null) result.translations.store();
                        // A listing without schedules stores and caches an empty list.
                        List<RouteSchedules> schedules = result.schedules != null ? result.schedules : new ArrayList<RouteSchedules>();
                        // Written before the cache is swapped; the JSON uses the field names, so
                        // the TypeToken read in getSchedules gives the same objects back.
                        Metadata.getMetadata().put(RouteCore.ROUTE_SCHEDULES, new Gson().toJson(schedules));
                        // The continuation may run on a thread other than the one calling
                        // getSchedules, so the swap takes the same lock.
                        synchronized (Schedule.class) {
                            sSchedules = schedules;
                        }
                        Log.v(TAG, schedules.size() + " route schedules fetched");
                        return schedules;
                    }
                });
    }
}
