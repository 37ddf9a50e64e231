/*
 * Maps a question row whose group_id links it to its page, and lists its answers in the order they
 * were saved.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A question; its first answer is the main one, later ones are sub-answers.
 */
@DatabaseTable
public class Question {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * foreignAutoRefresh loads the group's columns whenever a question is read, unlike
     * Group.survey.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Group group;
    @DatabaseField
    private String questionName;
    @ForeignCollectionField(orderColumnName = "id")
    private ForeignCollection<Answer> answers;

    Question() {
    }

    public Question(Group group, String questionName) {
        this.group = group;
        this.questionName = questionName;
    }

    public String getQuestionName() {
        return questionName;
    }

    public Group getGroup() {
        return group;
    }

    public ForeignCollection<Answer> getAnswers() {
        return answers;
    }
}
