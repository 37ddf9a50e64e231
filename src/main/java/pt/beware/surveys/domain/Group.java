/*
 * Maps one survey page to the survey_group table. The survey field is stored as a survey_id column
 * holding only the survey's id. The questions collection is filled from Question rows whose
 * group_id points at this group.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group of questions; each group is one page of the survey.
 */
@DatabaseTable(tableName = "survey_group")
public class Group {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Without foreignAutoRefresh, a group read from the database carries a Survey with only its id
     * set.
     */
    @DatabaseField(foreign = true)
    private Survey survey;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private boolean showName;
    /** Label of the sub-answers when answerType2 is not 0. */
    @DatabaseField
    private String label2;
    @DatabaseField
    private int answerType2;
    /**
     * Ordering by generated id returns the questions in the order they were saved, which is parse
     * order.
     */
    @ForeignCollectionField(orderColumnName = "id")
    private ForeignCollection<Question> questions;

    /**
     * ORMLite builds rows read from the database through this package-private no-argument
     * constructor.
     */
    Group() {
    }

    public Group(Survey survey, String name, String description, boolean showName, String label2,
                 int answerType2) {
        this.survey = survey;
        this.name = name;
        this.description = description;
        this.showName = showName;
        this.label2 = label2;
        this.answerType2 = answerType2;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isShowName() {
        return showName;
    }

    public ForeignCollection<Question> getQuestions() {
        return questions;
    }

    public String getLabel2() {
        return label2;
    }

    public int getAnswerType2() {
        return answerType2;
    }
}
