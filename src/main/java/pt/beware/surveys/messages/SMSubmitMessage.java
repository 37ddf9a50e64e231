package pt.beware.surveys.messages;

/**
 * Posted on the EventBus when a submitted survey was sent, or failed to be.
 */
public class SMSubmitMessage {

    private final boolean success;

    public SMSubmitMessage(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
