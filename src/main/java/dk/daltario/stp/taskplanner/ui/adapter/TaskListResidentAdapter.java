/*
 * Shows one expandable row per resident, each holding a nested task list with that resident's
 * tasks and a status marker for the group. prepareData builds the groups from taskList and
 * taskUsers, works out each group's status and the list of rows, and runs at construction and on
 * every notifyDataSetChanged; the add and clear methods only change the source lists, so they take
 * effect at the next notify. getView binds a row from those maps, refills its nested
 * TaskListAdapter, and draws a pie chart for partly done groups. Clicking a row toggles its
 * expanded state, and clicks inside nested lists go to the listener set with
 * setOnItemClickListener.
 */
package dk.daltario.stp.taskplanner.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;
import dk.daltario.stp.taskplanner.utils.SortUtils;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;
import dk.daltario.stp.taskplanner.utils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskListResidentAdapter extends ArrayAdapter<TaskUser> implements AdapterView.OnItemClickListener {
    private LayoutInflater layoutInflater;
    private List<Task> taskList;
    private List<TaskUser> taskUsers;
    /**
     * Not cleared by prepareData, so expand state survives a rebuild when keepState is true; with
     * keepState false every grouped resident is reset to Collapsed.
     */
    private Map<TaskUser, ResidentViewMode> residentViewModeMap = new LinkedHashMap<>();
    /**
     * Resident to that resident's tasks, ordered by taskUsers; a task with several residents sits
     * in each of their lists.
     */
    private Map<TaskUser, List<Task>> taskUserMap = new LinkedHashMap<>();
    /**
     * Done, Progress or Undone for each grouped resident, derived from the count of DONE tasks.
     */
    private Map<TaskUser, ResidentTasksStatus> taskResidentStatusMap = new LinkedHashMap<>();
    /**
     * The adapter's rows: residents with at least one task, in taskUserMap's order.
     */
    private List<TaskUser> residentsToProcess = new LinkedList<>();
    private AdapterView.OnItemClickListener onItemClickListener;

    public TaskListResidentAdapter(Context context, final List<Task> taskList, List<TaskUser> taskUsers) {
        // No objects are handed to ArrayAdapter; the overrides below count and fetch from
        // residentsToProcess.
        super(context, 0);
        this.taskList = taskList;
        this.taskUsers = taskUsers;
        layoutInflater = LayoutInflater.from(context);
        prepareData(false);
    }

    /**
     * Rebuilds all derived state from taskUsers and taskList, which must both be non-null.
     */
    private void prepareData(boolean keepState) {
        taskUserMap.clear();
        residentsToProcess.clear();
        taskResidentStatusMap.clear();
        // Users with no matching task get no group and so no row; a task with no residents but
        // with employees matches no user and is not shown.
        for (TaskUser taskUser : taskUsers) {
            for (Task task : taskList) {
                // Tasks without residents and employees are grouped under the placeholder resident user
                if (TaskPlannerUtils.obtainResidentUser().equals(taskUser) && (task.getTaskResidentId() == null || task.getTaskResidentId().isEmpty())
                        && (task.getTaskEmployeeId() == null || task.getTaskEmployeeId().isEmpty())) {
                    // Each group list is created on its first matching task, so no group is ever
                    // empty; the placeholder test runs first and continue skips the resident-id
                    // test for that pair.
                    if (taskUserMap.get(taskUser) == null) {
                        taskUserMap.put(taskUser, new LinkedList<Task>());
                    }
                    taskUserMap.get(taskUser).add(task);
                    if (!keepState) {
                        residentViewModeMap.put(TaskPlannerUtils.obtainResidentUser(), ResidentViewMode.Collapsed);
                    }
                    continue;
                }
                if (task.getTaskResidentId() != null && task.getTaskResidentId().contains(taskUser.getTaskUserId())) {
                    if (taskUserMap.get(taskUser) == null) {
                        taskUserMap.put(taskUser, new LinkedList<Task>());
                    }
                    taskUserMap.get(taskUser).add(task);
                    if (!keepState) {
                        residentViewModeMap.put(taskUser, ResidentViewMode.Collapsed);
                    }
                }
            }
        }

        // E.g. a group of 3 tasks gives Undone with 0 DONE, Progress with 1 or 2 and Done with 3,
        // so Progress always means at least two tasks.
        for (Map.Entry<TaskUser, List<Task>> entry : taskUserMap.entrySet()) {
            int countDone = 0;
            for (Task task : entry.getValue()) {
                if (task.getTaskStatus() == TaskStatus.DONE) {
                    countDone++;
                }
            }
            if (countDone == 0) {
                taskResidentStatusMap.put(entry.getKey(), ResidentTasksStatus.Undone);
            } else if (countDone == entry.getValue().size()) {
                taskResidentStatusMap.put(entry.getKey(), ResidentTasksStatus.Done);
            } else {
                taskResidentStatusMap.put(entry.getKey(), ResidentTasksStatus.Progress);
            }
        }
        residentsToProcess.addAll(taskUserMap.keySet());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The clear and addAll methods change only the source lists; groups and rows stay as they are
     * until notifyDataSetChanged rebuilds them.
     */
    public void clearTasks() {
        if (taskList != null) {
            taskList.clear();
        }
    }

    public void clearUsers() {
        if (taskUsers != null) {
            taskUsers.clear();
        }
    }

    /**
     * Copies the given list, so later changes by the caller are not seen.
     */
    public void addAllTasks(List<Task> tasks) {
        this.taskList = new LinkedList<>(tasks);
    }

    public void addAllUsers(List<TaskUser> taskUsers) {
        this.taskUsers = new LinkedList<>(taskUsers);
    }

    @Override
    public int getCount() {
        return residentsToProcess.size();
    }

    @Override
    public TaskUser getItem(int position) {
        return residentsToProcess.get(position);
    }

    @Override
    public int getPosition(TaskUser item) {
        return residentsToProcess.indexOf(item);
    }

    @Override
    public boolean isEmpty() {
        return residentsToProcess.isEmpty();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TaskUser resident = residentsToProcess.get(position);
        ViewHolder viewHolder;
        // The nested list and its adapter are made once per inflated row; the adapter starts with
        // the first resident bound and is refilled at the end of every bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.task_list_resident_layout, parent, false);
            viewHolder.residentBar = convertView.findViewById(R.id.resident_bar);
            viewHolder.residentName = (TextView) convertView.findViewById(R.id.resident_name);
            viewHolder.viewOptionIndicator = (ImageView) convertView.findViewById(R.id.view_option_indicator);
            viewHolder.taskStatusIndicator = (ImageView) convertView.findViewById(R.id.task_status_indicator);
            viewHolder.taskList = (ListView) convertView.findViewById(R.id.resident_task_list);
            // showUnAssigned is true so the nested list shows every task in the group, including
            // those gathered under the placeholder resident, striped by position.
            viewHolder.taskListAdapter = new TaskListAdapter(getContext(), taskUserMap.get(resident), taskUsers, true);
            viewHolder.taskList.setOnItemClickListener(this);
            viewHolder.taskList.setAdapter(viewHolder.taskListAdapter);
            final ViewHolder holder = viewHolder;
            // Reads holder.resident, not the captured position, because the row may be recycled
            // for another resident; it updates the arrow and nested list directly, without a
            // notify, and records the mode so later binds restore it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (residentViewModeMap.get(holder.resident) != ResidentViewMode.Expanded) {
                        residentViewModeMap.put(holder.resident, ResidentViewMode.Expanded);
                        holder.viewOptionIndicator.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
                        holder.viewOptionIndicator.setRotation(270);
                        holder.taskList.setVisibility(View.VISIBLE);
                    } else {
                        residentViewModeMap.put(holder.resident, ResidentViewMode.Collapsed);
                        holder.viewOptionIndicator.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
                        holder.viewOptionIndicator.setRotation(90);
                        holder.taskList.setVisibility(View.GONE);
                    }
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind so the click listener acts on the resident now shown.
        viewHolder.resident = resident;

        // Branch order matters: the placeholder's Undone case must be tested before the general
        // Undone case to get the unassigned colour, while a placeholder group that is Done or
        // Progress is styled like any other.
        if (taskResidentStatusMap.get(resident) == ResidentTasksStatus.Done) {
            viewHolder.residentBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_done));
            viewHolder.taskStatusIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_done));
            viewHolder.taskStatusIndicator.setImageResource(R.drawable.ic_check_circle_white_36dp);
        } else if (taskResidentStatusMap.get(resident) == ResidentTasksStatus.Progress) {
            viewHolder.residentBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_progress));
            viewHolder.taskStatusIndicator.setBackgroundResource(R.drawable.circle_white_background);
            // Progress groups show a pie chart instead of an icon.
            viewHolder.taskStatusIndicator.setImageBitmap(drawPieChart(taskUserMap.get(resident)));
        } else if (TaskPlannerUtils.obtainResidentUser().equals(resident) && taskResidentStatusMap.get(resident) == ResidentTasksStatus.Undone) {
            viewHolder.residentBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_un_assigned));
            viewHolder.taskStatusIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_un_assigned));
            viewHolder.taskStatusIndicator.setImageResource(R.drawable.ic_not_interested_white_36dp);
        } else if (taskResidentStatusMap.get(resident) == ResidentTasksStatus.Undone) {
            viewHolder.residentBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_undone));
            viewHolder.taskStatusIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_undone));
            viewHolder.taskStatusIndicator.setImageResource(R.drawable.ic_not_interested_white_36dp);
        }

        // Restores arrow rotation and nested list visibility from the stored mode, since a
        // recycled row may carry another resident's state.
        if (residentViewModeMap.get(resident) == ResidentViewMode.Expanded) {
            viewHolder.viewOptionIndicator.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
            viewHolder.viewOptionIndicator.setRotation(270);
            viewHolder.taskList.setVisibility(View.VISIBLE);
        } else {
            viewHolder.viewOptionIndicator.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
            viewHolder.viewOptionIndicator.setRotation(90);
            viewHolder.taskList.setVisibility(View.GONE);
        }

        // The placeholder resident is titled with a fixed string instead of a user name.
        if (TaskPlannerUtils.obtainResidentUser().equals(resident)) {
            viewHolder.residentName.setText(R.string.task_not_assigned_resident_title);
        } else {
            viewHolder.residentName.setText(resident.getTaskUserAlternateName());
        }
        // Gives the nested adapter copies of the users and this resident's tasks, then notifies
        // it; the group list is not null here because every row has a group.
        viewHolder.taskListAdapter.addAllUsers(taskUsers);
        viewHolder.taskListAdapter.addAllTasks(taskUserMap.get(resident));
        viewHolder.taskListAdapter.notifyDataSetChanged();
        UiUtils.setListViewHeightBasedOnChildren(viewHolder.taskList);
        return convertView;
    }

    /**
     * Draws a 32dp square bitmap with one equal slice per task, coloured by status, plus white
     * separator lines from the centre. Slices start at 0 degrees, which Canvas.drawArc places at
     * three o'clock, and run clockwise; with 4 tasks each sweeps 90 degrees. An empty list draws
     * nothing, but getView calls this only for Progress groups, which hold at least two tasks.
     */
    public Bitmap drawPieChart(List<Task> tasks) {
        Bitmap bitmap = Bitmap.createBitmap(UiUtils.convertDipToPixels(getContext(), 32), UiUtils.convertDipToPixels(getContext(), 32), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // Slices are inset 2px on each side while the separator radius is half the full width, so
        // lines reach past the slice edge; e.g. a 64px bitmap gives a 2 to 62 box and a radius of
        // 32.
        RectF box = new RectF(2, 2, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
        int totalTasks = tasks.size();

        float startAngle = 0.0f;
        float sweepAngle;

        int color;

        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.STROKE);
        // The second call replaces the first, so slices are filled.
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setStrokeWidth(1);

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(3);
        linePaint.setColor(Color.WHITE);

        double radius = bitmap.getWidth() / 2;
        float cX = bitmap.getWidth() / 2;
        float cY = bitmap.getHeight() / 2;
        // Sorting a copy leaves the group list's order unchanged, and tasks of the same status end
        // up in adjacent slices in the order SortUtils applies.
        List<Task> tasksToProcess = new ArrayList<>(tasks);
        SortUtils.sortTasksByStatus(tasksToProcess);
        // One equal-sized slice per task, coloured by status
        for (int i = 0; i < totalTasks; i++) {
            // Starting at done means any status other than DONE, UNABLE or NEW is drawn in the
            // done colour.
            color = ContextCompat.getColor(getContext(), R.color.status_done);
            if (tasksToProcess.get(i).getTaskStatus() == TaskStatus.DONE) {
                color = ContextCompat.getColor(getContext(), R.color.status_done);
            } else if (tasksToProcess.get(i).getTaskStatus() == TaskStatus.UNABLE) {
                color = ContextCompat.getColor(getContext(), R.color.status_unable_to_do);
            } else if (tasksToProcess.get(i).getTaskStatus() == TaskStatus.NEW) {
                color = ContextCompat.getColor(getContext(), R.color.status_undone);
            }
            bgPaint.setColor(color);
            sweepAngle = 360.0f / totalTasks;
            canvas.drawArc(box, startAngle, sweepAngle, true, bgPaint);
            startAngle += sweepAngle;
        }

        // Separator lines between the slices
        for (int i = 0; i < totalTasks; i++) {
            // startAngle starts this loop at 360, so it keeps stepping by the same amount. With 4 tasks
            // it lands on 450, 540, 630 and 720, which are the slice boundaries 90, 180, 270 and 0.
            sweepAngle = 360.0f / totalTasks;
            startAngle += sweepAngle;
            // Canvas y grows downward, so rising angles move clockwise, matching the arcs drawn
            // above.
            float tX = cX + (float) (+radius * Math.cos(Math.toRadians(startAngle)));
            float tY = cY + (float) (+radius * Math.sin(Math.toRadians(startAngle)));
            canvas.drawLine(cX, cY, tX, tY, linePaint);
        }
        return bitmap;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(adapterView, view, position, id);
        }
    }

    /**
     * Rebuilds the groups and collapses every resident row.
     */
    @Override
    public void notifyDataSetChanged() {
        prepareData(false);
        super.notifyDataSetChanged();
    }

    /**
     * With keepState true, each resident keeps its expanded or collapsed state; residents with no
     * stored mode are drawn collapsed.
     */
    public void notifyDataSetChanged(boolean keepState) {
        prepareData(keepState);
        super.notifyDataSetChanged();
    }

    private class ViewHolder {
        TaskUser resident;
        View residentBar;
        TextView residentName;
        ImageView viewOptionIndicator;
        ImageView taskStatusIndicator;
        ListView taskList;
        TaskListAdapter taskListAdapter;
    }

    /**
     * Per-resident expansion state, kept in residentViewModeMap.
     */
    public enum ResidentViewMode {
        Collapsed,
        Expanded
    }

    /**
     * Done when every task in the group is DONE, Undone when none is, Progress otherwise.
     */
    public enum ResidentTasksStatus {
        Done,
        Progress,
        Undone
    }
}
