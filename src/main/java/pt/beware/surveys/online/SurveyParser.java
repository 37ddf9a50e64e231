package pt.beware.surveys.online;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.Value;

/**
 * Reads a survey's content and stores it under its item's id, replacing an older copy:
 * <pre>
 * &lt;survey&gt;
 *   &lt;group name="" description="" showName="0|1" label2="" answerType2="0"&gt;
 *     &lt;question name=""&gt;
 *       &lt;answer id="" type="" mandatory="0|1" label=""&gt;
 *         &lt;value id="" text=""/&gt;   (one or more)
 * </pre>
 * Answer types: 1 and 2 three and five options, 3 a 1-10 list, 4 yes/no, 7 and 12 a text,
 * 8 and 9 one of the values, 11 a 1-5 list, 13 a date, 14 a time.
 */
public class SurveyParser extends DefaultHandler {

    private final SurveyItem item;
    private final Data data = Data.getInstance();
    private Survey survey;
    private Group group;
    private Question question;
    private Answer answer;

    public SurveyParser(SurveyItem item) {
        this.item = item;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "survey":
                data.deleteSurvey(item.getId());
                survey = new Survey(item.getId(), item.getName());
                data.save(survey);
                break;
            case "group":
                group = new Group(survey, text(attributes, "name"), text(attributes, "description"),
                        flag(attributes, "showName"), text(attributes, "label2"),
                        number(attributes, "answerType2"));
                data.save(group);
                break;
            case "question":
                question = new Question(group, text(attributes, "name"));
                data.save(question);
                break;
            case "answer":
                answer = new Answer(question, number(attributes, "id"), number(attributes, "type"),
                        text(attributes, "label"), flag(attributes, "mandatory"));
                data.save(answer);
                break;
            case "value":
                data.save(new Value(answer, number(attributes, "id"), text(attributes, "text")));
                break;
        }
    }

    private static String text(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        return value == null ? "" : value;
    }

    private static int number(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static boolean flag(Attributes attributes, String name) {
        return "1".equals(attributes.getValue(name));
    }
}
