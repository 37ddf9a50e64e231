package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

import pt.beware.surveys.data.Data;

/**
 * A survey the user put off: for a day ("later"), or forever ("no", or answered).
 * One row per survey; the latest block replaces an earlier one.
 */
@DatabaseTable
public class BlockedSurvey {

    @DatabaseField(id = true)
    private int surveyId;
    /** When it was blocked, in milliseconds. */
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean forever;
    @DatabaseField
    private boolean completed;

    BlockedSurvey() {
    }

    public BlockedSurvey(int surveyId, Calendar date, boolean forever, boolean completed) {
        this.surveyId = surveyId;
        this.date = date.getTimeInMillis();
        this.forever = forever;
        this.completed = completed;
    }

    public long getDate() {
        return date;
    }

    public boolean isForever() {
        return forever;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void save() {
        Data.getInstance().save(this);
    }
}
