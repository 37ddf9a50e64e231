package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;

import pt.beware.common.Localization;

/**
 * Persisted roadbook. Equality, hashing and ordering use only id and version. Route and multimedia
 * objects are rebuilt lazily from their JSON string columns.
 */
@DatabaseTable(tableName = "roadbooks")
public class Roadbook extends BaseDaoEnabled<Roadbook, Integer> implements Comparable<Roadbook>, Multimedia.Contains, Localization.Connection {

    private static final String TAG = CodeUtils.getTag(Roadbook.class);
    /** Version of the objects which can be different from the objects on the server. */
    @DatabaseField
    public int version;
    @DatabaseField
    public Boolean downloaded = false;
    /** Code name of the roadbook, used as an ID to reference many translated items. */
    @DatabaseField
    String code_name;
    /** Roadbook type as it is in the server. */
    @DatabaseField
    String type;
    /** Whether the multimedia files of the roadbook are available locally. */
    @DatabaseField
    private Boolean mediaDownloaded = downloaded = false;
    /** ID of the roadbook. */
    @DatabaseField(id = true)
    int id;
    /** Company that owns the rights of the roadbook. */
    @DatabaseField
    String company;
    /** ID on repeatable downloads*/
    @DatabaseField
    public Integer original_id;
    /** Base URL of the multimedia files. */
    @SerializedName("base_multimedia_url")
    @DatabaseField
    private String baseMultimediaUrl;
    /**
     * Persisted JSON array of route IDs, for example "[3,7]". It is rebuilt from routesObj after
     * JSON deserialization.
     */
    @SerializedName("_r")
    @DatabaseField
    private String routes;
    /**
     * Not persisted. It is filled by Gson or lazily by getRoutes, and dropped by clearCaches.
     */
    @SerializedName("routes")
    private ArrayList<Route> routesObj;
    /** This is the field which will be used for the multimedia object when passing to JSON. */
    @SerializedName("_n")
    @DatabaseField
    private String multimedia;
    @SerializedName("multimedia")
    private Multimedia multimediaObj;

    @DatabaseField
    private boolean realTimePhotos = false;
    @DatabaseField
    private boolean realTimeVideos = false;
    @DatabaseField
    private boolean realTimeMessages = false;
    @DatabaseField
    private boolean realTimeTracking = false;
    private Set<String> files;
    private Set<String> nonExistentFiles;
    /** The pattern each of the two sets above was built with. */
    private String filesPattern, nonExistentFilesPattern;
    private File fullRoadbookPath;

    /**
     * Drops the lazy objects and the ORMLite object caches of all five DAOs, so the next reads
     * come from the database.
     */
    void clearCaches() {
        routesObj = null;
        multimediaObj = null;
        fullRoadbookPath = null;
        files = null;
        nonExistentFiles = null;

        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getRoadbookDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getActivityDao().clearObjectCache();
    }

