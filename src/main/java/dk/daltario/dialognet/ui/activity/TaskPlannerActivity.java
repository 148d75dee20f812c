/*
 * Connects the shared task planner library to the app's own server API and screens. setContent
 * configures the library with this activity as data provider and with factories for the app's task
 * and user entities. displayInitialContent opens a week view for admins or a list view for
 * employees, and onTaskClick adds a details view on top. Each data request from the library goes
 * to TaskApi and stores its callback in one of three fields, clearing the other two. The
 * @Subscribe handlers then send each server response or failure to whichever callback is still
 * set, so only the latest request gets an answer.
 */
package dk.daltario.dialognet.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.squareup.otto.Subscribe;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.taskplanner.TaskEntity;
import dk.daltario.dialognet.data.entity.taskplanner.TaskUserEntity;
import dk.daltario.dialognet.server.event.FailEvent;
import dk.daltario.dialognet.server.taskplanner.GeneralTaskApiResponse;
import dk.daltario.dialognet.server.taskplanner.GeneralTaskUserApiResponse;
import dk.daltario.dialognet.server.taskplanner.TaskApi;
import dk.daltario.dialognet.ui.fragment.BaseFragment;
import dk.daltario.stp.taskplanner.TaskPlannerConfiguration;
import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;
import dk.daltario.stp.taskplanner.data.process.TaskPlannerDataProvider;
import dk.daltario.stp.taskplanner.data.process.extension.Criteria;
import dk.daltario.stp.taskplanner.error.TaskPlannerException;
import dk.daltario.stp.taskplanner.event.TaskPlannerClickListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerCloseListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerFetchDataCallback;
import dk.daltario.stp.taskplanner.ui.fragment.TaskPlannerDetailsFragment;
import dk.daltario.stp.taskplanner.ui.fragment.TaskPlannerListFragment;
import dk.daltario.stp.taskplanner.ui.fragment.TaskPlannerWeekFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of Shared Task Planner library
 *
 */
