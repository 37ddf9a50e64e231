package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.List;

import pt.beware.common.Localization;

/**
 * Persisted activity. Options and multimedia are stored as JSON strings and parsed lazily into
 * their object fields.
 */
@DatabaseTable(tableName = "activities")
public class RouteActivity extends BaseDaoEnabled<RouteActivity, Integer> implements Multimedia.Contains {

    /**
     * Column name ORMLite derives for the foreign route field, which is the field name plus "_id".
     */
    public static final String ROUTE_ID = "route_id";
    private static final String TAG = CodeUtils.getTag(RouteActivity.class);
    /** ID as for the ID in the Server. */
    @DatabaseField(id = true)
    int id;
    /** Index of the order the activity should be executed in the route. */
    @DatabaseField
    int order;
    /** Type of the activity as in the encoded JSON from the server. */
    @DatabaseField
    String type;
    /** Translation key of the name. */
    @DatabaseField
    String codeName;
    /** Translation key of the description. */
    @SerializedName("text")
    @DatabaseField
    String codeDescription;
    /** Translation key of the summary. */
    @DatabaseField
    String codeSummary;
    @DatabaseField
    boolean master;
    /** Route DAO object related to this activity. */
    @DatabaseField(foreign = true, foreignAutoRefresh = false)
    Route route;
    @DatabaseField
    private int points;
    /** Options for the inquiry. */
    @SerializedName("options")
    private List<ActivityOption> optionsObj = null;
    /** This is the field which will be used for the options when passing to JSON. */
    @SerializedName("_o")
    @DatabaseField
    private String options;
    /** The multimedia object to add multimedia files associated to the activity. */
    @SerializedName("multimedia")
    private Multimedia multimediaObj;
    /** This is the field which will be used for the multimedia object when passing to JSON. */
    @SerializedName("_m")
    @DatabaseField
    private String multimedia;
    /** This will be use for passing the point object when deserializing with GSON. */
    int point_id;
    /** RoutePoint DAO object related to this activity. */
    @DatabaseField(foreign = true, foreignAutoRefresh = false)
    RoutePoint point;

    @DatabaseField
    private String answer = null;
    @SerializedName("max_time")
    @DatabaseField
    private int maxTime;
    @SerializedName("original_id")
    @DatabaseField
    private int originalId;
    @DatabaseField
    private String password;

    public RouteActivity() {
    }

    @Override
    public String toString() {
        String desc = Localization.t(codeDescription);
        // Description is cut to at most 100 characters. For example, a 250-character text shows
        // its first 100.
        return "[ACT:" + id + ":" + type + " - " + desc.substring(0, Math.min(100, desc.length())) + "]";
    }

    /** Returns the ID of this activity. */
    public int getId() {
        return id;
    }

    /** Returns the Route point DAO object related to this activity. */
    public RoutePoint getPoint() {
        return point;
    }

    /** Derives the name key from the description key. */
    public String getCodeName() {
        // Every "description" in the key becomes "name". For example, "act_5_description" gives
        // "act_5_name". The codeName field is not read here.
        return codeDescription.replace("description", "name");
    }

    /** Gets the codeDescription. */
    public String getCodeDescription() {
        return codeDescription;
    }

    /** Gets the codeSummary. */
    public String getCodeSummary() {
        return codeSummary;
    }

    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    /** Gets the type. */
    public String getType() {
        return type;
    }

    /** Gets the Original Id of this activity (only for activities copied from master routes.). */
    public int getOriginalId() {
        return originalId;
    }

    /** Returns the user answer of this activity. */
    public String getUserAnswer() {
        return answer;
    }

    /**
     * Compares case-insensitively against translated text and returns the first match, or null. An
     * option with null text matches only the empty string.
     */
    public ActivityOption getOptionMatchingText(String text) {
        if (getOptions() == null) return null;
        for (ActivityOption option : getOptions()) {
            if (option.translatedText().equalsIgnoreCase(text)) {
                return option;
            }
        }
        return null;
    }

    public List<ActivityOption> getOptions() {
        if (optionsObj == null) {
            // Parsed once from the stored JSON and cached. The stored string "null" parses to
            // null.
            optionsObj = new Gson().fromJson(options, new TypeToken<List<ActivityOption>>() {}.getType());
        }
        return optionsObj;
    }

    /** Translated name of the activity. */
    public String getName() {
        return Localization.t(getCodeName());
    }

    /** Translated summary of the activity. */
    public String getSummary() {
        return Localization.t(getCodeSummary());
    }

    /** Translated description of the activity. */
    public String getDescription() {
        return Localization.t(getCodeDescription());
    }

    public String getPassword() {
        return password;
    }

    public int getMaxTime() {
        return maxTime;
    }

    @Deprecated
    public File getFileFirstMultimedia(String type) {
        return getMultimedia().getFirstFile(type);
    }

    /** Sets up this instance with the relationship objects recovered from the related collections. */
    public void setupFromJSON(Route route, int order) {
        this.route = route;
        this.order = order;
        multimedia = new Gson().toJson(multimediaObj);
        options = new Gson().toJson(optionsObj);
        point = this.route.getPointById(point_id);
    }

    @Deprecated
    public int getPoints() {
        return points;
    }

    /**
     * text holds a translation key, not display text.
     */
    public static class ActivityOption {
        public String text;
        public int points = 0;

        public String translatedText() {
            if (text == null) {
                return "";
            }
            return Localization.t(text);
        }
    }
}
