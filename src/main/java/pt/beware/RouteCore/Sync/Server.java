/*
 * Static helpers that read a file through FileUtils and parse it as a JSON object. Calendar data
 * comes from the "@assets/calendar.json" path.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class Server {

    private static final String TAG = CodeUtils.getTag(Server.class);

    private Server() {
    }

    /**
     * Returns null when the content is not valid JSON, after logging the JSONException. Only that
     * exception is caught here.
     */
    static JSONObject JSONFromFile(String filename) {
        try {
            final String str = FileUtils.StrFromFile(filename);
            return new JSONObject(str);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    public static JSONObject fetchCalendarData() {
        return JSONFromFile("@assets/calendar.json");
    }
}
