package pt.beware.common;

import bolts.Task;

import com.renleren.common.ApiClient;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.Map;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Beware classe que representa a API.
 */
public class BewareApi {

    protected final String TAG = CodeUtils.getTag(getClass());

    public static final String BEWARE_ID = "BEWARE_ID_PLACEHOLDER";
    public static final Pattern spacePattern = Pattern.compile(" ");

    /** Endpoint dos webservices de beware */
    public static String ENDPOINT = "/handlers/JsonProtocolHandler.ashx";

    /** URL para o servidor principal. */
    public static String URL_PRODUCTION;

    /** URL para o servidor de testes. */
    public static String URL_STAGING;

    /**
     * getURL reads URL_STAGING / URL_PRODUCTION at call time, so they must be assigned before
     * setup or setServer.
     */
    public enum ServerType {
        PRODUCTION, STAGING;

        public String getURL() {
            switch (this) {
                case STAGING:
                    return URL_STAGING + ENDPOINT;
                case PRODUCTION:
                default:
                    return URL_PRODUCTION + ENDPOINT;
            }
        }

        /**
         * true gives PRODUCTION, and false gives STAGING.
         */
        public static ServerType isProd(boolean isProduction) {
            return isProduction ? PRODUCTION : STAGING;
        }
    }

    public final ApiClient client;

    protected String mUrl;
    protected String mCustomerId;
    protected int mAppId;
    protected String mAppIdParameters;

    public BewareApi(ApiClient client) {
        this.client = client;
    }

    /**
     * Shares the old instance's client and rebuilds the id parameters from its URL, customer and
     * app id.
     */
    public <T extends BewareApi> BewareApi(T oldApi) {
        client = oldApi.client;
        setup(oldApi.mUrl, oldApi.mCustomerId, oldApi.mAppId);
    }

    public PushNotificationApi getPushNotificationAPI() {
        return new PushNotificationApi(this);
    }

    public void setup(String url, String customerId, int appId) {
        mUrl = url;
        mCustomerId = customerId;
        mAppId = appId;
        // For appId 12 and customer "abc" this gives "applicationId=12;customerId=abc;", including
        // the trailing semicolon.
        mAppIdParameters = "applicationId=" + appId + ";customerId=" + customerId + ";";
        Log.put("Server", mUrl);
        Log.put("Params", mAppIdParameters);
    }

    public String getAppIdCustomerIdParameters() {
        return mAppIdParameters;
    }

    public int getAppId() {
        return mAppId;
    }

    /**
     * Define qual o servidor para onde serão feitos os pedidos.
     * 
     * @param apiServer
     *            O servidor para onde serão feitos os pedidos.
     */
    public void setup(ServerType apiServer, String customerId, int appId) {
        setup(apiServer.getURL(), customerId, appId);
    }

    /**
     * Define qual o servidor para onde serão feitos os pedidos.
     * 
     * @param apiServer
     *            O servidor para onde serão feitos os pedidos.
     */
    public void setServer(ServerType apiServer) {
        // Changes only the URL. The customer and app id parameters stay as they were.
        mUrl = apiServer.getURL();
    }

    /**
     * Define qual o servidor para onde serão feitos os pedidos.
     */
    public void setUseProdServer(boolean useProdServer) {
        mUrl = ServerType.isProd(useProdServer).getURL();
    }

    /** Sets the User's ID and the App's ID */
    public void setUser(String customerId, int appId) {
        // Keeps the current URL and rebuilds only the id parameters.
        setup(mUrl, customerId, appId);
    }

    public String getUrlWithIds(String request) {
        // Throws if setup was never called.
        Assert.assertNotNull(mAppIdParameters);
        // Request "getX" becomes "getX;applicationId=12;customerId=abc;" before it is wrapped.
        return getUrl(request + ";" + mAppIdParameters);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUrl(String request) {
        // Both asserts fail when setup or a server setter has not run, or when request is null.
        Assert.assertNotNull(mUrl);
        Assert.assertNotNull(request);
        // The request is sent inside brackets: "a b" gives "?Request=[a%20b]". Only spaces are
        // encoded, in the URL and the request alike.
        String s = "?Request=[" + request + "]";
        return spacePattern.matcher(mUrl + s).replaceAll("%20");
    }

    /**
     * Pedido com os ids da aplicação e do cliente.
     * 
     * @see ApiClient#get
     */
    public <T> Task<T> get(String request, Class<T> clazz) {
        return client.get(getUrlWithIds(request), clazz, null, false);
    }

    public <T> Task<T> get(String request, Class<T> clazz, boolean cache) {
        return client.get(getUrlWithIds(request), clazz, null, cache);
    }

    /**
     * get2 omits the app and customer ids, while get3 takes a complete URL.
     */
    public <T> Task<T> get2(String request, Class<T> clazz) {
        return client.get(getUrl(request), clazz, null, false);
    }

    /** Pedido sem os ids da aplicação e do cliente. */
    public <T> Task<T> get2(String request, Class<T> clazz, boolean cache) {
        return client.get(getUrl(request), clazz, null, cache);
    }

    public <T> Task<T> get3(String url, Class<T> clazz) {
        return client.get(url, clazz, null, false);
    }

    public <T> Task<T> get3(String url, Class<T> clazz, boolean cache) {
        return client.get(url, clazz, null, cache);
    }

    /** A get specifying the whole url */
    public <T> Task<T> getWithHeaders(String url, Class<T> clazz, Map<String, String> headers, boolean cache) {
        return client.get(url, clazz, headers, cache);
    }

    /**
     * @see ApiClient#post
     */
    public <T> Task<T> post(String request, Object postObj, Class<T> clazz) {
        return client.post(getUrlWithIds(request), postObj, clazz);
    }

    protected <T> Task<T> post2(String request, Object postObj, Class<T> clazz) {
        return client.post(getUrl(request), postObj, clazz);
    }

    /**
     * @see ApiClient#load
     */
    public <T> Task<T> load(String path, Class<T> clazz) {
        return client.load(path, clazz);
    }

}
