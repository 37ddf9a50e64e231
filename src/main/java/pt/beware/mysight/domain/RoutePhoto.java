/*
 * Describes one photo by filename, date and an optional route point ID, and works out a display
 * name for it. getPointName returns the custom name if one is set. Otherwise it resolves and
 * caches a name from the point ID through RouteCore. setPointID fills the same cache straight away
 * and falls back to -1 when the point can't be found.
 */
package pt.beware.mysight.domain;

import java.util.Calendar;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;

public class RoutePhoto {
    private String filename;

    private Calendar date;
    private int pointID = -1;
    private String pointName = null;
    private String customName = null;

    public RoutePhoto() {
    }

    /**
     * Name priority is customName first, then the cached pointName, then a fresh lookup. The
     * lookup result is stored, so later calls skip RouteCore until setPointID changes the cache.
     */
    public String getPointName() {
        if (customName != null) return customName;
        if (pointName == null) {
            if (pointID == -1) {
                pointName = Localization.t("not_specific");
            } else {
                final RoutePoint p = RouteCore.getRoutePointById(pointID);
                if (p != null) pointName = p.getName();
            }
            // An ID with no matching route point, or a point with a null name, ends up as an empty
            // string, so this never returns null unless customName is null and... the cache is
            // already non-null.
            if (pointName == null) pointName = "";
        }
        return pointName;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Calendar getDate() {
        return this.date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public int getPointID() {
        return pointID;
    }

    /**
     * Unlike getPointName, the no-point case here stores the literal "Unspecified" instead of the
     * localized text.
     */
    public void setPointID(int pointID) {
        this.pointID = pointID;
        if (pointID == -1) {
            pointName = "Unspecified";
        } else {
            RoutePoint p = RouteCore.getRoutePointById(pointID);
            if (p != null) {
                pointName = p.getName();
            }
        }
        // A lookup that found no point leaves pointName null, so the ID is reset to -1. For
        // example, setPointID(42) with no point 42 on a fresh photo ends with pointID -1 and name
        // "Unspecified".
        if (pointName == null) {
            pointName = "Unspecified";
            this.pointID = -1;
        }
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }
}
