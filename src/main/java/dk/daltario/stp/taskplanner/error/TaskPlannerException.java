/*
 * A checked exception that holds only a message, so callers must catch or declare it and no cause
 * is kept.
 */
package dk.daltario.stp.taskplanner.error;

/**
 * Thrown when the task planner is used without a valid configuration, or a factory can't do what
 * is asked.
 */
public class TaskPlannerException extends Exception {

    public TaskPlannerException(String message) {
        super(message);
    }
}
