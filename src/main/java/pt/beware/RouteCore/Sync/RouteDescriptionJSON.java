/*
 * Holds a deserialized route description: route points, points of interest, translations, a
 * multimedia base URL and the mapPoint geometry text. afterDeserialization runs each point's
 * post-processing hook. It then rewrites mapPoint from geometry text into either a JSON array of
 * coordinate strings or a bare coordinate list.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;

import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.TranslationsJSON;

/**
 * Helper class to obtain route description from API2.
 */
public class RouteDescriptionJSON implements JSONDeserializable {
    
    private static final String TAG = CodeUtils.getTag(RouteDescriptionJSON.class);

    public ArrayList<RoutePoint> routePoints;
    public ArrayList<Point> pois;

    public TranslationsJSON translations;
    public String baseMultimediaUrl;
    public String mapPoint;
    
    /**
     * Removes the 11-character "LINESTRING(" prefix and the last character, so "LINESTRING(1 2,3
     * 4)" becomes "1 2,3 4". Other input gives "". Too-short input such as "LINESTRING" makes
     * substring throw; the error is logged and "" is returned.
     */
    private String convertLineString(String s) {
        String ret = "";
        try {
            if (s.startsWith("LINESTRING")) {
                ret = s.substring(11, s.length() - 1);
            }
        } catch (Exception e) {
            Log.e(TAG, s);
            Log.e(TAG, "Exception", e);
        }
        return ret;
    }

    @Override
    public void afterDeserialization() {
        for (RoutePoint routePoint : routePoints) {
            routePoint.performAfterJSONSerialization();
        }
        
        for (Point poi : pois) {
            poi.performAfterJSONSerialization();
        }        
        
        // An empty mapPoint is left unchanged, and an empty collection becomes "".
        if (mapPoint.length() > 0) {
            if (mapPoint.equals("GEOMETRYCOLLECTION()")) {
                mapPoint = "";
            } else if (mapPoint.startsWith("GEOMETRYCOLLECTION(")) {
                // Splits on type names with their brackets and on "))". Commas stay when a digit
                // follows them. "GEOMETRYCOLLECTION(LINESTRING(1 2,3 4),LINESTRING(5 6,7 8))"
                // yields "", "1 2,3 4" and "5 6,7 8".
                final String[] split = mapPoint.split("(\\)?\\(?,?[A-Z]+\\(?|\\)\\))+");

                final ArrayList<String> al = new ArrayList<>();
                for (String s : split) {
                    // The leading empty piece produced by the first delimiter is dropped here.
                    if (s != null && s.length() > 0) {
                        al.add(s);
                    }
                }

                // Stores the pieces as a JSON array string, e.g. ["1 2,3 4","5 6,7 8"].
                mapPoint = new Gson().toJson(al.toArray());
            } else {
                mapPoint = convertLineString(mapPoint);
            }
        }
    }    
    
}
