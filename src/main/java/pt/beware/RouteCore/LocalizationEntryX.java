package pt.beware.RouteCore;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LocalizationEntryX.TABLE_NAME)
class LocalizationEntryX extends BaseDaoEnabled {

    public static final String KEY = "key";
    public static final String LANG = "lang";
    public static final String ROUTE = "route_id";


    public static final String TABLE_NAME = "localization_entries";

    @DatabaseField(id = true)
    String id;

    @DatabaseField(index = true, canBeNull = false)
    String key;

    @DatabaseField(index = true, canBeNull = false)
    String lang;

    @DatabaseField(dataType = DataType.LONG_STRING)
    String translation;

    @DatabaseField(canBeNull = true, foreign = true)
    Route route;

    LocalizationEntryX() {}

    /**
     * The key is trimmed before building the id so the id and the stored key agree. Key and
     * translation must be non-null.
     */
    public LocalizationEntryX(String key, String lang, Route route, String translation) {
        key = key.trim();
        this.id = makeId(key, lang, route);
        this.key = key;
        this.lang = lang;
        this.route = route;
        this.translation = translation.trim();
    }

    /**
     * For example, key "title", lang "pt" and a route with id 7 give "title_pt_7". Without a route
     * the result is "title_pt".
     */
    static String makeId(String key, String lang, Route route) {
        return key + "_" + lang + (route != null ? "_" + route.getId() : "");
    }

    /**
     * This leaves id, key and translation unset. Key is a non-null column.
     */
    public LocalizationEntryX(Route route, String lang) {
        this.lang = lang;
        this.route = route;
    }

    /**
     * This LIKE pattern matches both the route-less id and every per-route id for this key and
     * language.
     */
    public static String makeSearchId(String key, String lang) {
        return key + "_" + lang + "%";
    }
}
