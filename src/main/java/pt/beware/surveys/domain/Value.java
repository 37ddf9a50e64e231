package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.surveys.data.Data;

/**
 * One value of an answer: an option's label and what the user gave (a choice, a text or a flag).
 */
@DatabaseTable
public class Value {

    @DatabaseField(generatedId = true)
    private int id;
    /** The server's id of the value. */
    @DatabaseField
    private int valueID;
    @DatabaseField(foreign = true)
    private Answer answer;
    /** The option's label. */
    @DatabaseField
    private String value;
    /** The chosen option; -1 is none. */
    @DatabaseField
    private int intValue = -1;
    @DatabaseField
    private String stringAnswer = "";
    @DatabaseField
    private boolean boolAnswer;

    Value() {
    }

    public Value(Answer answer, int valueID, String value) {
        this.answer = answer;
        this.valueID = valueID;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public int getValueID() {
        return valueID;
    }

    public String getValue() {
        return value;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public String getStringAnswer() {
        return stringAnswer;
    }

    public void setStringAnswer(String stringAnswer) {
        this.stringAnswer = stringAnswer;
    }

    public boolean isBoolAnswer() {
        return boolAnswer;
    }

    public void setBoolAnswer(boolean boolAnswer) {
        this.boolAnswer = boolAnswer;
    }

    public void update() {
        Data.getInstance().update(this);
    }
}
