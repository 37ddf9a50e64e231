package pt.beware.common;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LocalizationEntry.TABLE_NAME)
public class LocalizationEntry extends BaseSync<LocalizationEntry, String> {

    public static final String KEY = "key";
    public static final String LANG = "lang";
    public static final String CONNECTION = "connection";


    public static final String TABLE_NAME = "LocalizationEntry";

    @DatabaseField(id = true)
    String id;

    @DatabaseField(index = true, canBeNull = false)
    String key;

    @DatabaseField(index = true, canBeNull = false)
    String lang;

    @DatabaseField(dataType = DataType.LONG_STRING)
    String translation;

    @DatabaseField(index = true)
    String connection;

    LocalizationEntry() {}

    /**
     * The key is trimmed before building the id so the id and the stored key agree. A null
     * translation is kept as null.
     */
    public LocalizationEntry(String key, String lang, String translation, String connection) {
        key = key.trim();
        this.id = makeId(key, lang, connection);
        this.key = key;
        this.lang = lang;
        this.connection = connection;
        this.translation = translation == null ? null : translation.trim();
    }

    /**
     * For example, key "title", lang "pt" and connection "Route-7-1" give "title_pt_Route-7-1".
     * Without a connection the result is "title_pt".
     */
    static String makeId(String key, String lang, String connection) {
        return key + "_" + lang + (connection != null ? "_" + connection : "");
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * This LIKE pattern matches both the connection-less id and every per-connection id for this
     * key and language.
     */
    public static String makeSearchId(String key, String lang) {
        return key + "_" + lang + "%";
    }
}