    /**
     * Resolves the stored IDs through RouteCore. IDs with no matching route are skipped. A null
     * routes column gives an empty list. The result is cached until clearCaches.
     */
    public List<Route> getRoutes() {
        if (routesObj == null) {
            routesObj = new ArrayList<>();
            List<Integer> routeIds = new Gson().fromJson(routes, new TypeToken<List<Integer>>() {}.getType());
            RouteCore routeCore = RouteCore.getInstance();
            if (routeIds != null) {
                for (Integer i : routeIds) {
                    Route route = routeCore.getRoute(i);
                    if (route != null) {
                        routesObj.add(route);
                    }
                }
            }
        }
        return routesObj;
    }

    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    /** Sets the ID of the roadbook. */
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Roadbook) {
            return this.id == ((Roadbook) o).id && this.version == ((Roadbook) o).version;
        } else {
            return false;
        }
    }

    /**
     * Overload, picked only when the argument's static type is Roadbook. It matches on the same id
     * and version rule as equals(Object).
     */
    public boolean equals(Roadbook o) {
        return this == o || this.id == o.id && this.version == o.version;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal roadbooks hash alike.
        return CodeUtils.hashCode(1, id, version);
    }

    /** Returns the ID of the roadbook. */
    public Integer getId() {
        return id;
    }

    @Override
    public int compareTo(Roadbook another) {
        // Ascending by id, then by version. For example, id 5 version 1 sorts before id 5 version
        // 2, and id 4 sorts before both.
        return another.id > id || id == another.id && another.version > version ? -1 : (id == another.id && version == another.version) ? 0 : 1;
    }

    public boolean isRealTimePhotos() {
        return realTimePhotos;
    }

    public boolean isRealTimeVideos() {
        return realTimeVideos;
    }

    public boolean isDownloaded() {
        return isDownloaded(false);
    }

    /**
     * Return whether a roadbook has been downloaded before.
     *
     * @param force If you're forcing a re-check of this value or not.
     * @return Returns the flag in the Roadbook object if it exists and forcing is false or then the Downloaded status of the routes that are in the roadbook.
     */
    public boolean isDownloaded(boolean force) {
        // Recomputes when unknown or forced. It starts from true and ANDs in each route's status,
        // so a roadbook with no routes counts as downloaded. Caches are cleared first so the
        // routes are reloaded from the database.
        if (this.downloaded == null || force) {
            this.downloaded = true;
            clearCaches();
            for (Route r : getRoutes()) {
                r.refresh();
                downloaded &= r.downloadStatus == Route.DownloadStatus.ALL_DOWNLOADED;
            }
            // Persists the recomputed flag only when a DAO is attached. A failed update is logged
            // and the computed value is still returned.
            if (getDao() != null) {
                try {
                    this.update();
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage() + "", e);
                }
            }
        }
        return downloaded;
    }

    /**
     * True only when every referenced file exists locally. An empty reference set gives true.
     */
    public boolean isMediaDownloaded(boolean force) {
        if (this.mediaDownloaded == null || force) {
            this.mediaDownloaded = false;
            Utils.getFullPath(getRoadbookFolderName() + "/");
            int correct = 0;

            Set<String> files = getAllMultimediaReferences();
            for (String name : files) {
                correct += Utils.getFullPath(name).exists() ? 1 : 0;
            }
            if (correct == files.size()) {
                this.mediaDownloaded = true;
            }
        }
        return mediaDownloaded;
    }

    public void setMediaDownloaded(boolean mediaDownloaded) {
        this.mediaDownloaded = mediaDownloaded;
    }

    /** Fixes fromJSON issues after deserialization. */
    public void performAfterJSONSerialization() {
        // Requires routesObj set by Gson. Each route is fixed up first, then the multimedia and
        // route-ID string columns are rebuilt from the deserialized objects.
        for (Route r : routesObj) {
            r.performAfterJSONSerialization();
        }
        multimedia = getMultimedia().toJson();
        JSONArray array = new JSONArray();
        for (Route r : routesObj) {
            array.put(r.getId());
        }
        routes = array.toString();
    }

    /** Gets the code_name. If it has been corrupted in the current instance will try to get it from the DB. */
    public String getCodeName() {
        checkRefresh();
        return code_name;
    }

    /**
     * A null code_name triggers a reload from the database, which also clears the caches. If the
     * reload fails, the error is logged and code_name stays null.
     */
    void checkRefresh() {
        if (code_name == null) {
            try {
                refresh();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage() + "", e);
            }
        }
    }

    /** Translated name of the roadbook. */
    public String getName() {
        return Localization.t(getCodeName());
    }

    @Override
    public String toString() {
        return "[RB " + id + " " + getName() + " Routes:" + routes + " " + (downloaded ? "D" : "¬D") + "]";
    }

    /** Company that owns this Roadbook. */
    public String getCompany() {
        return company;
    }

    /** Returns the absolute path of the given filename, that should've been returned by a collection in this object. */
    public File getMultimediaPath(String fileName) {
        return new File(getFullRoadbookPath(), fileName);
    }

    private File getFullRoadbookPath() {
        if (fullRoadbookPath == null) {
            // For example, id 12 gives the folder "roadbook_12" under the RouteCore base path. The
            // path is cached until clearCaches.
            fullRoadbookPath = new File(RouteCore.getInstance().getBasePath(), getRoadbookFolderName());
        }
        return fullRoadbookPath;
    }

    String getRoadbookFolderName() {
        return "roadbook_" + getId();
    }

    public List<String> getAvailableLanguageCodes() {
        return Localization.languagesForKey(getCodeName());
    }

    /**
     * Returns the base URL of the multimedia files, taken from the routes when not set.
     */
    public String getBaseMultimediaUrl() {
        // Falls back to the routes. The loop does not stop early, so the last route with a
        // non-null URL wins. The value found is kept in the field.
        if (baseMultimediaUrl == null) {
            for (Route route : getRoutes()) {
                if (route.getBaseMultimediaUrl() != null) {
                    baseMultimediaUrl = route.getBaseMultimediaUrl();
                }
            }
        }
        return baseMultimediaUrl;
    }

    public void setBaseMultimediaUrl(String baseMultimediaUrl) {
        this.baseMultimediaUrl = baseMultimediaUrl;
        // Only routes with a null or empty URL take this one. Routes with their own URL keep it.
        if (!getRoutes().isEmpty()) {
            for (Route route : getRoutes()) {
                if (route.getBaseMultimediaUrl() == null || route.getBaseMultimediaUrl().isEmpty()) {
                    route.setBaseMultimediaUrl(this.baseMultimediaUrl);
                }
            }
        }
    }

    /**
     * Searches the routes of getRoutes. Returns null when no ID matches.
     */
    public Route getRoute(Integer routeId) {
        for (Route route : getRoutes()) {
            if (route.getId().equals(routeId)) {
                return route;
            }
        }
        return null;
    }

    public boolean hasMultipleRoutes() {
        return getRoutes().size() > 1;
    }

    @Deprecated
    public void setMultimediaPath(File mediaFilesPath) {
    }

    public Set<String> getAllMultimediaReferences() {
        return getAllMultimediaReferences(null);
    }

    public Set<String> getAllMultimediaReferences(final Pattern pattern) {
        // The cached set is reused only while the roadbook is downloaded, and only for the same
        // pattern. getAllNonExistentMultimediaReferences keeps a set of its own.
        String patternText = String.valueOf(pattern);
        if (files == null || !patternText.equals(filesPattern) || !isDownloaded()) {
            filesPattern = patternText;
            files = new HashSet<>();
            if (pattern != null) {
                files.addAll(getMultimedia().getAllFileNames(pattern));
                for (Route route : getRoutes()) {
                    files.addAll(route.getAllMultimediaReferences(pattern));
                }
            } else {
                files.addAll(getMultimedia().getAllFileNames());
                for (Route route : getRoutes()) {
                    files.addAll(route.getAllMultimediaReferences());
                }
            }
            files.addAll(RouteCore.getAllMultimediaFilesForCurrentLang(pattern));
        }

        return files;
    }

    public Set<String> getAllNonExistentMultimediaReferences(final Pattern pattern) {
        // Kept apart from the set of getAllMultimediaReferences, and reused only for the same
        // pattern.
        String patternText = String.valueOf(pattern);
        if (nonExistentFiles == null || !patternText.equals(nonExistentFilesPattern) || !isDownloaded()) {
            nonExistentFilesPattern = patternText;
            nonExistentFiles = new HashSet<>();
            nonExistentFiles.addAll(getMultimedia().getAllFileNamesOfNonExistingFiles(pattern));

            for (Route route : getRoutes()) {
                nonExistentFiles.addAll(route.getAllNonExistentMultimediaReferences(pattern));
            }
            for (String name : RouteCore.getAllMultimediaFilesForCurrentLang(pattern)) {
                if (!Utils.getFullPath(name).exists()) nonExistentFiles.add(name);
            }
        }
        return nonExistentFiles;
    }

    public boolean isRealTimeMessages() {
        return realTimeMessages;
    }

    public boolean isRealTimeTracking() {
        return realTimeTracking;
    }

    @Override
    public int refresh() throws SQLException {
        // Clears the caches before reloading, so lazy objects are rebuilt from the reloaded
        // columns.
        clearCaches();
        return super.refresh();
    }

    @Override
    public String getTranslationConnection() {
        // For example, id 12 version 3 gives "Roadbook-12-3".
        return "Roadbook-" + id + "-" + version;
    }
}
