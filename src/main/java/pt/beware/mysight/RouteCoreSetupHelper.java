/*
 * Builds one RouteCore configuration and hands it to RouteCoreHelper, either as a plain setup or
 * together with a pre-populated database. The configuration names the app's database helper,
 * route-listing mode, automatic image download and the server, app and customer values from
 * Config. It also adds a sync step that fetches prices and schedules together.
 */
package pt.beware.mysight;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Multimedia;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.BewareApi;
import pt.beware.mysight.services.Pricing;
import pt.beware.mysight.services.Schedule;

/**
 * Boilerplate for RouteCore's AppDatabaseHelper
 */
public final class RouteCoreSetupHelper {

    public static final boolean CLEAN_SYNC = false;

    //==============================================================================================
    // Config
    //==============================================================================================

    private static final String TAG = CodeUtils.getTag(RouteCoreSetupHelper.class);
    private static RouteCoreHelper.RouteCoreConfigurationOptions options;

    private RouteCoreSetupHelper() {}

    private static RouteCoreHelper.RouteCoreConfigurationOptions getRouteCoreConfiguration() {
        // Built on the first call and reused afterwards, so setup() and setupWithPrePopulatedDB()
        // pass the same object.
        if (options == null) {
            options = new RouteCoreHelper.RouteCoreConfigurationOptions();
            options.helperClass = AppDatabaseHelper.class;
            options.mode = RouteCore.MODE.ROUTELISTING;
            options.typesToAutoDownload = EnumSet.of(Multimedia.Type.IMAGE);
            options.server = Config.SERVER;
            options.appId = Config.AppId;
            options.customerId = Config.CustomerID;
            // Task.whenAll starts both fetches and completes once both have finished; the combined
            // task is faulted if either fetch fails.
            options.additionalSync = new Callable<Task<Void>>() {
                @Override
                public Task<Void> call() throws Exception {
                    List<Task<?>> tasks = new ArrayList<Task<?>>();
                    tasks.add(Pricing.fetchPricesTask());
                    tasks.add(Schedule.fetchSchedulesTask());
                    return Task.whenAll(tasks);
                }
            };
        }

        return options;
    }

    //==============================================================================================
    // Methods
    //==============================================================================================

    public static AppDatabaseHelper getHelper() {
        return AppDatabaseHelper.getHelper();
    }

    public static void setup() {

        RouteCoreHelper.Configure(getRouteCoreConfiguration());
    }

    public static RouteCoreHelper.DbState setupWithPrePopulatedDB() {
        // The database prefix is "staging-" when Config.SERVER is STAGING, and empty for any other
        // server.
        return RouteCoreHelper.setupWithPrePopulatedDB(((Config.SERVER == BewareApi.ServerType.STAGING) ? "staging-" : ""), false, getRouteCoreConfiguration());
    }

}
