/*
 * Shows one week of tasks in a RecyclerView, grouped per user, either by employee or by resident,
 * with resident rows optionally narrowed to one location. onCreate restores or sets currentDate
 * and derives the week's startEdge and endEdge from it. onCreateView wires the views and starts
 * fetchUsers, which calls fetchTasks only after users arrive. Each load, view switch or location
 * choice builds a new WeekTaskAdapter from prepareDataForAdapter's ordered map of user to tasks.
 * Task click and add open TaskPlannerCreateFragment with this fragment as its listener, and its
 * create, edit and delete callbacks each run a server call and then reload the week's tasks.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskOperation;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;
import dk.daltario.stp.taskplanner.data.process.extension.Criteria;
import dk.daltario.stp.taskplanner.event.OnTaskAddClickListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerClickListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerEventListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerFetchDataCallback;
import dk.daltario.stp.taskplanner.ui.adapter.WeekTaskAdapter;
import dk.daltario.stp.taskplanner.utils.ConfigUtils;
import dk.daltario.stp.taskplanner.utils.DateUtils;
import dk.daltario.stp.taskplanner.utils.FormatUtils;
import dk.daltario.stp.taskplanner.utils.SortUtils;
import dk.daltario.stp.taskplanner.utils.StpList;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for displaying the task planner Week view.
 * <p>
 * This fragment supports two type of view: filter by resident or by staff.
 * Depending on the layout, the view type is switched either with radio buttons or with a popup menu.
 * <p>
 * {@link WeekTaskAdapter} is used to populate {@link RecyclerView} with data.
 * <p>
 * This fragment uses features supported in bundled dependencies:
 * <ul>
 * <li>{@link com.afollestad.materialdialogs.MaterialDialog}</li>
 * </ul>
 * <p>
 * This fragment uses {@link TaskPlannerCreateFragment} for task creation feature.
 */
