package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.surveys.data.Data;

/**
 * One entry of the server's survey list ({"id", "name", "access_url"}), kept while it may be offered.
 */
@DatabaseTable
public class SurveyItem {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    /** Where the survey's content is fetched; may hold the [@ida], [@dat], [@lan] and [@apv] marks. */
    @DatabaseField
    private String access_url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccess_url() {
        return access_url;
    }

    public void save() {
        Data.getInstance().save(this);
    }
}
