/*
 * Single-method callback carrying the tapped task, the same for both views.
 */
package dk.daltario.stp.taskplanner.event;

import dk.daltario.stp.taskplanner.data.entity.Task;

/**
 * Called when a task is tapped in the week or day view.
 */
public interface TaskPlannerClickListener {
    void onTaskClick(Task task);
}
