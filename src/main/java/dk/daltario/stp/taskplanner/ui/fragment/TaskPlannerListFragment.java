/*
 * Shows one day's tasks for the user passed in the arguments, with controls to step a day back or
 * forward, jump to today, and switch between two adapters over the same task and user lists.
 * onCreateView wires the views and starts a two-step load: fillUserList fetches resident users,
 * appends three more users, publishes the list as shared data, and only then calls
 * fillListWithTasks. fillListWithTasks fetches that day's tasks, sorts them, shares them and
 * refills both adapters. Day navigation does nothing until a user list exists, and the chosen date
 * survives recreation through the saved-instance bundle. Tapping a task goes to the injected click
 * listener or opens a details dialog whose close events are forwarded to the close listener.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;
import dk.daltario.stp.taskplanner.data.process.extension.Criteria;
import dk.daltario.stp.taskplanner.event.TaskPlannerClickListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerCloseListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerFetchDataCallback;
import dk.daltario.stp.taskplanner.ui.adapter.TaskListAdapter;
import dk.daltario.stp.taskplanner.ui.adapter.TaskListResidentAdapter;
import dk.daltario.stp.taskplanner.utils.ConfigUtils;
import dk.daltario.stp.taskplanner.utils.DateUtils;
import dk.daltario.stp.taskplanner.utils.FormatUtils;
import dk.daltario.stp.taskplanner.utils.SortUtils;
import dk.daltario.stp.taskplanner.utils.StpList;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;

import java.util.Date;
import java.util.List;

public class TaskPlannerListFragment extends TaskPlannerBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TaskPlannerCloseListener {

    public static final String TAG = "TaskPlannerListFragment";
    /**
     * Bundle key under which onSaveInstanceState stores currentDate and onCreate reads it back.
     */
    private static final String CURRENT_DATE_KEY = "current_date_key";
    //date navigation
    private TextView currentDateTextView;
    private View todayButton;
    private ImageView nextDayView;
    private ImageView previousDayView;
    //task list
    private ListView dayTaskListView;

    private TaskListAdapter taskListAdapter;
    /**
     * Created once per fragment instance; if it already exists when onCreateView runs again,
     * keepState is set to true.
     */
    private TaskListResidentAdapter taskListResidentAdapter;

    //other
    private ViewOption viewOption = ViewOption.Task;
    private Date currentDate;
    private View switchViewOption;
    /**
     * Becomes true only when the view is rebuilt while the resident adapter survives, and is
     * passed to that adapter's notifyDataSetChanged after each task load.
     */
    private boolean keepState = false;

    /**
     * When set, task taps are handed to this listener instead of opening a details dialog.
     */
    private TaskPlannerClickListener clickListener;
    /**
     * Receives close events forwarded from the details dialog; while null, those events are
     * dropped.
     */
    private TaskPlannerCloseListener closeListener;

    /**
     * onCreate reads the "taskUser" argument without a null check, so the fragment must be built
     * through this method.
     */
    public static TaskPlannerListFragment newInstance(TaskUser currentTaskUser) {
        TaskPlannerListFragment taskPlannerListFragment = new TaskPlannerListFragment();
        Bundle args = new Bundle();
        args.putSerializable("taskUser", currentTaskUser);
        taskPlannerListFragment.setArguments(args);

        return taskPlannerListFragment;
    }

    public void setTaskPlannerClickListener(TaskPlannerClickListener taskPlannerClickListener) {
        this.clickListener = taskPlannerClickListener;

    }

    public void setCloseListener(TaskPlannerCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        // A saved state without the date key leaves currentDate null, which the check below
        // replaces with the current time.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_DATE_KEY)) {
                currentDate = (Date) savedInstanceState.getSerializable(CURRENT_DATE_KEY);
            } else {
                currentDate = null;
            }

            //find details fragment instance
            if (getChildFragmentManager().findFragmentByTag("TaskPlannerDetailsFragment") != null)
                ((TaskPlannerDetailsFragment) getChildFragmentManager().findFragmentByTag("TaskPlannerDetailsFragment")).setTaskPlannerCloseListener(this);

        }
        if (currentDate == null)
            currentDate = DateUtils.getCalendarInstance().getTime();
        currentTaskUser = (TaskUser) getArguments().getSerializable("taskUser");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.task_list_layout, null);
        // The data provider must be initialised before the user is set on it and before any fetch
        // below uses it.
        initializeTaskPlannerDataProvider();
        taskPlannerDataProvider.setTaskUser(currentTaskUser);
        todayButton = parent.findViewById(R.id.today_button);
        currentDateTextView = (TextView) parent.findViewById(R.id.current_date);
        previousDayView = (ImageView) parent.findViewById(R.id.previous_day);
        nextDayView = (ImageView) parent.findViewById(R.id.next_day);
        dayTaskListView = (ListView) parent.findViewById(R.id.day_task_list);
        switchViewOption = parent.findViewById(R.id.switch_view_option);
        // Sorts whatever task list is already held, so adapters built or reused here show it in
        // order before the new fetch completes.
        SortUtils.sortTasks(taskList);
        // Adapters are reused across view recreation, so their contents persist until the next
        // successful fetch refills them.
        if (taskListAdapter == null)
            taskListAdapter = new TaskListAdapter(getActivity(), taskList, taskUserList);
        if (taskListResidentAdapter == null)
            taskListResidentAdapter = new TaskListResidentAdapter(getActivity(), taskList, taskUserList);
        else
            keepState = true;

        // In Resident mode the ListView has no item listener, so task taps there reach onItemClick
        // only through this adapter-level listener.
        taskListResidentAdapter.setOnItemClickListener(this);
        if (viewOption == ViewOption.Task) {
            dayTaskListView.setAdapter(taskListAdapter);
            dayTaskListView.setOnItemClickListener(this);
        } else if (viewOption == ViewOption.Resident) {
            dayTaskListView.setAdapter(taskListResidentAdapter);
            dayTaskListView.setOnItemClickListener(null);
        }
        nextDayView.setOnClickListener(this);
        previousDayView.setOnClickListener(this);
        todayButton.setOnClickListener(this);
        switchViewOption.setOnClickListener(this);

        // The arrow icons are white, so a MULTIPLY filter turns them into the planner colour.
        Drawable prev = ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_left_white_24dp);
        Drawable next = ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_right_white_24dp);
        prev.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_task_planner_color), PorterDuff.Mode.MULTIPLY);
        next.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_task_planner_color), PorterDuff.Mode.MULTIPLY);
        nextDayView.setImageDrawable(next);
        previousDayView.setImageDrawable(prev);
        currentDateTextView.setText(FormatUtils.formatDate(currentDate, FormatUtils.DateFormat.DayFullMonth));
        // Starts the load chain; tasks are fetched only after the user list arrives, because the
        // adapters need both.
        fillUserList();
        return parent;
    }

    /**
     * Queries the tasks between the start and end of curDate and, on success, replaces the shared
     * task list and both adapters' contents.
     */
    private void fillListWithTasks(Date curDate) {

        Criteria criteria = buildTaskCriteria(curDate);
        // A null criteria means building failed; no fetch is made and the lists keep their
        // previous contents.
        if (criteria != null) {
            taskPlannerDataProvider.fetchTasks(criteria, new TaskPlannerFetchDataCallback<List<Task>>() {
                @Override
                public void onDataFetchSuccess(List<Task> data) {
                    // The fetched data is wrapped in a new list, sorted and shared, and both
                    // adapters are cleared and refilled rather than recreated.
                    taskList = new StpList<>(data);
                    SortUtils.sortTasks(taskList);
                    taskPlannerDataProvider.putSharedData(ConfigUtils.SharedKeys.TASK_LIST, taskList);
                    taskListAdapter.clearTasks();
                    taskListAdapter.clearUsers();
                    taskListAdapter.addAllTasks(taskList);
                    taskListAdapter.addAllUsers(taskUserList);
                    taskListAdapter.notifyDataSetChanged();

                    taskListResidentAdapter.clearTasks();
                    taskListResidentAdapter.clearUsers();
                    taskListResidentAdapter.addAllTasks(taskList);
                    taskListResidentAdapter.addAllUsers(taskUserList);
                    taskListResidentAdapter.notifyDataSetChanged(keepState);
                }

                @Override
                public void onDataFetchFail() {
                    // On failure only a toast is shown; the date label already shows the new day
                    // while the list keeps the old tasks.
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Fetches users with the Resident role; on success it rebuilds taskUserList and then loads the
     * tasks for currentDate.
     */
    private void fillUserList() {
        Criteria criteria = buildUserCriteria();
        if (criteria != null) {
            taskPlannerDataProvider.fetchUsers(criteria, new TaskPlannerFetchDataCallback<List<TaskUser>>() {
                @Override
                public void onDataFetchSuccess(List<TaskUser> data) {
                    if (taskUserList == null)
                        taskUserList = new StpList<>();
                    taskUserList.clear();
                    // With null data the list holds only the three users appended below.
                    if (data != null)
                        taskUserList = new StpList<>(data);
                    // Appended after the fetched residents: the logged-in user, then the users
                    // from obtainEmployeeUser and obtainResidentUser.
                    taskUserList.add(currentTaskUser);
                    taskUserList.add(TaskPlannerUtils.obtainEmployeeUser());
                    taskUserList.add(TaskPlannerUtils.obtainResidentUser());
                    taskPlannerDataProvider.putSharedData(ConfigUtils.SharedKeys.TASK_USER_LIST, taskUserList);
                    fillListWithTasks(currentDate);
                }

                // Failure is ignored; if no list was ever loaded taskUserList stays null and
                // onClick ignores every button.
                @Override
                public void onDataFetchFail() {
                }
            });
        }
    }

    /**
     * An Employee user is matched by the Employee parameter and any other role by Owner. The start
     * and end of the day are sent as seconds, e.g. 86400000 ms becomes "86400".
     */
    private Criteria buildTaskCriteria(Date date) {
        Criteria criteria = null;
        Criteria.Builder builder = new Criteria.Builder();
        Criteria.CriteriaParameter userParameter = (currentTaskUser.getTaskUserRole() == TaskUserRole.Employee) ? Criteria.CriteriaParameter.Employee :  Criteria.CriteriaParameter.Owner;
        builder.addCriteria(userParameter, String.valueOf(currentTaskUser.getTaskUserId()));
        builder.addCriteria(Criteria.CriteriaParameter.StartDate, String.valueOf(DateUtils.setTimeToMidnight(date).getTime() / 1000));
        builder.addCriteria(Criteria.CriteriaParameter.EndDate, String.valueOf(DateUtils.setTimeToEndOfTheDay(date).getTime() / 1000));
        // If build throws, the error is logged and null is returned, which makes the caller skip
        // the fetch.
        try {
            criteria = builder.build();
        } catch (Exception e) {
            Log.e(TAG, "Can't build criteria instance.");
        }
        return criteria;
    }

    /**
     * Filters users by role, using the Resident enum constant's toString as the value.
     */
    private Criteria buildUserCriteria() {
        Criteria criteria = null;
        Criteria.Builder builder = new Criteria.Builder();
        builder.addCriteria(Criteria.CriteriaParameter.TaskPlannerRole, TaskUserRole.Resident.toString());
        try {
            criteria = builder.build();
        } catch (Exception e) {
            Log.e(TAG, "Can't build criteria instance.");
        }
        return criteria;
    }

    @Override
    public void onClick(View v) {
        // All buttons, including the view switch, are inert until fillUserList has succeeded once.
        if (taskUserList != null) {
            int viewId = v.getId();
            if (viewId == R.id.previous_day) {
                // Steps one day back from the shown date, updates the label and refetches that
                // day's tasks.
                currentDate = DateUtils.addDayToDate(currentDate, -1);
                currentDateTextView.setText(FormatUtils.formatDate(currentDate, FormatUtils.DateFormat.DayFullMonth));
                fillListWithTasks(currentDate);
            } else if (viewId == R.id.next_day) {
                currentDate = DateUtils.addDayToDate(currentDate, 1);
                currentDateTextView.setText(FormatUtils.formatDate(currentDate, FormatUtils.DateFormat.DayFullMonth));
                fillListWithTasks(currentDate);
            } else if (viewId == R.id.today_button) {
                currentDate = DateUtils.getCalendarInstance().getTime();
                currentDateTextView.setText(FormatUtils.formatDate(currentDate, FormatUtils.DateFormat.DayFullMonth));
                fillListWithTasks(currentDate);
            } else if (viewId == R.id.switch_view_option) {
                // The ListView item listener is set only in Task mode; Resident mode relies on the
                // adapter's own listener set in onCreateView.
                if (viewOption == ViewOption.Resident) {
                    viewOption = ViewOption.Task;
                    dayTaskListView.setAdapter(taskListAdapter);
                    dayTaskListView.setOnItemClickListener(this);
                } else if (viewOption == ViewOption.Task) {
                    viewOption = ViewOption.Resident;
                    dayTaskListView.setAdapter(taskListResidentAdapter);
                    dayTaskListView.setOnItemClickListener(null);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that are not Task instances are ignored, so only task items open details.
        if (parent.getItemAtPosition(position) instanceof Task) {
            Task task = (Task) parent.getItemAtPosition(position);
            if (clickListener != null)
                clickListener.onTaskClick(task);
            else {
                // The dialog is shown with the child fragment manager under the tag onCreate
                // searches for after recreation.
                TaskPlannerDetailsFragment detailsFragment = TaskPlannerDetailsFragment.newInstance(task);
                detailsFragment.setTaskPlannerCloseListener(this);
                detailsFragment.setTaskPlannerCloseListener(this);
                detailsFragment.show(getChildFragmentManager(), "TaskPlannerDetailsFragment");
            }
        }
    }

    @Override
    public void onCloseClick(TaskPlannerDetailsFragment taskPlannerDetailsFragment) {
        // Forwarded only when a close listener is set; otherwise the close event is dropped here.
        if (closeListener != null)
            closeListener.onCloseClick(taskPlannerDetailsFragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the date is saved; viewOption is not, so a recreated fragment starts in Task mode.
        outState.putSerializable(CURRENT_DATE_KEY, currentDate);
    }

    /**
     * Selects which adapter the day list shows; switched by the switch_view_option button.
     */
    public enum ViewOption {
        Resident, Task
    }
}
