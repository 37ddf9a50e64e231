/*
 * Maps one row of the "pois" table through ORMLite, and is also filled from server JSON by Gson
 * using SerializedName keys. Multimedia is kept twice: as the JSON string multimedia and as the
 * parsed multimediaObj. getMultimedia parses the string lazily, and prepareUpdate, run by update
 * and performAfterJSONSerialization, writes the object back and fills the gallery cache before
 * saving. Additional info follows the same string-and-list pattern through its useGetSet
 * accessors. generateInstances splits a point with several coords into one Point per coordinate,
 * and getLocation, distanceTo and isInside measure against Android Location.
 */
package pt.beware.RouteCore;

import android.location.Location;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;

/**
 * Points presented in the app. Can refer to Point of Interest or Audio Points
 * or even Route Stops.
 */
@DatabaseTable(tableName = Point.TABLE_NAME)
public class Point extends BaseDaoEnabled implements Multimedia.Contains, Cloneable {

    public static final String TABLE_NAME = "pois";
    public static final String ID_FIELD_NAME = "id";
    private static final String TAG = CodeUtils.getTag(Point.class);
    public static final String FIELD_NAME_ROUTE = "id_route";
    public static final String FIELD_NAME_SERVERID = "originalId";
    @DatabaseField
    public String icon_link;
    @DatabaseField
    boolean isTop;
    /**
     * foreignAutoRefresh is off, so a loaded route holds only its id until it is refreshed.
     */
    @DatabaseField(columnName = FIELD_NAME_ROUTE, foreign = true, foreignAutoRefresh = false)
    Route route;
    /**
     * The primary key comes from the data and is not generated. equals and hashCode rely on it,
     * and generateInstances rewrites it.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    Integer id;
    @DatabaseField
    String link;
    @DatabaseField
    Integer originalId;
    @DatabaseField
    Integer id4Booking;
    @DatabaseField
    String subTypeNameCode;
    /**
     * Cache of getType's parse of point_type. It is not stored, so each loaded point parses again
     * on first use.
     */
    PointType pointType;

    /**
     * The resolved first gallery File is stored serialized, so it survives reloads.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    File firstGalleryCache;

    @DatabaseField(foreign = true)
    RoutePoint closestPoint;

    /**
     * ORMLite reads this column through getAdditionalInfoStr. A point whose list is set but whose
     * string is null therefore still saves the list as JSON.
     */
    @DatabaseField(useGetSet = true)
    private String additionalInfoStr;
    private ArrayList<AdditionalInfo> additionalInfo;

    /**
     * getMultimedia parses this string only while multimediaObj is null, and prepareUpdate
     * overwrites it from the object.
     */
    @SerializedName("_m")
    @DatabaseField
    private String multimedia;

    @SerializedName("multimedia")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Multimedia multimediaObj;

    @SerializedName("type")
    @DatabaseField
    String point_type;
    @DatabaseField
    protected String code_name;
    @DatabaseField
    protected String code_description;
    @DatabaseField
    protected String code_summary;

    @DatabaseField
    protected Double lat;
    /**
     * The chained assignment also sets lat, which has no initializer of its own. Both coordinates
     * start at 0.0, so hasLocation is false until a source supplies them.
     */
    @SerializedName(value = "long")
    @DatabaseField
    protected Double lng = lat = 0.0;

    @DatabaseField
    @SerializedName("IsPoiFixed")
    private boolean isFixed;

    /**
     * Read only by generateInstances. It is not a database column, so a stored point keeps a
     * single lat/lng.
     */
    @SerializedName("coords")
    List<ExtraCoord> jsonCoords;

    RCLocation location = null;

    /**
     * Radius for isInside, in the metres that Location.distanceTo returns. A value of 1 or less
     * turns isInside off.
     */
    @DatabaseField
    int radius = 15;

    /**
     * True when the localized description or the first gallery reference is non-blank.
     */
    public boolean hasContents() {
        return StringUtils.isNotBlank(getDescription()) || StringUtils.isNotBlank(getFirstGalleryString());
    }

    public static class ExtraCoord extends BaseDaoEnabled {
        protected Double lat;
        @SerializedName(value = "long")
        protected Double lng = lat = 0.0;
        int radius = 15;
    }

    @DatabaseField
    private boolean keep = false;

