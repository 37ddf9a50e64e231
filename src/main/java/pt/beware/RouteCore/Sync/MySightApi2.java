/*
 * Static facade over one shared BewareApi subclass built on a Volley client. Each static request
 * method passes a query string and a target JSON class to the inherited get or load on that
 * instance and returns the bolts Task. Query parts are joined with semicolons, so route requests
 * append the numeric id. setEndpoints assigns the URL_PRODUCTION and URL_STAGING statics reached
 * through this class.
 */
package pt.beware.RouteCore.Sync;

import bolts.Task;

import com.renleren.common.ApiClient;
import com.renleren.common.VolleyApiClient;
import com.renleren.common.utils.CodeUtils;

import pt.beware.common.BewareApi;
import pt.beware.common.PushNotificationApi;
import pt.beware.common.TranslationsJSON;

public class MySightApi2 extends BewareApi {

    private static String sTAG = CodeUtils.getTag(MySightApi2.class);

    /**
     * Created eagerly when the class loads, with a VolleyApiClient; every static method goes
     * through this one instance.
     */
    protected static MySightApi2 sInstance = new MySightApi2();

    public static void setEndpoints(String URL_production, String URL_staging) {
        MySightApi2.URL_PRODUCTION = URL_production;
        MySightApi2.URL_STAGING = URL_staging;
    }

    public static MySightApi2 Get() {
        return sInstance;
    }

    private MySightApi2() {
        super(new VolleyApiClient());
    }

    private MySightApi2(ApiClient client) {
        super(client);
    }

    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations() {
        return sInstance.get("translationlabels=true", TranslationsJSON.TranslationsContainerJSON.class);
    }

    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations(boolean fromFile) {
        // When fromFile is true the container is loaded from "translationlabels.json" through
        // load; otherwise the server query is used.
        return fromFile ? sInstance.load("translationlabels.json", TranslationsJSON.TranslationsContainerJSON.class) : getAppTranslations();
    }

    public static Task<RouteListingJSON> getRouteListing() {
        return sInstance.get("routelisting=true", RouteListingJSON.class);
    }

    public static Task<RouteListingJSON> getRouteListingSilent() {
        // Same query as getRouteListing, with the extra flag true passed to get.
        return sInstance.get("routelisting=true", RouteListingJSON.class, true);
    }

    public static Task<RouteDescriptionJSON> getRouteDescription(int code) {
        // For example, code 12 gives the query "routedescription=true;routeid=12".
        return sInstance.get("routedescription=true;routeid=" + code, RouteDescriptionJSON.class);
    }

    public static Task<ActivitiesJSON> getActivities(int code) {
        return sInstance.get("activitiesresponse=true;routeid=" + code, ActivitiesJSON.class);
    }

    public static Task<RoadbooksJSON> getRoadbooks() {
        return sInstance.get("roadbooklisting=true", RoadbooksJSON.class);
    }

    public static PushNotificationApi getPushNotificationApi() {
        return sInstance.getPushNotificationAPI();
    }

}
