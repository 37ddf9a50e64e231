package pt.beware.mysight;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.mobilityado.turibus";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ado";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.0.16";

    public static final String CURRENCY_LOCALE = "es_MX";

    public static final boolean AUDIOS = true;
    public static final int APPID = 1;
    public static final String CUSTOM_FONT = "RAMS";

    public static final String ANALYTICS = "YOUR_ANALYTICS_ID";
    public static final boolean COLOR_ROUTE_BALLOON = false;
    public static final String CustomerId = "YOUR_CUSTOMER_ID";
    public static final boolean DEBUG = false;
    public static final String GCM_PROJECT_NUMBER = null;
    public static final boolean GAME = false;
    public static final String GAME_CUSTOMER = "YOUR_GAME_CUSTOMER_ID";
    public static final boolean GAME_PRODUCTION = true;
    public static final String GIT = "";
    public static final String TRACKING_URL = "https://tracking.example/4DriverAPI/Tracking/EquipmentPosition/MySight/";
    public static final String URL_PRODUCTION = "https://api.example/";
    public static final String URL_STAGING = "http://staging.example";
    public static final boolean PROD = true;
    public static final boolean SHOW_PLAY_ICON_ROUTE_LIST = false;
    public static final boolean SHOWS_BUSES = true;
    public static final boolean SHOW_BUY_BUTTON = true;
    public static final String BUY_URL = "https://shop.example/WidgetAgent/BookingForm.aspx?IDProduct=#IDPRODUCT#&IDLanguage=#IDLANG#&APIKey=YOUR_API_KEY";
    public static final String BUY_URL_PRODUCTS = "https://shop.example/WidgetAgent/Products.aspx?IDLanguage=700&APIKey=YOUR_API_KEY";
    public static final boolean SHOW_DURATION_LABEL = true;
    public static final boolean TICKET_DIALOGS = false;
    public static final boolean SHOWS_ROUTES_PIN = false;
    public static final boolean SHOW_DISCOUNTS_BUTTON = true;
    public static final boolean SHOW_TERMS_AND_CONDITIONS = true;
    public static final String TERMS_AND_CONDITIONS_URL = "https://www.tours.example/terminos-y-condiciones";
    public static final boolean SHOW_CONTACT_INFO = true;
    public static final String CONTACT_URL = "https://help.example/hc/es";
    public static final boolean SHOWS_BUS_COLORS = true;
    public static final String facebookAppId = "YOUR_FACEBOOK_APP_ID";
    public static final boolean SURVEY = false;
    public static final String SURVEY_CUSTOMER = "YOUR_SURVEY_CUSTOMER_ID";
    public static final boolean SHOW_ABOUT_ACTIVITY = false;
}
