/*
 * Carries a failure code and message on the event bus; both are set once in the constructor, and
 * the code is read back so receivers can tell which request failed.
 */
package dk.daltario.dialognet.server.event;

/**
 * Bus event telling that a request failed; the code names what failed ("Task", "TaskUser").
 */
public class FailEvent extends BaseEvent {
    private String code;
    private String message;

    public FailEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }
}
