/*
 * Empty class with no state of its own; SuccessEvent extends it.
 */
package dk.daltario.dialognet.server.event;

public class BaseEvent {
}
