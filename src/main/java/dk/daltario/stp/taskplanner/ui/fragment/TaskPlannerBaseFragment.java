/*
 * Base for the task planner fragments, holding the task and user lists, the data provider, the
 * task and task user creators and the current user for subclasses to use. Each initializer reads
 * one of the provider and creators from the TaskPlannerConfiguration singleton. If that throws a
 * TaskPlannerException, the error is logged instead of rethrown, so the field keeps its earlier
 * value, which is null unless something set it before.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import android.util.Log;

import dk.daltario.stp.taskplanner.TaskPlannerConfiguration;
import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.process.TaskPlannerDataProvider;
import dk.daltario.stp.taskplanner.error.TaskPlannerException;
import dk.daltario.stp.taskplanner.utils.StpList;

import java.util.Observable;
import java.util.Observer;

/**
 * Task planner base fragment
 * <p>
 * Base fragment for the task planner fragments
 */
class TaskPlannerBaseFragment extends BaseFragment implements Observer {

    public static final String TAG = "TaskPlannerBaseFragment";
    protected StpList<Task> taskList = new StpList<>();
    protected StpList<TaskUser> taskUserList = new StpList<>();
    protected TaskPlannerDataProvider taskPlannerDataProvider;
    protected Creator<Task> taskCreator;
    protected Creator<TaskUser> taskUserCreator;
    protected TaskUser currentTaskUser;

    /**
     * Does nothing, so adding this fragment to an Observable has no effect unless a subclass
     * overrides it.
     */
    @Override
    public void update(Observable o, Object arg) {

    }

    /**
     * Get the tasks data source provider from the configurations
     */
    protected void initializeTaskPlannerDataProvider() {
        try {
            // Called again by subclasses before each use, so every call replaces the provider with
            // the one currently configured.
            taskPlannerDataProvider = TaskPlannerConfiguration.getInstance().getTaskPlannerDataProvider();
        } catch (TaskPlannerException exception) {
            Log.e(TAG, "Can't get data provider from the task planner configuration", exception);
        }
    }

    /**
     * Get the tasks factory
     */
    protected void initializeTaskCreator() {
        try {
            taskCreator = TaskPlannerConfiguration.getInstance().getTaskCreator();
        } catch (TaskPlannerException exception) {
            Log.e(TAG, "Can't get task factory from the task planner configuration", exception);
        }
    }

    /**
     * Get task user factory
     */
    protected void initializeTaskUserCreator() {
        try {
            taskUserCreator = TaskPlannerConfiguration.getInstance().getTaskUserCreator();
        } catch (TaskPlannerException exception) {
            Log.e(TAG, "Can't get task user factory from the task planner configuration", exception);
        }
    }
}
