/*
 * Passes the fragment itself, so the listener can tell which details screen to dismiss or remove.
 */
package dk.daltario.stp.taskplanner.event;

import dk.daltario.stp.taskplanner.ui.fragment.TaskPlannerDetailsFragment;

/**
 * Called when the task details screen asks to be closed.
 */
public interface TaskPlannerCloseListener {
    void onCloseClick(TaskPlannerDetailsFragment taskPlannerDetailsFragment);
}
