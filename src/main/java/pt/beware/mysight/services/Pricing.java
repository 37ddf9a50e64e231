/*
 * fetchPricesTask asks the content server for the price listing, stores its translations and keeps
 * the parsed products in one static list that getCachedPrices hands out. Gson fills the
 * package-private fields. The getters translate names through Localization at each call, getRoutes
 * maps route ids to RouteCore routes, and prices are formatted with the currency locale from
 * BuildConfig.
 */
package pt.beware.mysight.services;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import bolts.Continuation;
import bolts.Task;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.mysight.BuildConfig;

/**
 * A product of the shop with its tickets, as the content server lists them; fetched at every sync.
 */
public class Pricing {

    private static final String TAG = CodeUtils.getTag(Pricing.class);

    /** Null until the prices are fetched. */
    private static ArrayList<Pricing> sCachedPrices;

    public interface PricesHandler {
        void gotPrices(Collection<Pricing> pricing);

        void error(Exception e);
    }

    public static class Ticket {
        String name;
        String description;
        double price;

        /** The price in the app's currency, e.g. "$350.00". */
        public String getPrice() {
            // A formatter is made per call; symbol, separators and decimals follow the currency
            // locale, not the device's.
            return NumberFormat.getCurrencyInstance(getCurrencyLocale()).format(price);
        }

        public String getName() {
            return Localization.t(name);
        }

        /** Empty when the ticket has none. */
        public String getDescription() {
            return description == null ? "" : Localization.t(description);
        }
    }

    /**
     * The Gson shape of the listing answer: the products and the translations that come with them.
     */
    static class PricesJSON {
        ArrayList<Pricing> prices;
        TranslationsJSON translations;
    }

    String name;
    /** The server's (original) route ids. */
    List<Integer> routes;
    public List<Ticket> tickets;

    public String getName() {
        return Localization.t(name);
    }

    /**
     * Builds a new list each call and skips ids that RouteCore does not know, so routes [3, 7]
     * with 7 unknown give one route; missing routes give an empty list.
     */
    public List<Route> getRoutes() {
        List<Route> result = new ArrayList<>();
        if (routes != null) {
            for (Integer id : routes) {
                Route route = RouteCore.getRouteByOriginalId(id);
                if (route != null) result.add(route);
            }
        }
        return result;
    }

    /**
     * The live static list, not a copy.
     */
    public static ArrayList<Pricing> getCachedPrices() {
        return sCachedPrices;
    }

    private static Locale getCurrencyLocale() {
        // Expects language_COUNTRY: pt_PT becomes Locale(pt, PT); a value with no underscore
        // leaves parts[1] out of range.
        String[] parts = BuildConfig.CURRENCY_LOCALE.split("_");
        return new Locale(parts[0], parts[1]);
    }

    public static String getCurrencySymbol() {
        Locale locale = getCurrencyLocale();
        return Currency.getInstance(locale).getSymbol(locale);
    }

    public static Task<Collection<Pricing>> fetchPricesTask() {
        // onSuccess runs only when the request succeeded; on failure the error passes on and the
        // cache keeps its old value.
        return MySightApi2.Get().get("pricelisting=true", PricesJSON.class)
                .onSuccess(new Continuation<PricesJSON, Collection<Pricing>>() {
                    @Override
                    public Collection<Pricing> then(Task<PricesJSON> task) throws Exception {
                        PricesJSON result = task.getResult();
                        // Translations are stored before the cache is replaced, so anyone reading
                        // the new cache finds them already stored.
                        if (result.translations != null) result.translations.store();
                        // A listing without prices leaves an empty list, so the cache is not null
                        // after a successful fetch.
                        sCachedPrices = result.prices != null ? result.prices : new ArrayList<Pricing>();
                        Log.v(TAG, sCachedPrices.size() + " prices fetched");
                        return sCachedPrices;
                    }
                });
    }
}
