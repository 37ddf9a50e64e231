/*
 * Single-row key/value store kept in the metadata table. All values live in one JSON string
 * column, which is parsed into a JSONObject on first use and rewritten in full on each put.
 * getMetadata loads or creates the row once and caches it together with its DAO. put writes
 * through that cached DAO, so getMetadata must run before any put.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access: Metadata.getMetadata().put(key, value); Object value = Metadata.getMetadata().get(key);
 */
@DatabaseTable(tableName = "metadata")
public class Metadata extends BaseDaoEnabled {

    private static final String TAG = CodeUtils.getTag(Metadata.class);

    private static Metadata                           m;

    private static RuntimeExceptionDao<Metadata, Integer> metadataDao;

    public static synchronized Metadata getMetadata() {
        if (m == null) {
            metadataDao = DatabaseHelper.getMetadataDao();

            if (metadataDao.countOf() > 0) {
                // Uses the first stored row if there is one, otherwise creates the row with id 1.
                m = metadataDao.queryForAll().get(0);
            }
            else {
                m = metadataDao.createIfNotExists(new Metadata());
            }
        }
        return m;
    }

    @DatabaseField(id = true)
    int    id   = 1;

    @DatabaseField
    String vars = null;

    JSONObject jsonvars;

    Metadata() {}

    public synchronized void put(String key, Object value) {
        try {
            getJsonVars().put(key, value);
            vars = jsonvars.toString();
            metadataDao.update(this);
        }
        catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns null for a key that was never put.
     */
    public Object get(String key) {
        return getJsonVars().opt(key);
    }

    /**
     * A stored string that fails to parse gives an empty object, and the next put then overwrites
     * the stored string with only the new data.
     */
    private JSONObject getJsonVars() {
        if (jsonvars == null) {
            try {
                if (vars == null) jsonvars = new JSONObject();
                else jsonvars = new JSONObject(vars);
            }
            catch (JSONException e) {
                jsonvars = new JSONObject();
            }
        }
        return jsonvars;
    }

}
