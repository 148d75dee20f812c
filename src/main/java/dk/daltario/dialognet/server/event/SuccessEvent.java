/*
 * Event holding a message string that the constructor sets once.
 */
package dk.daltario.dialognet.server.event;

public class SuccessEvent extends BaseEvent {
    private String message;

    public SuccessEvent(String message){
        this.message = message;
    }

    public String getMessage(){
        return message;
    }
}
