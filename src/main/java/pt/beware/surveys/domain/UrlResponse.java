/*
 * Each request gets a generated id on save. That id lets delete remove exactly this row.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.surveys.data.Data;

/**
 * A submitted survey's request, kept until the server has taken it.
 */
@DatabaseTable
public class UrlResponse {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * LONG_STRING maps to a text column, so long request URLs are not cut to the default string
     * width.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String url;

    UrlResponse() {
    }

    public UrlResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void save() {
        Data.getInstance().save(this);
    }

    public void delete() {
        Data.getInstance().delete(this);
    }
}
