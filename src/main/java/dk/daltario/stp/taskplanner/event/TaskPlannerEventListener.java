package dk.daltario.stp.taskplanner.event;

import dk.daltario.stp.taskplanner.data.entity.Task;

/**
 * Event listener for handling events related to the {@link dk.daltario.stp.taskplanner.data.entity.Task}
 * operations.
 */
public interface TaskPlannerEventListener {
    /**
     * Each callback receives the task that the create, delete or edit concerns.
     */
    void onTaskCreate(Task task);

    void onTaskDelete(Task task);

    void onTaskEdit(Task task);
}
