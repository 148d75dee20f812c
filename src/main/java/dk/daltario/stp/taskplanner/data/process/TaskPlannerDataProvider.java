/*
 * Contract for the source of task and user data. Every fetch, create, edit and delete reports its
 * result through a TaskPlannerFetchDataCallback instead of a return value. It also exposes a
 * key-value store of shared objects and the current task user.
 */
package dk.daltario.stp.taskplanner.data.process;

import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.process.extension.Criteria;
import dk.daltario.stp.taskplanner.event.TaskPlannerFetchDataCallback;

import java.util.List;

public interface TaskPlannerDataProvider {

    void fetchTasks(Criteria criteria, TaskPlannerFetchDataCallback<List<Task>> fetchTaskListCallback);

    void createTask(Task task, TaskPlannerFetchDataCallback<List<Task>> createTaskCallback);

    void editTask(Task task, TaskPlannerFetchDataCallback<List<Task>> editTaskCallback);

    void fetchUsers(Criteria criteria, TaskPlannerFetchDataCallback<List<TaskUser>> fetchUsersCallback);

    /**
     * Unlike the other operations, the delete result is a list of Long values, not entities.
     */
    void deleteTask(Task task, TaskPlannerFetchDataCallback<List<Long>> deleteTaskCallback);

    void putSharedData(String key, Object value);

    Object getSharedData(String key);

    TaskUser getTaskUser();

    void setTaskUser(TaskUser taskUser);


}
