package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * An answer of a question: its type picks the widget, its values hold what the user answered.
 */
@DatabaseTable
public class Answer {

    @DatabaseField(generatedId = true)
    private int id;
    /** The server's id of the answer. */
    @DatabaseField
    private int answerID;
    @DatabaseField
    private int answerType;
    @DatabaseField
    private String label;
    @DatabaseField
    private boolean mandatory;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Question question;
    @ForeignCollectionField(orderColumnName = "id")
    private ForeignCollection<Value> values;

    Answer() {
    }

    public Answer(Question question, int answerID, int answerType, String label, boolean mandatory) {
        this.question = question;
        this.answerID = answerID;
        this.answerType = answerType;
        this.label = label;
        this.mandatory = mandatory;
    }

    public int getAnswerID() {
        return answerID;
    }

    public int getAnswerType() {
        return answerType;
    }

    public String getLabel() {
        return label;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public Question getQuestion() {
        return question;
    }

    /** The values in document order, read from the database. */
    public ForeignCollection<Value> getValues() {
        return values;
    }

    public Value getValue(int index) {
        return new ArrayList<Value>(values).get(index);
    }
}
