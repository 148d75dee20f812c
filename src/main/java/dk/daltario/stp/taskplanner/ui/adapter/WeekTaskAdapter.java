/*
 * Shows one row per task user for a week. A WeekItemHolder binds each row to the current date,
 * that user's tasks from the map, the full user list and both click listeners. The row count is
 * the size of the map. The user for a position is found by walking taskUserList and counting only
 * users whose role fits the adapter role, so the map and that filtered list are expected to match
 * in size and order.
 */
package dk.daltario.stp.taskplanner.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;
import dk.daltario.stp.taskplanner.event.OnTaskAddClickListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerClickListener;
import dk.daltario.stp.taskplanner.ui.holder.WeekItemHolder;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeekTaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The empty map here is replaced by the map given to the constructor, so row order follows
     * that map's iteration order.
     */
    private Map<TaskUser, List<Task>> taskUserListMap = new LinkedHashMap<>();
    private Calendar currentDate;
    private TaskPlannerClickListener listener;
    private OnTaskAddClickListener taskAddClickListener;
    private TaskUserRole forTaskUserRole;
    private Context context;
    private List<TaskUser> taskUserList;

    public WeekTaskAdapter(Context context,
                           TaskUserRole forTaskUserRole,
                           Calendar currentDate,
                           Map<TaskUser, List<Task>> taskUserListMap,
                           List<TaskUser> taskUserList,
                           TaskPlannerClickListener listener,
                           OnTaskAddClickListener taskAddClickListener) {
        this.context = context;
        this.forTaskUserRole = forTaskUserRole;
        this.currentDate = currentDate;
        this.taskUserListMap = taskUserListMap;
        this.taskUserList = taskUserList;
        this.listener = listener;
        this.taskAddClickListener = taskAddClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View taskItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.task_week_item_layout,
                viewGroup, false);
        return new WeekItemHolder(context, forTaskUserRole, taskItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TaskUser taskUser = getTaskUserByPosition(position);
        // A null user means no role-matching user sits at this position, so the holder is left
        // with whatever it was bound to before; the last flag is true only for position
        // getItemCount() - 1.
        if (taskUser != null) {
            ((WeekItemHolder) viewHolder).bindView(currentDate,
                    taskUser,
                    taskUserListMap.get(taskUser),
                    taskUserList,
                    listener,
                    taskAddClickListener,
                    position == getItemCount() - 1);
        }
    }

    @Override
    public int getItemCount() {
        // This counts map entries, not role-matching users. If the map holds more users than match
        // the role, the highest positions resolve to null.
        return taskUserListMap.size();
    }

    /**
     * Finds the task user at the given position among the users matching the adapter role:
     * residents for the resident role, employees and admins otherwise
     */
    private TaskUser getTaskUserByPosition(int position) {

        // index counts only matching users. For example, with [Resident A, Employee B, Resident
        // C], the resident role maps position 1 to C, and any other role maps position 0 to B and
        // position 1 to null.
        int index = 0;
        for (TaskUser taskUser : taskUserList) {
            // Under a non-resident adapter role, users whose role is neither Employee nor Admin
            // are skipped, and so are residents.
            if (forTaskUserRole == TaskUserRole.Resident && taskUser.getTaskUserRole() == TaskUserRole.Resident) {
                if (index == position) {
                    return taskUser;
                } else {
                    index++;
                }
            } else if (forTaskUserRole != TaskUserRole.Resident
                    && (taskUser.getTaskUserRole() == TaskUserRole.Employee || taskUser.getTaskUserRole() == TaskUserRole.Admin)) {
                if (index == position) {
                    return taskUser;
                } else {
                    index++;
                }
            }
        }
        return null;
    }
}
