/*
 * Receives the deserialized route listing, made up of routes, a calendar version and translations.
 * afterDeserialization runs each route's post-processing hook.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.JSONDeserializable;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.common.TranslationsJSON;

/**
 * Helper class to obtain route listing from API2.
 */
public class RouteListingJSON implements JSONDeserializable {

    ArrayList<Route> routes;
    /**
     * Filled from the JSON key "calendar_version".
     */
    @SerializedName("calendar_version") int calendarVersion;
    TranslationsJSON translations;

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public int getCalendarVersion() {
        return calendarVersion;
    }

    public TranslationsJSON getTranslations() {
        return translations;
    }

    @Override
    public String toString() {
        // Reports only counts: the number of routes and translations, plus the calendar version.
        return "[RouteJSON R:" + routes.size() +
                " calV: " + calendarVersion +
                " translations: " + translations.size() + "]";
    }

    @Override
    public void afterDeserialization() {
        for (Route route : routes) {
            route.performAfterJSONSerialization();
        }
    }
}
