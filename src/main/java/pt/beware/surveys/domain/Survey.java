package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A survey's content, stored under the id of its SurveyItem.
 */
@DatabaseTable
public class Survey {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @ForeignCollectionField(orderColumnName = "id")
    private ForeignCollection<Group> groups;

    Survey() {
    }

    public Survey(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The groups in document order, read from the database. */
    public List<Group> getGroups() {
        return new ArrayList<Group>(groups);
    }

    /** @param index 0-based */
    public Group getGroup(int index) {
        return getGroups().get(index);
    }
}