    /**
     * Saves at once through update, which also runs prepareUpdate. A SQLException is only logged,
     * and the in-memory flag stays changed.
     */
    public void setKeep(boolean keep) {
        this.keep = keep;
        try {
            update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public boolean shouldKeep() {
        return keep;
    }

    public String getLink() {
        return link;
    }

    /**
     * Caches the distance in metres for getLastDistance, which stays null until this is called.
     */
    public void setDistanceTo(Location location) {
        this.lastDistance = getLocation().distanceTo(location);
    }

    private Float lastDistance;

    public Float getLastDistance() {
        return lastDistance;
    }

    public boolean isTop() {
        return isTop;
    }

    /**
     * Anything already starting with "http", including "https", is left alone. For example, base
     * "media/" with link "a.png" gives "media/a.png".
     */
    public void fixIconLink(String baseMultimediaUrl) {
        if (icon_link != null && !icon_link.startsWith("http")) {
            icon_link = baseMultimediaUrl + icon_link;
        }
    }

    /**
     * With two or more coords, the input becomes the first instance and each further coord yields
     * a shallow clone: id 7 with three coords gives ids 7000, 7001 and 7002. The first coord is
     * removed from the input's list, and jsonCoords is nulled before cloning, so no instance
     * carries coords. With none or one coord, the input is returned alone, keeping its id and
     * position.
     */
    public static ArrayList<Point> generateInstances(Point input) {
        if (input.jsonCoords != null && input.jsonCoords.size()>1) {
            ArrayList<Point> ale = new ArrayList<Point>();

            List<ExtraCoord> coords = input.jsonCoords;
            ExtraCoord extraCoord = coords.remove(0);
            input.id = input.id * 1000 + 0;
            input.lat = extraCoord.lat;
            input.lng = extraCoord.lng;
            input.radius = extraCoord.radius;
            input.jsonCoords = null;
            ale.add(input);

            int i = 1;
            for (ExtraCoord coord : coords) {
                try {
                    // Object.clone copies field references, so clones share reference fields such
                    // as multimediaObj and route with the input.
                    Point clone = (Point) input.clone();
                    clone.id = clone.id + i;
                    clone.lat = coord.lat;
                    clone.lng = coord.lng;
                    clone.radius = coord.radius;
                    ale.add(clone);
                    i++;
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(e);
                }

            }
            return ale;
        } else {
            return ListUtils.list(input);
        }
    }

    /**
     * Exactly (0, 0), the default, counts as no location.
     */
    public boolean hasLocation() {
        return lat != 0 || lng != 0;
    }

    public boolean isFixed() {
        return isFixed;
    }

    public float distanceTo(Location destinoComLocation) {
        return getLocation().distanceTo(destinoComLocation);
    }

    public static enum PointType {
        Stop, publicity, Audio, pos, POI, fake, discount, OTHER, nearby, event, _slave, user;

        public boolean isPoiOrUser() {
            return this.equals(POI) || this.equals(user);
        }
    }

    public static final Comparator<Point> NAME_COMPARATOR = new Comparator<Point>() {
        @Override
        public int compare(Point object1, Point object2) {
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    };


    public int getId() {
        return id;
    }

    /**
     * With a radius of 1 or less, the point is never inside, whatever the distance.
     */
    public boolean isInside(Location loc) {
        return radius > 1 && distanceTo(loc) <= radius;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Built on the first call and reused after that.
     */
    public RCLocation getLocation() {
        if (location == null) {
            location = new RCLocation(lat, lng);
        }
        return location;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Parses once, and later calls return the same object, so edits made to it are written back by
     * prepareUpdate.
     */
    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    /**
     * Only the "gallery" key is consulted. A null result is not cached, so the lookup repeats
     * while no gallery exists.
     */
    public File getFirstGallery() {
        if (firstGalleryCache == null) {
            firstGalleryCache = getMultimedia().getFirstFile("gallery");
        }
        return firstGalleryCache;
    }

    protected String firstGalleryStringCache;

    /**
     * Cached in memory only, unlike firstGalleryCache, which is a stored column.
     */
    public String getFirstGalleryString() {
        if (firstGalleryStringCache == null) {
            firstGalleryStringCache = getMultimedia().getFirst("gallery");
        }
        return firstGalleryStringCache;
    }

    /**
     * Deprecated: Use {@link #getMultimedia()} and its {@link pt.beware.RouteCore.Multimedia#getAllFileNames()}
     */
    @Deprecated
    public ArrayList<String> getAllMultimediaReferences() {
        return getMultimedia().getAllFileNames();
    }

    public String getPointType() {
        return point_type;
    }

    /**
     * Unrecognized or missing names fall back to OTHER. valueOf is case-sensitive, so "poi" becomes
     * OTHER, although isOfType("POI") still matches.
     */
    public PointType getType() {
        if (pointType == null) {
            try {
                pointType = PointType.valueOf(point_type);
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.w(TAG, "" + e.getMessage(), e);
                pointType = PointType.OTHER;
            }
        }
        return pointType;
    }

    public String getCodeName() {
        return code_name;
    }

    public String getCodeSummary() {
        return code_summary;
    }

    public String getCodeDescription() {
        return code_description;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    /**
     * Returns -1 for a null point, a value no real distance takes.
     */
    public double distanceTo(Point point) {
        if (point == null) {
            return -1;
        }
        return distanceTo(point.getLocation());
    }

    /**
     * Deprecated: use Multimedia and {@link #getMultimedia()} and {@link pt.beware.RouteCore.Multimedia#getFirstFile(String)}
     */
    @Deprecated
    public File getFileFirstMultimedia(String key) {
        return getMultimedia().getFirstFile(key);
    }

    public Integer getOriginalId() {
        return originalId;
    }

    public Integer getId4Booking() {
        return id4Booking;
    }

    /**
     * User points keep their raw code_name, while the others pass it through Localization.t.
     * NAME_COMPARATOR sorts on this value, ignoring case.
     */
    public String getName() {
        return getType() == PointType.user
                ? code_name
                : Localization.t(code_name);
    }

    /** Do not cache */
    public String getSummary() {
        return Localization.t(code_summary);
    }

    /** Do not cache */
    public String getDescription() {
        return getType() == PointType.user
                ? code_description
                : Localization.t(code_description);
    }

    public String getSubTypeNameCode() {
        return subTypeNameCode;
    }

    public String getSubTypeName() {
        return subTypeNameCode == null || subTypeNameCode.isEmpty() ? "" : Localization.t(subTypeNameCode);
    }

    /**
     * Ignores case, and gives false when point_type is null.
     */
    public boolean isOfType(String type) {
        return type.equalsIgnoreCase(point_type);
    }

    /**
     * Brings the multimedia string and the gallery cache in line with the object Gson filled in.
     */
    public void performAfterJSONSerialization() {
        prepareUpdate();
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCodeName(String code_name) {
        this.code_name = code_name;
    }

    public void setCodeDescription(String code_description) {
        this.code_description = code_description;
    }

    public void setLatitude(Double lat) {
        this.lat = lat;
    }

    public void setLongitude(Double lng) {
        this.lng = lng;
    }

    /**
     * Keeps the column string and the cached enum in step. A null type stores the string "null",
     * which getType reads back as OTHER.
     */
    public void setPointType(PointType newPointType) {
        point_type = String.valueOf(newPointType);
        this.pointType = newPointType;
    }

    public RoutePoint getClosestPoint() {
        return closestPoint;
    }

    public void setClosestPoint(RoutePoint closestPoint) {
        this.closestPoint = closestPoint;
    }

    /**
     * The stored string wins. Otherwise a non-empty list is serialized, and an empty or missing
     * list gives null.
     */
    public String getAdditionalInfoStr() {
        if (additionalInfoStr != null) return additionalInfoStr;

        if (additionalInfo != null && !additionalInfo.isEmpty()) {
            return new Gson().toJson(additionalInfo);
        }
        return null;
    }

    public void setAdditionalInfoStr(String additionalInfoStr) {
        this.additionalInfoStr = additionalInfoStr;
    }

    /**
     * Parses the string once into the list, and returns an empty list instead of null when there
     * is nothing.
     */
    public List<AdditionalInfo> getAdditionalInfo() {
        if (additionalInfo == null && StringUtils.isNotBlank(additionalInfoStr)) {
            additionalInfo = new Gson().fromJson(additionalInfoStr, new TypeToken<ArrayList<AdditionalInfo>>(){}.getType());
        }
        return additionalInfo != null ? additionalInfo : Collections.<AdditionalInfo>emptyList();
    }

    @Override
    public int update() throws SQLException {
        prepareUpdate();
        return super.update();
    }

    public void prepareUpdate() {
        multimedia = getMultimedia().toJson();
        getFirstGallery();
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so the clones made by generateInstances differ only through their
        // rewritten ids.
        return o instanceof Point && id.equals(((Point) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal points hash alike.
        return CodeUtils.hashCode(3, id);
    }

    @Override
    public String toString() {
        return "{P " + id + " " + this.getName() + " (" + this.point_type + ")}";
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
