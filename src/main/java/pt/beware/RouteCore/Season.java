package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A named period of the calendar (see {@link CalendarManager}); routes list the seasons they run in.
 */
@DatabaseTable(tableName = "seasons")
public class Season extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    Integer id;

    @DatabaseField(index = true)
    String name;

    @DatabaseField
    Date startDate;

    @DatabaseField
    Date endDate;

    public Season() {
    }

    public Season(String name, Date startDate, Date endDate) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getName() {
        return name;
    }
}