public class TaskPlannerWeekFragment extends TaskPlannerBaseFragment implements View.OnClickListener,
        TaskPlannerClickListener, OnTaskAddClickListener, TaskPlannerEventListener {
    /**
     * Log tag, used when a criteria object cannot be built.
     */
    public static final String TAG = "TaskPlannerWeekFragment";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String CURRENT_DATE_KEY = "current_date_key";
    private static final String CURRENT_VIEW_OPTION_KEY = "current_view_option_key";
    private static final String RESIDENTS_LOCATION_KEY = "resident_location_key";

    private View currentWeekView;
    private TextView currentWeekTextView;
    private TextView currentWeekDatePeriodTextView;
    private RecyclerView listWeekView;
    /**
     * Any moment inside the displayed week; week navigation moves it by whole weeks, and startEdge
     * and endEdge are always recomputed from it afterwards.
     */
    private Calendar currentDate;
    private TextView mondayTextView;
    private TextView tuesdayTextView;
    private TextView wednesdayTextView;
    private TextView thursdayTextView;
    private TextView fridayTextView;
    private TextView saturdayTextView;
    private TextView sundayTextView;
    private ImageButton nextWeekImageButton;
    private ImageButton previousWeekImageButton;
    private TextView switchViewOptionView;
    /**
     * The radio buttons are found only in layouts that have no switch_view_option view; in the
     * other layout, a popup menu does the same job.
     */
    private RadioButton employeeViewOption;
    private RadioButton residentViewOption;
    /**
     * Built on first use in showPopupMenu and reused, so it stays anchored to the view passed on
     * that first call.
     */
    private PopupMenu popupMenu;
    private MaterialDialog progressDialog;
    /**
     * Optional; onTaskClick hands tasks to it only when the current user's role is Employee.
     */
    private TaskPlannerClickListener clickListener;
    private View residentLocationFilterView;

    /**
     * Monday at midnight and Sunday at end of day of currentDate's week; sent to the server in
     * seconds and shown in the period title.
     */
    private Date startEdge;
    private Date endEdge;

    /**
     * Employee is the default when no saved state restores the view option.
     */
    private TaskUserRole currentViewOption = TaskUserRole.Employee;
    /**
     * Chosen resident location, where empty means no filter; it can also hold the reset menu
     * label, which processLocationFiltering treats as showing all residents.
     */
    private String residentsLocation;

    /**
     * Static method used to create new instance of {@link TaskPlannerWeekFragment}.
     *
     * @param taskUser to be used to fetch data for fragment.
     * @return new instance of {@link TaskPlannerWeekFragment}.
     */
    public static TaskPlannerWeekFragment newInstance(TaskUser taskUser) {
        // The user is stored in the arguments under "TaskUser", which onCreate reads back, so a
        // fragment not made by this method fails there.
        TaskPlannerWeekFragment fragment = new TaskPlannerWeekFragment();
        Bundle args = new Bundle();
        args.putSerializable("TaskUser", taskUser);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set {@link TaskPlannerClickListener} which is called when
     * an employee user clicks a task.
     *
     * @param taskPlannerClickListener Listener used in callback.
     */
    public void setTaskPlannerClickListener(TaskPlannerClickListener taskPlannerClickListener) {
        this.clickListener = taskPlannerClickListener;
    }

    /**
     * Falls back to the current date and an empty location when saved state lacks them; the view
     * option keeps its Employee default if none was saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTaskUser = (TaskUser) getArguments().getSerializable("TaskUser");

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_DATE_KEY)) {
                currentDate = (Calendar) savedInstanceState.getSerializable(CURRENT_DATE_KEY);
            } else {
                currentDate = null;
            }

            if (savedInstanceState.containsKey(RESIDENTS_LOCATION_KEY)) {
                residentsLocation = savedInstanceState.getString(RESIDENTS_LOCATION_KEY);
            } else {
                residentsLocation = "";
            }

            if (savedInstanceState.containsKey(CURRENT_VIEW_OPTION_KEY)) {
                currentViewOption = (TaskUserRole) savedInstanceState.getSerializable(CURRENT_VIEW_OPTION_KEY);
            }

            // The dialog's listener is passed only through a setter and is not part of saved
            // state, so a create dialog restored by the child fragment manager gets this fragment
            // set again here.
            if (getChildFragmentManager().findFragmentByTag("TaskPlannerCreateFragment") != null) {
                ((TaskPlannerCreateFragment) getChildFragmentManager().findFragmentByTag("TaskPlannerCreateFragment")).setTaskPlannerEventListener(this);
            }
        }

        if (currentDate == null) {
            currentDate = DateUtils.getCalendarInstance();
        }
        // Edges must exist before onCreateView, because updateTitleViews and buildTaskCriteria
        // read them.
        updateWeekDateEdges(currentDate);
    }

    /**
     * Works on a clone so currentDate keeps its own day and time. Which Monday and Sunday are
     * picked follows the calendar's first day of week: with Monday first, a Wednesday gives the
     * Monday two days earlier and the Sunday four days later.
     */
    private void updateWeekDateEdges(Calendar calendar) {
        Calendar tempInstance = (Calendar) calendar.clone();
        tempInstance.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        startEdge = DateUtils.setTimeToMidnight(tempInstance).getTime();
        tempInstance.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        endEdge = DateUtils.setTimeToEndOfTheDay(tempInstance).getTime();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.task_week_layout, null);

        // Both come from the base class; the provider must hold the user before fetchUsers builds
        // its request below.
        initializeTaskPlannerDataProvider();
        initializeTaskUserCreator();

        taskPlannerDataProvider.setTaskUser(currentTaskUser);

        // Built once here and shown around each create, edit and delete call.
        progressDialog = new MaterialDialog.Builder(getActivity())
                .content("")
                .progress(true, 0)
                .build();

        nextWeekImageButton = (ImageButton) parent.findViewById(R.id.next_week);
        previousWeekImageButton = (ImageButton) parent.findViewById(R.id.previous_week);
        currentWeekView = parent.findViewById(R.id.current_week_button);
        currentWeekTextView = (TextView) parent.findViewById(R.id.task_week_date);
        currentWeekDatePeriodTextView = (TextView) parent.findViewById(R.id.task_week_date_period);
        listWeekView = (RecyclerView) parent.findViewById(R.id.week_list);
        switchViewOptionView = (TextView) parent.findViewById(R.id.switch_view_option);
        residentLocationFilterView = parent.findViewById(R.id.resident_location_filter);

        // Missing switch text view means the radio-button layout.
        if (switchViewOptionView == null) {
            residentViewOption = (RadioButton) parent.findViewById(R.id.resident_button);
            employeeViewOption = (RadioButton) parent.findViewById(R.id.employee_button);


            // Unchecking also fires this listener, so updateUi runs for both buttons on a switch,
            // while only the newly checked one rebuilds the adapter.
            residentViewOption.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        currentViewOption = TaskUserRole.Resident;
                        listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Resident, currentDate,
                                prepareDataForAdapter(TaskUserRole.Resident, taskUserList),
                                taskUserList, TaskPlannerWeekFragment.this, TaskPlannerWeekFragment.this));
                    }
                    updateUi();
                }
            });
            employeeViewOption.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // Clearing the location here means a later switch back to residents starts
                        // unfiltered.
                        residentsLocation = "";
                        currentViewOption = TaskUserRole.Employee;
                        listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Employee, currentDate,
                                prepareDataForAdapter(TaskUserRole.Employee, taskUserList), taskUserList, TaskPlannerWeekFragment.this, TaskPlannerWeekFragment.this));
                    }
                    updateUi();
                }
            });
        } else {
            switchViewOptionView.setOnClickListener(this);
        }
        mondayTextView = (TextView) parent.findViewById(R.id.monday_day_value);
        tuesdayTextView = (TextView) parent.findViewById(R.id.tuesday_day_value);
        wednesdayTextView = (TextView) parent.findViewById(R.id.wednesday_day_value);
        thursdayTextView = (TextView) parent.findViewById(R.id.thursday_day_value);
        fridayTextView = (TextView) parent.findViewById(R.id.friday_day_value);
        saturdayTextView = (TextView) parent.findViewById(R.id.saturday_day_value);
        sundayTextView = (TextView) parent.findViewById(R.id.sunday_day_value);

        listWeekView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Drawable leftArrowDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_left_white_24dp);
        Drawable rightArrowDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_right_white_24dp);

        leftArrowDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_task_planner_color), PorterDuff.Mode.MULTIPLY);
        rightArrowDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_task_planner_color), PorterDuff.Mode.MULTIPLY);

        nextWeekImageButton.setImageDrawable(rightArrowDrawable);
        previousWeekImageButton.setImageDrawable(leftArrowDrawable);

        nextWeekImageButton.setOnClickListener(this);
        previousWeekImageButton.setOnClickListener(this);
        currentWeekView.setOnClickListener(this);
        residentLocationFilterView.setOnClickListener(this);

        // Visibility and titles use the state set in onCreate; fetchUsers then starts the
        // asynchronous load that fills the list.
        updateUi();
        updateTitleViews();
        fetchUsers();

        return parent;
    }

    /**
     * The location filter control only makes sense for resident rows, so it is hidden in employee
     * view.
     */
    private void updateUi() {
        if (currentViewOption == TaskUserRole.Resident) {
            residentLocationFilterView.setVisibility(View.VISIBLE);
        } else {
            residentLocationFilterView.setVisibility(View.GONE);
        }
    }

    /**
     * The listener returns true for the two known items, so the menu treats them as handled, and
     * false for anything else.
     */
    private void showPopupMenu(View view) {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), view);
            popupMenu.inflate(R.menu.switch_view_option_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result;

                    int itemId = item.getItemId();
                    if (itemId == R.id.employee) {
                        currentViewOption = TaskUserRole.Employee;
                        processUserRoleFiltering(TaskUserRole.Employee);
                        result = true;
                    } else if (itemId == R.id.resident) {
                        currentViewOption = TaskUserRole.Resident;
                        processUserRoleFiltering(TaskUserRole.Resident);
                        result = true;
                    } else {
                        result = false;
                    }

                    return result;
                }
            });
        }

        popupMenu.show();
    }

    /**
     * The title is the task_current_week string, the week number of currentDate and a comma,
     * followed by a period line from Monday's short month-day to Sunday's month-day-year.
     */
    private void updateTitleViews() {
        currentWeekTextView.setText(getString(R.string.task_current_week) + " "
                + currentDate.get(Calendar.WEEK_OF_YEAR) + ",");
        currentWeekDatePeriodTextView.setText(FormatUtils.formatDate(startEdge, FormatUtils.DateFormat.ShortMonthDay)
                + " - "
                + FormatUtils.formatDate(endEdge, FormatUtils.DateFormat.ShortMonthDayYear));

        // Cloned from currentDate to keep its calendar settings, then moved to Monday. Adding
        // DAY_OF_YEAR rolls across months and years, so a week starting on the 30th of a 31-day
        // month shows 30, 31, 1, 2, 3, 4, 5.
        Calendar workingCopyCalendar = (Calendar) currentDate.clone();

        workingCopyCalendar.setTime(startEdge);
        mondayTextView.setText(String.valueOf(workingCopyCalendar.get(Calendar.DAY_OF_MONTH)));

        workingCopyCalendar.add(Calendar.DAY_OF_YEAR, 1);
        tuesdayTextView.setText(String.valueOf(workingCopyCalendar.get(Calendar.DAY_OF_MONTH)));

        workingCopyCalendar.add(Calendar.DAY_OF_YEAR, 1);
        wednesdayTextView.setText(String.valueOf(workingCopyCalendar.get(Calendar.DAY_OF_MONTH)));

        workingCopyCalendar.add(Calendar.DAY_OF_YEAR, 1);
        thursdayTextView.setText(String.valueOf(workingCopyCalendar.get(Calendar.DAY_OF_MONTH)));

        workingCopyCalendar.add(Calendar.DAY_OF_YEAR, 1);
        fridayTextView.setText(String.valueOf(workingCopyCalendar.get(Calendar.DAY_OF_MONTH)));

        workingCopyCalendar.add(Calendar.DAY_OF_YEAR, 1);
        saturdayTextView.setText(String.valueOf(workingCopyCalendar.get(Calendar.DAY_OF_MONTH)));

        workingCopyCalendar.add(Calendar.DAY_OF_YEAR, 1);
        sundayTextView.setText(String.valueOf(workingCopyCalendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * A null criteria, when building fails, means no request is made and the list stays empty. On
     * success, the list is the fetched users plus the current user and the users from
     * obtainEmployeeUser and obtainResidentUser, sorted and published through the provider. Tasks
     * are fetched only then, because each adapter map is keyed by these users. On failure, the
     * list is emptied and no task load follows.
     */
    private void fetchUsers() {
        Criteria criteria = buildUserCriteria();
        if (criteria != null) {
            taskPlannerDataProvider.fetchUsers(criteria, new TaskPlannerFetchDataCallback<List<TaskUser>>() {
                @Override
                public void onDataFetchSuccess(List<TaskUser> data) {
                    taskUserList = new StpList<>(data);

                    taskUserList.add(currentTaskUser);
                    taskUserList.add(TaskPlannerUtils.obtainEmployeeUser());
                    taskUserList.add(TaskPlannerUtils.obtainResidentUser());

                    if (taskUserList == null) {
                        taskUserList = new StpList<>(data);
                    }

                    SortUtils.sortTaskUsers(taskUserList);

                    taskPlannerDataProvider.putSharedData(ConfigUtils.SharedKeys.TASK_USER_LIST, taskUserList);
                    fetchTasks();
                }

                @Override
                public void onDataFetchFail() {
                    taskUserList = new StpList<>();
                }
            });
        }
    }

    /**
     * Rebuilds the adapter for the current view after each load. In resident view with a location
     * chosen, the location filter is applied again so it survives week changes. On failure
     * taskList is emptied but the adapter is not replaced, so the list keeps what it showed
     * before, and a toast tells of the failure.
     */
    private void fetchTasks() {
        // Rebuilt on every call so the owner id and the current week edges are always those in
        // effect now.
        Criteria criteria = buildTaskCriteria();
        if (criteria != null) {
            taskPlannerDataProvider.fetchTasks(criteria, new TaskPlannerFetchDataCallback<List<Task>>() {
                @Override
                public void onDataFetchSuccess(List<Task> data) {
                    taskList = new StpList<>(data);
                    // Published under TASK_LIST so other users of the provider see the same week's
                    // tasks.
                    taskPlannerDataProvider.putSharedData(ConfigUtils.SharedKeys.TASK_LIST, taskList);

                    if (currentViewOption == TaskUserRole.Employee) {
                        listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Employee, currentDate,
                                prepareDataForAdapter(TaskUserRole.Employee, taskUserList), taskUserList, TaskPlannerWeekFragment.this, TaskPlannerWeekFragment.this));
                    } else if (currentViewOption == TaskUserRole.Resident) {

                        // A non-empty location, including the reset label, goes through
                        // processLocationFiltering, which decides between all residents and one
                        // location.
                        if (!TextUtils.isEmpty(residentsLocation)) {
                            processLocationFiltering(residentsLocation);
                        } else {
                            listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Resident, currentDate,
                                    prepareDataForAdapter(TaskUserRole.Resident, taskUserList), taskUserList, TaskPlannerWeekFragment.this, TaskPlannerWeekFragment.this));
                        }
                    }
                }

                @Override
                public void onDataFetchFail() {
                    taskList = new StpList<>();
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Default form, which puts the leading group row from prepareDataForAdapter first.
     */
    private Map<TaskUser, List<Task>> prepareDataForAdapter(TaskUserRole taskUserRole, List<TaskUser> taskUserList) {
        return prepareDataForAdapter(taskUserRole, taskUserList, false);
    }

    /**
     * A LinkedHashMap keeps the order in which rows are added. When skipFloorFilter is false, the
     * first row is the user from obtainResidentUser or obtainEmployeeUser with
     * getSortedEmptyTaskListForUser's list, followed by users in taskUserList order. A key equal
     * to an earlier one replaces its list but keeps its first position.
     */
    private Map<TaskUser, List<Task>> prepareDataForAdapter(TaskUserRole taskUserRole, List<TaskUser> taskUserList, boolean skipFloorFilter) {
        Map<TaskUser, List<Task>> taskUserListMap = new LinkedHashMap<>();

        if (!skipFloorFilter) {
            if (taskUserRole == TaskUserRole.Resident) {
                taskUserListMap.put(
                        TaskPlannerUtils.obtainResidentUser(),
                        TaskPlannerUtils.getSortedEmptyTaskListForUser(taskList, taskUserRole)
                );
            } else {
                taskUserListMap.put(
                        TaskPlannerUtils.obtainEmployeeUser(),
                        TaskPlannerUtils.getSortedEmptyTaskListForUser(taskList, taskUserRole)
                );
            }
        }

        // In resident mode, a user not marked empty by isEmptyResident is added only if its role
        // is Resident. A user marked empty falls to the else branch, as does every user in
        // employee mode, and is added there only if its role is Employee or Admin and
        // isEmptyEmployee is false.
        for (TaskUser taskUser : taskUserList) {
            if (taskUserRole == TaskUserRole.Resident && !TaskPlannerUtils.isEmptyResident(taskUser)) {
                if (taskUser.getTaskUserRole() == TaskUserRole.Resident) {
                    taskUserListMap.put(taskUser,
                            TaskPlannerUtils.getSortedTaskListForUser(
                                    taskUser,
                                    taskUserRole,
                                    taskList
                            )
                    );
                }
            } else if (taskUser.getTaskUserRole() == TaskUserRole.Employee || taskUser.getTaskUserRole() == TaskUserRole.Admin) {
                if (!TaskPlannerUtils.isEmptyEmployee(taskUser)) {
                    taskUserListMap.put(taskUser,
                            TaskPlannerUtils.getSortedTaskListForUser(
                                    taskUser,
                                    taskUserRole,
                                    taskList
                            )
                    );
                }
            }
        }

        return taskUserListMap;
    }

    /**
     * Builds a server query for the owner's tasks in the displayed week. Dates are sent as whole
     * seconds, so an edge of 86,400,000 ms becomes "86400". If build throws, the error is logged
     * and null is returned, and fetchTasks then makes no request.
     */
    private Criteria buildTaskCriteria() {
        Criteria criteria = null;
        Criteria.Builder builder = new Criteria.Builder();

        builder.addCriteria(Criteria.CriteriaParameter.Owner, String.valueOf(currentTaskUser.getTaskUserId()));
        builder.addCriteria(Criteria.CriteriaParameter.StartDate, String.valueOf(startEdge.getTime() / 1000));
        builder.addCriteria(Criteria.CriteriaParameter.EndDate, String.valueOf(endEdge.getTime() / 1000));

        try {
            criteria = builder.build();
        } catch (Exception e) {
            Log.e(TAG, "Can't build task criteria.");
        }

        return criteria;
    }

    /**
     * Same pattern as buildTaskCriteria, asking for the planner users tied to the current user's
     * id.
     */
    private Criteria buildUserCriteria() {
        Criteria criteria = null;
        Criteria.Builder builder = new Criteria.Builder();

        builder.addCriteria(Criteria.CriteriaParameter.TaskPlannerUsersForOwner, String.valueOf(currentTaskUser.getTaskUserId()));

        try {
            criteria = builder.build();
        } catch (Exception e) {
            Log.e(TAG, "Can't build user criteria.");
        }

        return criteria;
    }

    /**
     * Week buttons change currentDate, then recompute edges, redraw titles and reload only tasks.
     * Users are kept from the first load, and the current view and location filter are reapplied
     * by fetchTasks.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.next_week) {
            // Adding WEEK_OF_YEAR rolls over year ends, and the edges are derived again from the
            // moved date.
            currentDate.add(Calendar.WEEK_OF_YEAR, 1);
            updateWeekDateEdges(currentDate);
            updateTitleViews();
            fetchTasks();
        } else if (viewId == R.id.previous_week) {
            currentDate.add(Calendar.WEEK_OF_YEAR, -1);
            updateWeekDateEdges(currentDate);
            updateTitleViews();
            fetchTasks();
        } else if (viewId == R.id.current_week_button) {
            // Resets to the current date instead of stepping back from the viewed week.
            currentDate = DateUtils.getCalendarInstance();
            updateWeekDateEdges(currentDate);
            updateTitleViews();
            fetchTasks();
        } else if (viewId == R.id.switch_view_option) {
            showPopupMenu(switchViewOptionView);
        } else if (viewId == R.id.resident_location_filter) {

            // A new menu is built on every click so its items match the locations in the current
            // user list.
            PopupMenu popupMenu = new PopupMenu(getContext(), residentLocationFilterView);
            final List<String> locations = TaskPlannerUtils.fetchDistinctLocations(taskUserList);

            // Do not show empty menu
            if (locations == null || locations.isEmpty()) {
                return;
            }

            // ResetLocation menu item
            popupMenu.getMenu().add(getString(R.string.reset_location_filter));

            // Location menu items
            for (String location : locations) {
                popupMenu.getMenu().add(location);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The menu item title itself becomes the stored filter, so the reset label is
                    // stored too and later reloads apply it as showing all residents.
                    residentsLocation = String.valueOf(menuItem.getTitle());
                    processLocationFiltering(residentsLocation);
                    return false;
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Used by the popup-menu layout only. It sets the switch label and rebuilds the adapter from
     * the full user list, and choosing employees clears the location filter.
     */
    private void processUserRoleFiltering(TaskUserRole taskUserRole) {
        if (taskUserRole == TaskUserRole.Resident) {
            switchViewOptionView.setText(R.string.task_resident_label);
            listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Resident, currentDate,
                    prepareDataForAdapter(TaskUserRole.Resident, taskUserList), taskUserList, this, this));
        } else {
            residentsLocation = "";
            switchViewOptionView.setText(R.string.task_employee);
            listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Employee, currentDate,
                    prepareDataForAdapter(TaskUserRole.Employee, taskUserList), taskUserList, this, this));
        }

        updateUi();
    }

    /**
     * The parameter has the same name as the field and is the value compared here. The reset label
     * shows every resident with the leading row. Any other value keeps only residents at that
     * location, passes skipFloorFilter true so no leading row is added, and gives the adapter that
     * smaller user list as well.
     */
    private void processLocationFiltering(String residentsLocation) {

        if (getString(R.string.reset_location_filter).equals(residentsLocation)) {
            listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Resident, currentDate,
                    prepareDataForAdapter(TaskUserRole.Resident, taskUserList), taskUserList, this, this));
        } else {
            List<TaskUser> residents = TaskPlannerUtils.findUsersByLocation(residentsLocation, taskUserList);

            listWeekView.setAdapter(new WeekTaskAdapter(getActivity(), TaskUserRole.Resident, currentDate,
                    prepareDataForAdapter(TaskUserRole.Resident, residents, true), residents, this, this));
        }
    }

    /**
     * Only these three values are kept across recreation; users and tasks are fetched again by
     * onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CURRENT_DATE_KEY, currentDate);
        outState.putString(RESIDENTS_LOCATION_KEY, residentsLocation);
        outState.putSerializable(CURRENT_VIEW_OPTION_KEY, currentViewOption);
    }

    /**
     * Employees with an external listener get the click passed on. Everyone else opens the task in
     * Open mode in a dialog under the tag that onCreate looks up after recreation.
     */
    @Override
    public void onTaskClick(Task task) {
        if (clickListener != null && currentTaskUser.getTaskUserRole() == TaskUserRole.Employee) {
            clickListener.onTaskClick(task);
        } else {
            TaskPlannerCreateFragment taskPlannerCreateFragment =
                    TaskPlannerCreateFragment.newInstance(TaskOperation.Open, currentTaskUser, null, taskUserList, taskList, task);
            taskPlannerCreateFragment.setTaskPlannerEventListener(this);
            taskPlannerCreateFragment.show(getChildFragmentManager(), "TaskPlannerCreateFragment");
        }
    }

    /**
     * The taskList parameter is the row's tasks, not the field; it is wrapped in a new StpList
     * before being handed to the dialog, along with the row's user.
     */
    @Override
    public void onTaskAdd(TaskUser taskUser, List<Task> taskList, TaskUserRole forTaskUserRole) {
        TaskPlannerCreateFragment taskPlannerCreateFragment =
                TaskPlannerCreateFragment.newInstance(TaskOperation.Create, currentTaskUser, taskUser, taskUserList, new StpList<>(taskList));
        taskPlannerCreateFragment.setTaskPlannerEventListener(this);
        taskPlannerCreateFragment.show(getChildFragmentManager(), "TaskPlannerCreateFragment");
    }

    /**
     * The dialog is dismissed on both outcomes. On success the whole week is fetched again instead
     * of merging the returned tasks.
     */
    @Override
    public void onTaskCreate(Task task) {
        progressDialog.show();
        taskPlannerDataProvider.createTask(task, new TaskPlannerFetchDataCallback<List<Task>>() {
            @Override
            public void onDataFetchSuccess(List<Task> data) {
                progressDialog.dismiss();
                fetchTasks();
            }

            @Override
            public void onDataFetchFail() {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as onTaskCreate; the returned ids are ignored, and the reload removes the task
     * from the list.
     */
    @Override
    public void onTaskDelete(Task task) {
        progressDialog.show();
        taskPlannerDataProvider.deleteTask(task, new TaskPlannerFetchDataCallback<List<Long>>() {
            @Override
            public void onDataFetchSuccess(List<Long> data) {
                progressDialog.dismiss();
                fetchTasks();
            }

            @Override
            public void onDataFetchFail() {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as onTaskCreate, so the edited task appears only after the full reload.
     */
    @Override
    public void onTaskEdit(Task task) {
        progressDialog.show();
        taskPlannerDataProvider.editTask(task, new TaskPlannerFetchDataCallback<List<Task>>() {
            @Override
            public void onDataFetchSuccess(List<Task> data) {
                progressDialog.dismiss();
                fetchTasks();
            }

            @Override
            public void onDataFetchFail() {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
