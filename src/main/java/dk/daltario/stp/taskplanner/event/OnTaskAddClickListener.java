/*
 * Single-method callback fired from a week row's add button.
 */
package dk.daltario.stp.taskplanner.event;

import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;

import java.util.List;

/**
 * Called when the add button of a week row is pressed: the row's user, that user's tasks of the
 * week and the role the week is shown by.
 */
public interface OnTaskAddClickListener {
    /**
     * forTaskUserRole is passed apart from the user's own role, so the listener knows which view
     * the press came from even when the two roles differ.
     */
    void onTaskAdd(TaskUser taskUser, List<Task> taskList, TaskUserRole forTaskUserRole);
}
