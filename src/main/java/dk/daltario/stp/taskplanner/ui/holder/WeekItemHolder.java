package dk.daltario.stp.taskplanner.ui.holder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;
import dk.daltario.stp.taskplanner.event.OnTaskAddClickListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerClickListener;
import dk.daltario.stp.taskplanner.utils.DateUtils;
import dk.daltario.stp.taskplanner.utils.FormatUtils;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;
import dk.daltario.stp.taskplanner.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holder that is responsible for show week tasks view for user
 */

public class WeekItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private TaskUserRole forTaskUserRole;
    private TextView taskUserNameTextView;
    private ImageButton addTaskForUserImageButton;
    private LinearLayout monday;
    private LinearLayout tuesday;
    private LinearLayout wednesday;
    private LinearLayout thursday;
    private LinearLayout friday;
    private LinearLayout saturday;
    private LinearLayout sunday;
    private View bottomDivider;
    private TaskPlannerClickListener listener;
    private OnTaskAddClickListener taskAddClickListener;
    private LayoutInflater layoutInflater;
    private View parentView;
    private List<TaskUser> taskUserList;

    /**
     * Views are looked up once here and reused on every bind. The layout must contain all seven
     * day containers and the bottom divider, because fillContainerWithTasks silently skips a null
     * container.
     */
    public WeekItemHolder(Context context, TaskUserRole forTaskUserRole, View view) {
        super(view);
        this.context = context;
        this.forTaskUserRole = forTaskUserRole;
        this.parentView = view;
        taskUserNameTextView = (TextView) view.findViewById(R.id.task_user_name);
        addTaskForUserImageButton = (ImageButton) view.findViewById(R.id.task_add_button);
        this.monday = (LinearLayout) parentView.findViewById(R.id.monday_container);
        this.tuesday = (LinearLayout) parentView.findViewById(R.id.tuesday_container);
        this.wednesday = (LinearLayout) parentView.findViewById(R.id.wednesday_container);
        this.thursday = (LinearLayout) parentView.findViewById(R.id.thursday_container);
        this.friday = (LinearLayout) parentView.findViewById(R.id.friday_container);
        this.saturday = (LinearLayout) parentView.findViewById(R.id.saturday_container);
        this.sunday = (LinearLayout) parentView.findViewById(R.id.sunday_container);
        this.bottomDivider = parentView.findViewById(R.id.bottom_divider);
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Method, that is responsible for displaying data corresponding to week view on the UI
     *
     * @param currentWeekCalendar current week calendar, that determine currently displayed week
     * @param taskUser            that holds the data of user that week view has been built for
     * @param taskList            list of tasks that need to be shown on the assigned week view
     * @param taskUserList        envelop of all users available for current project, is used when
     *                            there is few users assigned on one task
     * @param listener            listener that is responsible for view interaction
     * @param isLastItem          determine, weather current holder is the last one in the list. This
     *                            param is used to determine where to display closing border of the view
     */
    public void bindView(Calendar currentWeekCalendar, TaskUser taskUser,
                         List<Task> taskList, List<TaskUser> taskUserList,
                         TaskPlannerClickListener listener,
                         OnTaskAddClickListener taskAddClickListener,
                         boolean isLastItem) {
        // Stored for onClick and for the name lookups in fillContainerWithTasks. Each bind
        // replaces the previous row's values because holders are reused.
        this.taskUserList = taskUserList;
        this.listener = listener;
        this.taskAddClickListener = taskAddClickListener;


        //chose right display title for user row
        if (TaskPlannerUtils.isEmptyEmployee(taskUser)) {
            taskUserNameTextView.setText(R.string.task_not_assigned_employee_title);
        } else if (TaskPlannerUtils.isEmptyResident(taskUser)) {
            taskUserNameTextView.setText(R.string.task_not_assigned_resident_title);
        } else if (taskUser != null) {
            taskUserNameTextView.setText(taskUser.getTaskUserAlternateName());
        }

        //init the add button clicks
        addTaskForUserImageButton.setOnClickListener(this);
        // The user and task list are kept on the button itself, so onClick reports the row bound
        // most recently rather than a value captured at an earlier bind.
        addTaskForUserImageButton.setTag(R.integer.task_user_tag_id, taskUser);
        addTaskForUserImageButton.setTag(R.integer.task_list_for_current_user, taskList);

        //define if it is the last row in the week, to display week view bottom border
        if (isLastItem) {
            bottomDivider.setVisibility(View.VISIBLE);
        } else {
            bottomDivider.setVisibility(View.GONE);
        }

        // getTaskListForDayOfWeek never returns null, so every container is cleared and refilled,
        // even when the day has no tasks.
        fillContainerWithTasks(monday, getTaskListForDayOfWeek(currentWeekCalendar, Calendar.MONDAY, taskList));
        fillContainerWithTasks(tuesday, getTaskListForDayOfWeek(currentWeekCalendar, Calendar.TUESDAY, taskList));
        fillContainerWithTasks(wednesday, getTaskListForDayOfWeek(currentWeekCalendar, Calendar.WEDNESDAY, taskList));
        fillContainerWithTasks(thursday, getTaskListForDayOfWeek(currentWeekCalendar, Calendar.THURSDAY, taskList));
        fillContainerWithTasks(friday, getTaskListForDayOfWeek(currentWeekCalendar, Calendar.FRIDAY, taskList));
        fillContainerWithTasks(saturday, getTaskListForDayOfWeek(currentWeekCalendar, Calendar.SATURDAY, taskList));
        fillContainerWithTasks(sunday, getTaskListForDayOfWeek(currentWeekCalendar, Calendar.SUNDAY, taskList));
    }

    /**
     * Method that is responsible for fill specific layout container with list of day tasks
     *
     * @param taskContainer view container that is used to show task represented view
     * @param taskList      list of tasks that need to be shown on the container
     */
    private void fillContainerWithTasks(LinearLayout taskContainer, List<Task> taskList) {
        // A null container or list leaves the container's old views in place.
        if (taskContainer != null && taskList != null) {
            //remove the previous data
            taskContainer.removeAllViews();
            // Views are inflated with a null root, so their XML layout params are dropped. These
            // explicit params, with a 5 dp margin on each side, replace them, and one instance is
            // shared by every view in the container.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(UiUtils.convertDipToPixels(context, 5),
                    UiUtils.convertDipToPixels(context, 5),
                    UiUtils.convertDipToPixels(context, 5),
                    UiUtils.convertDipToPixels(context, 5));

            //loop over the tasks that need to be shown and inflate represented views
            for (Task task : taskList) {
                View taskView = layoutInflater.inflate(R.layout.task_week_day_item_layout, null);
                TextView taskTime = (TextView) taskView.findViewById(R.id.task_time);
                TextView taskUser = (TextView) taskView.findViewById(R.id.task_resident);
                TextView taskTitle = (TextView) taskView.findViewById(R.id.task_title);

                //define right content for residents and employees
                if (forTaskUserRole == TaskUserRole.Employee &&
                        task.getTaskResidentId() != null) {
                    // An employee row shows the task's residents and a resident row shows its
                    // employees. When that id list is null, the text view keeps its layout
                    // default.
                    taskUser.setText(TaskPlannerUtils.createUserListString(task.getTaskResidentId(), taskUserList));
                } else if (forTaskUserRole == TaskUserRole.Resident &&
                        task.getTaskEmployeeId() != null) {
                    taskUser.setText(TaskPlannerUtils.createUserListString(task.getTaskEmployeeId(), taskUserList));
                }

                //show time of the task
                taskTime.setText(FormatUtils.formatDate(task.getTaskStartDate(),
                        FormatUtils.DateFormat.HoursMinutes) + " - "
                        + FormatUtils.formatDate(task.getTaskEndDate(), FormatUtils.DateFormat.HoursMinutes));
                taskTitle.setText(task.getTaskName());
                //make clickable views and save the task to know
                // which one has been clicked
                taskView.setTag(R.integer.task_tag_id, task);
                taskView.setOnClickListener(this);

                //if task is done, change the color of it
                if (task.getTaskStatus() == TaskStatus.DONE) {
                    // MULTIPLY tints the background drawable. Every status other than DONE gets
                    // the undone color.
                    taskView.getBackground().setColorFilter(
                            ContextCompat.getColor(context, R.color.week_task_background_color),
                            PorterDuff.Mode.MULTIPLY);
                } else {
                    //if task is undone with red status
                    taskView.getBackground().setColorFilter(
                            ContextCompat.getColor(context, R.color.status_task_undone_color),
                            PorterDuff.Mode.MULTIPLY);
                }
                //add new view to the layout container
                taskContainer.addView(taskView, layoutParams);
            }
        }
    }

    /**
     * Method that is responsible for finding and creating concrete day List of tasks
     *
     * @param currentCalendar   calendar to find appropriate week day by
     * @param dayOfWeek         the day of week that need to find tasks for
     * @param allTasksForOneDay List of tasks to filter by the day
     * @return List of filtered tasks
     */
    private List<Task> getTaskListForDayOfWeek(Calendar currentCalendar, int dayOfWeek, List<Task> allTasksForOneDay) {
        // A null list is treated as empty, which gives an empty day.
        if (allTasksForOneDay == null) {
            allTasksForOneDay = new ArrayList<>();
        }
        List<Task> tasksForDayOfWeek = new ArrayList<>();
        // Cloned because the same calendar is passed for all seven days, and setting DAY_OF_WEEK
        // on it directly would move the caller's week. The day chosen stays inside the week as
        // defined by the calendar's own first day of week.
        Calendar calendarToDefineDateOfWeek = (Calendar) currentCalendar.clone();
        calendarToDefineDateOfWeek.set(Calendar.DAY_OF_WEEK, dayOfWeek);

        //find start of the day
        Date startDate = DateUtils.setTimeToMidnight(calendarToDefineDateOfWeek).getTime();
        //find end of the day
        Date endDate = DateUtils.setTimeToEndOfTheDay(calendarToDefineDateOfWeek).getTime();

        //try to find tasks, that are assigned for the defined day
        for (Task task : allTasksForOneDay) {
            // A task is listed on the day it starts, midnight included, also when it runs past
            // midnight into the next day.
            if (!task.getTaskStartDate().before(startDate)
                    && !task.getTaskStartDate().after(endDate)) {
                //if current task is suitable for the defined day, add it
                tasksForDayOfWeek.add(task);
            }
        }
        return tasksForDayOfWeek;
    }

    @Override
    public void onClick(View view) {
        // Only the add button is an ImageButton. Every other view registered here is a task item
        // carrying its Task tag.
        if (view instanceof ImageButton) {
            //click registered on the button
            if (taskAddClickListener != null) {
                TaskUser taskUser = (TaskUser) view.getTag(R.integer.task_user_tag_id);
                List<Task> taskList = (List<Task>) view.getTag(R.integer.task_list_for_current_user);
                taskAddClickListener.onTaskAdd(taskUser, taskList, forTaskUserRole);
            }
        } else {
            //click registered on the task item
            if (listener != null) {
                Task currentTask = (Task) view.getTag(R.integer.task_tag_id);
                listener.onTaskClick(currentTask);
            }
        }
    }
}
