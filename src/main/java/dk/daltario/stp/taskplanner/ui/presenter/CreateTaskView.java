/*
 * Declares the callbacks a create-task screen implements, so a presenter can reach its host
 * Activity or Fragment. Through them the presenter pushes task content with the user list, task
 * status, title, media attachment state and operation-specific UI changes back to the screen.
 */
package dk.daltario.stp.taskplanner.ui.presenter;

import android.app.Activity;
import android.support.v4.app.Fragment;

import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.AttachmentStatus;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskOperation;

import java.util.List;

public interface CreateTaskView {
    public Activity getActivity();
    public Fragment getFragment();
    public void updateContent(Task task, List<TaskUser> taskUserList);
    public void updateUIForTaskStatus(Task task);
    public void updateTitle(TaskOperation operation, Task task);
    public void updateMedia(TaskOperation operation, AttachmentStatus status, Task task);
    public void updateUiForOperation(TaskOperation operation, Task task, TaskUser belongsToUser);
}
