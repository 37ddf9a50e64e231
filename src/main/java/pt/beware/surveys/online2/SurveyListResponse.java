package pt.beware.surveys.online2;

import java.util.ArrayList;

import pt.beware.surveys.domain.SurveyItem;

/**
 * The server's survey list: {"surveys": [{"id", "name", "access_url"}, ...]}.
 */
public class SurveyListResponse {

    private ArrayList<SurveyItem> surveys;

    public ArrayList<SurveyItem> getSurveys() {
        return surveys;
    }
}