public class TaskPlannerActivity extends SlideMenuActivity
        implements TaskPlannerDataProvider, TaskPlannerClickListener, View.OnClickListener, TaskPlannerCloseListener {

    /**
     * Log tag; it also serves as the fragment tag of the start fragment in displayInitialContent
     * and openFragment.
     */
    private static final String TAG = "TaskPlannerActivity";
    /**
     * Node read from the intent extras; displayInitialContent needs it to be non-null.
     */
    private Node currentNode;
    /**
     * The current user's role decides between the week and list fragment; it is only read when no
     * start fragment has been restored.
     */
    private TaskUserEntity taskUserEntity;

    /**
     * At most one of these three callbacks is non-null after a request, and the Otto handlers
     * route responses by which one it is.
     */
    private TaskPlannerFetchDataCallback<List<Task>> callbackTask;
    private TaskPlannerFetchDataCallback<List<TaskUser>> callbackUser;
    private TaskPlannerFetchDataCallback<List<Long>> callbackDeleteTask;

    /**
     * Key-value store the library shares across its fragments through putSharedData and
     * getSharedData, kept only for the life of this activity instance.
     */
    private Map<String, Object> cacheMap = new HashMap<>();
    private TaskUser taskplannerUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to every fragment the manager holds and to their children (the create
        // dialog is a child of the week fragment). The list and its entries can be null, hence both
        // checks.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                    BaseFragment.callOnActivityResultOnChildFragments(fragment, requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Builds the library configuration before the layout is set: da-DK locale, this activity as
     * data provider, and factories that make TaskEntity and TaskUserEntity objects.
     */
    @Override
    protected void setContent() {
        TaskPlannerConfiguration.Builder builder = new TaskPlannerConfiguration.Builder();
        try {
            builder.applyTaskPlannerDataProvider(this)
                    .setTaskPlannerLocale(new Locale("da", "DK"))
                    .setTaskFactory(new Creator<Task>() {
                        @Override
                        public Task create() {
                            return new TaskEntity();
                        }

                        @Override
                        public Task copy(Task task) throws TaskPlannerException {
                            // The copy goes through TaskEntity's copy constructor, so the
                            // library's edits to the copy don't touch the original.
                            return new TaskEntity(task);
                        }
                    })
                    .setTaskUserFactory(new Creator<TaskUser>() {
                        @Override
                        public TaskUser create() {
                            return new TaskUserEntity();
                        }
                    })
                    .build();
        } catch (TaskPlannerException e) {
            // A failed build is only logged; the layout is still set and the screen goes on
            // loading.
            Log.e(TAG, "Can't build task planner configuration.", e);
        }

        setContentView(R.layout.activity_task_planner_layout);
    }

    @Override
    protected void initProgressView() {
        progressView = findViewById(R.id.progress_container);
    }

    @Override
    protected void extractBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Each key is read only if present, so a missing "node" leaves currentNode null.
            if (bundle.containsKey("node")) {
                currentNode = (Node) bundle.getSerializable("node");
            }
            if (bundle.containsKey("TaskUserEntity")) {
                taskUserEntity = (TaskUserEntity) getIntent().getExtras().getSerializable("TaskUserEntity");
            }
        }
    }

    @Override
    protected void displayInitialContent(Bundle savedInstanceState) {
        if ("task_planner".equals(currentNode.getType())) {
            // After recreation the fragment manager restores the start fragment under this tag,
            // but not its listeners, so they are attached again here.
            Fragment startFragment = getSupportFragmentManager().findFragmentByTag("TaskPlannerActivity");
            if (startFragment != null) {
                if (startFragment instanceof TaskPlannerWeekFragment) {
                    ((TaskPlannerWeekFragment) startFragment).setTaskPlannerClickListener(this);
                }
                if (startFragment instanceof TaskPlannerListFragment) {
                    ((TaskPlannerListFragment) startFragment).setTaskPlannerClickListener(this);
                    ((TaskPlannerListFragment) startFragment).setCloseListener(this);
                }
            }
            if (savedInstanceState != null
                    && getSupportFragmentManager().findFragmentByTag("TaskPlannerDetailsFragment") != null) {
                ((TaskPlannerDetailsFragment) getSupportFragmentManager()
                        .findFragmentByTag("TaskPlannerDetailsFragment")).setTaskPlannerCloseListener(this);
            }
            // Both role checks need startFragment to be null, so taskUserEntity is read only on a
            // fresh start and must be non-null then.
            if (startFragment == null && taskUserEntity.getTaskUserRole() == TaskUserRole.Admin) {
                TaskPlannerWeekFragment taskPlannerWeekFragment = TaskPlannerWeekFragment.newInstance(taskUserEntity);
                taskPlannerWeekFragment.setTaskPlannerClickListener(this);
                startFragment = taskPlannerWeekFragment;
            } else if (startFragment == null && taskUserEntity.getTaskUserRole() == TaskUserRole.Employee) {
                TaskPlannerListFragment taskPlannerListFragment = TaskPlannerListFragment.newInstance(taskUserEntity);
                taskPlannerListFragment.setTaskPlannerClickListener(this);
                taskPlannerListFragment.setCloseListener(this);
                startFragment = taskPlannerListFragment;
            }
            // The title comes from the node, and it is set on every creation because the title
            // isn't restored with the fragments.
            setTitle(currentNode.getTitle());
            // On recreation the fragment manager has already restored the fragment stack, so the
            // start fragment is only added on first creation.
            if (savedInstanceState == null) {
                // The start fragment is kept off the back stack, so back doesn't pop it and leave
                // the container empty.
                openFragment(startFragment, "TaskPlannerActivity", false);
            }
        } else {
            super.displayInitialContent(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes under the same keys that extractBundle reads from the intent extras.
        outState.putSerializable("node", currentNode);
        outState.putSerializable("TaskUserEntity", taskUserEntity);
    }

    @Override
    protected void onUpdateFinished(String updateType) {

    }

    /**
     * Replaces whatever is in content_container and tags the fragment so findFragmentByTag can
     * find it after recreation; when it is put on the back stack the same tag names the entry.
     */
    private void openFragment(Fragment fragment, String tag, boolean isAddToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_container, fragment, tag);
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void fetchTasks(Criteria proc_tasksFilter, TaskPlannerFetchDataCallback<List<Task>> proc_callback) {
        // Clears the other two callbacks, so a late user or delete response is not delivered to
        // this caller.
        callbackDeleteTask = null;
        callbackUser = null;
        callbackTask = proc_callback;
        TaskApi.fetchTasks(proc_tasksFilter);
    }

    @Override
    public void fetchUsers(Criteria proc_usersFilter, TaskPlannerFetchDataCallback<List<TaskUser>> proc_callback) {
        callbackDeleteTask = null;
        callbackUser = proc_callback;
        callbackTask = null;
        TaskApi.fetchUsers(proc_usersFilter);
    }

    @Override
    public void createTask(Task proc_task, TaskPlannerFetchDataCallback<List<Task>> proc_callback) {
        // Create and edit both call the same API method and both expect a task response, so they
        // share callbackTask.
        TaskApi.createEditTask(proc_task);
        callbackDeleteTask = null;
        callbackUser = null;
        callbackTask = proc_callback;
    }

    @Override
    public void editTask(Task proc_task, TaskPlannerFetchDataCallback<List<Task>> proc_callback) {
        TaskApi.createEditTask(proc_task);
        callbackDeleteTask = null;
        callbackUser = null;
        callbackTask = proc_callback;
    }

    @Override
    public void deleteTask(Task proc_task, TaskPlannerFetchDataCallback<List<Long>> proc_callback) {
        // After a delete, the task response handler reports success to this callback with an empty
        // id list.
        TaskApi.deleteTask(proc_task);
        callbackDeleteTask = proc_callback;
        callbackUser = null;
        callbackTask = null;
    }

    @Override
    public void putSharedData(String proc_key, Object proc_value) {
        cacheMap.put(proc_key, proc_value);
    }

    @Override
    public Object getSharedData(String proc_key) {
        return (cacheMap.get(proc_key) != null) ? cacheMap.get(proc_key) : null;
    }

    @Override
    public void setTaskUser(TaskUser proc_taskUser) {
        this.taskplannerUser = proc_taskUser;
    }

    @Override
    public TaskUser getTaskUser() {
        return taskplannerUser;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Otto Events
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Calls in result of fetchTask method.
     *
     * @param response GeneralTaskApiResponse response
     */
    @Subscribe
    public void onTaskFetchSuccess(GeneralTaskApiResponse response) {
        // Copies the TaskEntity items into a List of the library's Task type, which the callback's
        // type needs.
        List<Task> tasks = new ArrayList<>();
        for (TaskEntity taskEntity : response.getData()) {
            tasks.add(taskEntity);
        }
        // When a delete is pending, the task response means the delete succeeded; that check comes
        // first because only the delete callback is set then.
        if (callbackDeleteTask != null) {
            callbackDeleteTask.onDataFetchSuccess(new ArrayList<Long>());
        } else if (callbackTask != null) {
            callbackTask.onDataFetchSuccess(tasks);
        }
    }

    /**
     * Calls in result of fetchUser method.
     *
     * @param response GeneralTaskUserApiResponse response
     */
    @Subscribe
    public void onUserFetchSuccess(GeneralTaskUserApiResponse response) {
        List<TaskUser> users = new ArrayList<>();
        for (TaskUserEntity user : response.getData()) {
            if (user instanceof TaskUserEntity) {
                users.add(user);
            }
        }
        if (callbackDeleteTask != null) {
            callbackDeleteTask.onDataFetchFail();
        } else if (callbackUser != null) {
            callbackUser.onDataFetchSuccess(users);
        }
    }

    /**
     * Calls in case of some errors during fetch methods.
     *
     * @param event FailEvent event
     */
    @Subscribe
    public void onFetchFail(FailEvent event) {
        // Only the codes "TaskUser" and "Task" are handled. A failed delete posts "Task" too.
        if ("TaskUser".equals(event.getCode()) && callbackUser != null) {
            callbackUser.onDataFetchFail();
        }
        if ("Task".equals(event.getCode()) && callbackTask != null) {
            callbackTask.onDataFetchFail();
        }
        if ("Task".equals(event.getCode()) && callbackDeleteTask != null) {
            callbackDeleteTask.onDataFetchFail();
        }
    }

    /**
     * The details fragment goes on the back stack under its tag, so back returns to the week or
     * list view. The detail title set here is what onBackPressed checks to put the list title
     * back.
     */
    @Override
    public void onTaskClick(Task proc_task) {
        TaskPlannerDetailsFragment taskPlannerDetailsFragment = TaskPlannerDetailsFragment.newInstance(proc_task);
        taskPlannerDetailsFragment.setTaskPlannerCloseListener(this);
        setTitle(getString(R.string.task_planner_detail_title));
        openFragment(taskPlannerDetailsFragment, "TaskPlannerDetailsFragment", true);
    }

    @Override
    public void onBackPressed() {
        // The title is the only record that the details view is showing: it is compared with the
        // detail title set in onTaskClick and reset before the default back handling pops the
        // fragment.
        if (getTitleText().equals(getString(R.string.task_planner_detail_title))) {
            setTitle(getString(R.string.task_planner_title));
        }
        super.onBackPressed();
    }

    @Override
    public void onCloseClick(TaskPlannerDetailsFragment taskPlannerDetailsFragment) {
        // Closes as back does, the title reset included.
        onBackPressed();
    }
}
