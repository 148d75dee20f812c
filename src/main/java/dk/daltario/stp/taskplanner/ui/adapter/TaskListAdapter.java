/*
 * Renders a flat list of tasks as timeline rows, each showing a start-end time, the task name,
 * resident names and a status colour. The adapter keeps its own tasks list, and getCount, getItem,
 * getPosition and isEmpty read that list instead of the one held by ArrayAdapter, so the add,
 * clear and addAll methods change what is shown once notifyDataSetChanged is called. getView picks
 * a colour from assignment and status and tints the row's markers with it. With showUnAssigned off
 * it hides rows without employees and stripes the rest in binding order; with it on, it shows
 * every row and stripes by position.
 */
package dk.daltario.stp.taskplanner.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;
import dk.daltario.stp.taskplanner.utils.FormatUtils;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends ArrayAdapter<Task> {
    private LayoutInflater layoutInflater;
    /**
     * Used only to turn a task's resident ids into names for the resident text.
     */
    private List<TaskUser> taskUsers = new ArrayList<>();
    private List<Task> tasks = new ArrayList<>();
    /**
     * When false, tasks with no employee ids are collapsed out of the list and striping counts
     * visible rows only.
     */
    private boolean showUnAssigned = false;
    /**
     * Running stripe colour; in hidden mode it flips on each visible row bound, so its value
     * depends on the order in which getView runs.
     */
    private int bgColor;

    public TaskListAdapter(Context context, List<Task> objects, List<TaskUser> taskUsers) {
        this(context, objects, taskUsers, false);
    }

    public TaskListAdapter(Context context, List<Task> objects, List<TaskUser> taskUsers, boolean showUnAssigned) {
        super(context, 0, objects);
        layoutInflater = LayoutInflater.from(context);
        this.taskUsers = taskUsers;
        // Stores the caller's list itself, so clearTasks and addTask change that list until
        // addAllTasks swaps in a copy.
        this.tasks = objects;
        this.showUnAssigned = showUnAssigned;
        // Starting at the odd colour means that, with unassigned rows hidden, the first visible
        // row bound gets the even colour.
        bgColor = ContextCompat.getColor(getContext(), R.color.alternate_row_color_odd);
    }

    public void clearTasks() {
        if (tasks != null) {
            tasks.clear();
        }
    }

    public void clearUsers() {
        if (taskUsers != null) {
            taskUsers.clear();
        }
    }

    /**
     * Replaces the held list with a copy rather than appending, so later clears no longer touch
     * the caller's list.
     */
    public void addAllTasks(List<Task> tasks) {
        this.tasks = new ArrayList<>(tasks);
    }

    public void addAllUsers(List<TaskUser> taskUsers) {
        this.taskUsers = new ArrayList<>(taskUsers);
    }

    /**
     * Falls back to a new list when tasks is null.
     */
    public void addTask(Task task) {
        if (tasks != null) {
            tasks.add(task);
        } else {
            tasks = new ArrayList<>();
            tasks.add(task);
        }
    }

    public void addUser(TaskUser taskUser) {
        if (taskUsers != null) {
            taskUsers.add(taskUser);
        } else {
            taskUsers = new ArrayList<>();
            taskUsers.add(taskUser);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Task task = getItem(position);
        // May be null; the resident text is then left empty.
        List<Long> residentIds = task.getTaskResidentId();
        ViewHolder viewHolder;
        boolean wasHide = false;
        // Child views are looked up only for a newly inflated row; recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.task_list_item_layout, parent, false);
            viewHolder.taskTimeTextView = (TextView) convertView.findViewById(R.id.task_time);
            viewHolder.taskTitleTextView = (TextView) convertView.findViewById(R.id.task_title);
            viewHolder.taskResidentTextView = (TextView) convertView.findViewById(R.id.task_resident);
            viewHolder.lineIndicator = convertView.findViewById(R.id.line_indicator);
            viewHolder.shortLineIndicator = convertView.findViewById(R.id.short_line_indicator);
            viewHolder.arrowDetail = (ImageView) convertView.findViewById(R.id.arrow_detail);
            viewHolder.eventPointer = (ImageView) convertView.findViewById(R.id.event_pointer);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String timeIndicatorStr = FormatUtils.formatDate(task.getTaskStartDate(), FormatUtils.DateFormat.HoursMinutes) + " - " +
                FormatUtils.formatDate(task.getTaskEndDate(), FormatUtils.DateFormat.HoursMinutes);
        viewHolder.taskTimeTextView.setText(timeIndicatorStr);
        viewHolder.taskTitleTextView.setText(String.valueOf(task.getTaskName()));
        viewHolder.taskResidentTextView.setText(residentIds != null ? TaskPlannerUtils.createUserListString(residentIds, taskUsers) : "");
        // The connecting line is hidden on the last row so the timeline ends at the final task.
        if (position == this.getCount() - 1) {
            viewHolder.lineIndicator.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.lineIndicator.setVisibility(View.VISIBLE);
        }

        // With employees assigned, NEW gives the undone colour, UNABLE the unable-to-do colour and
        // any other status keeps the done colour; with no employee ids the row gets the unassigned
        // colour whatever its status.
        int color = ContextCompat.getColor(getContext(), R.color.status_done);
        if (task.getTaskEmployeeId() != null && !task.getTaskEmployeeId().isEmpty()) {
            if (task.getTaskStatus() == TaskStatus.NEW) {
                color = ContextCompat.getColor(getContext(), R.color.status_undone);
            } else if (task.getTaskStatus() == TaskStatus.UNABLE) {
                color = ContextCompat.getColor(getContext(), R.color.status_unable_to_do);
            }
        } else {
            color = ContextCompat.getColor(getContext(), R.color.status_un_assigned);
        }
        // MULTIPLY tints the existing images and backgrounds, so one colour reaches the arrow, the
        // pointer and both line segments.
        viewHolder.arrowDetail.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        viewHolder.eventPointer.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        viewHolder.lineIndicator.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        viewHolder.shortLineIndicator.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // An unassigned row is made GONE and given height 1 so it takes almost no space; a
        // recycled row must reset both values because it may have been hidden before.
        if (!showUnAssigned) {
            if (task.getTaskEmployeeId() == null || task.getTaskEmployeeId().isEmpty()) {
                convertView.setVisibility(View.GONE);
                convertView.getLayoutParams().height = 1;
                wasHide = true;
            } else {
                convertView.setVisibility(View.VISIBLE);
                convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Only visible rows flip the stripe, so hidden rows do not break the alternation; e.g.
            // binding A, unassigned B, then C gives A even and C odd.
            if (!wasHide) {
                if (bgColor == ContextCompat.getColor(getContext(), R.color.alternate_row_color_odd)) {
                    bgColor = ContextCompat.getColor(getContext(), R.color.alternate_row_color_even);
                } else {
                    bgColor = ContextCompat.getColor(getContext(), R.color.alternate_row_color_odd);
                }
            }
        } else {
            // Odd positions get the odd colour, so positions 0, 1, 2 are even, odd, even.
            if (position % 2 == 1) {
                bgColor = ContextCompat.getColor(getContext(), R.color.alternate_row_color_odd);
            } else {
                bgColor = ContextCompat.getColor(getContext(), R.color.alternate_row_color_even);
            }
        }
        convertView.setBackgroundColor(bgColor);
        return convertView;
    }

    /**
     * These overrides read tasks instead of ArrayAdapter's own list, which no longer matches after
     * addAllTasks.
     */
    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Task getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public int getPosition(Task item) {
        return tasks.indexOf(item);
    }

    @Override
    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    private class ViewHolder {
        TextView taskTimeTextView;
        TextView taskTitleTextView;
        TextView taskResidentTextView;
        ImageView arrowDetail;
        ImageView eventPointer;
        View lineIndicator;
        View shortLineIndicator;
    }
}
