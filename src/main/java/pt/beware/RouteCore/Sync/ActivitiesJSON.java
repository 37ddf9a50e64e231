package pt.beware.RouteCore.Sync;

import java.util.List;

import pt.beware.RouteCore.RouteActivity;
import pt.beware.common.TranslationsJSON;

/**
 * Helper class to obtain a route's activities from API2.
 */
public class ActivitiesJSON {

    public List<RouteActivity> activities;
    public TranslationsJSON translations;
}
