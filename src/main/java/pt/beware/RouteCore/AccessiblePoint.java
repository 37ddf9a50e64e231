package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a route point to another point from which it can be reached (RoutePoint's
 * canBeStartedFrom and canStartRoute collections).
 */
@DatabaseTable(tableName = "accessible_points")
public class AccessiblePoint extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField(foreign = true)
    RoutePoint point;

    @DatabaseField(foreign = true)
    RoutePoint accessibleFrom;

    public AccessiblePoint() {
    }
}
