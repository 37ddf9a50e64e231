package pt.beware.surveys.messages;

/**
 * Posted on the EventBus when every survey's content was fetched, or the fetch failed.
 */
public class SMFetchSurveys {

    private final boolean success;

    public SMFetchSurveys(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
