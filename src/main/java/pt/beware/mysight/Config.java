/*
 * Static app settings: server type, customer id, endpoint URLs, flavor and font. They are filled
 * once in a static initializer when the class is first used. UseAudios and AppId are compile-time
 * constants, while showBetaScreen stays mutable at run time.
 */
package pt.beware.mysight;

import pt.beware.common.BewareApi;

public final class Config {

    private Config() {}

    public static BewareApi.ServerType SERVER;
    public static String CustomerID;
    public static String URL_STAGING;
    public static String URL_PRODUCTION;
    public static String TRACKING_URL;
    public static String FLAVOR;
    public static String CUSTOM_FONT;
    public static final boolean UseAudios = true;
    public static final int AppId = 1;
    public static boolean showBetaScreen = false;

    static {
        URL_PRODUCTION = "https://api.example/";
        URL_STAGING = "http://staging.example";
        TRACKING_URL = "https://tracking.example/4DriverAPI/Tracking/EquipmentPosition/MySight/";
        FLAVOR = "ado";
        CUSTOM_FONT = "RAMS";
        // Selects the production server, so URL_STAGING is present but not chosen here.
        SERVER = BewareApi.ServerType.PRODUCTION;
        CustomerID = "YOUR_CUSTOMER_ID";
    }


}
