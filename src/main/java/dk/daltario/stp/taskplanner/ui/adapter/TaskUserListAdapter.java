package dk.daltario.stp.taskplanner.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.utils.RoundedTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task planner task user list adapter
 * <p>
 * This adapter provides the task user list for the task user selection
 */
public class TaskUserListAdapter extends ArrayAdapter<TaskUser> {

    private LayoutInflater layoutInflater;

    /**
     * A list of task user list to be displayed to the user
     */
    private List<TaskUser> taskUserList;

    /**
     * A map of task users to a value which indicates if the task user is selected or not
     */
    private Map<TaskUser, Boolean> taskUserSelection = new HashMap<>();

    /**
     * Resource id 0 is fine because getView inflates its own layout. The adapter keeps the same
     * list it passes to ArrayAdapter, so setSelectedTaskUsers searches the rows that are shown.
     */
    public TaskUserListAdapter(Context context, List<TaskUser> taskUserList) {
        super(context, 0, taskUserList);
        this.taskUserList = taskUserList;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Manually set the taskUserSelection as selected or not selected
     *
     * @param taskUser   to set selection for
     * @param isSelected is selected or not for the set
     */
    public void setTaskUserSelection(TaskUser taskUser, boolean isSelected) {
        // Selection is keyed by the TaskUser object, so lookups depend on TaskUser
        // equals/hashCode. notifyDataSetChanged redraws the selection indicators.
        taskUserSelection.put(taskUser, isSelected);
        notifyDataSetChanged();
    }

    /**
     * Check if the taskUser selection is selected or not
     *
     * @param taskUser for which to check for selected
     * @return true if selected false if not selected
     */
    public boolean isSelected(TaskUser taskUser) {
        // A user with no entry counts as not selected. The null check comes first so a missing
        // value is never unboxed.
        return taskUserSelection.get(taskUser) != null && taskUserSelection.get(taskUser);
    }

    /**
     * Set the selected task user
     *
     * @param selectedTaskUsersIds list of selected task users ids
     */
    public void setSelectedTaskUsers(List<Long> selectedTaskUsersIds) {
        // A null or empty id list leaves the selection unchanged. This method only marks users as
        // selected, never clears earlier ones, and does not call notifyDataSetChanged.
        if (selectedTaskUsersIds != null && !selectedTaskUsersIds.isEmpty()) {
            for (TaskUser taskUser : taskUserList) {
                if (taskUser != null && taskUser.getTaskUserId() != null) {
                    for (Long taskUserId : selectedTaskUsersIds) {
                        // Compares primitive values because == on two Long objects compares
                        // references.
                        if (taskUserId != null && (taskUser.getTaskUserId().longValue() == taskUserId.longValue())) {
                            taskUserSelection.put(taskUser, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Get list of selected users from the task user selection
     *
     * @return list of task user
     */
    public List<TaskUser> getSelectedTaskUsers() {
        List<TaskUser> selectedTaskUserList = new ArrayList<>();
        // The order follows HashMap iteration, not list order. Users explicitly set to false are
        // skipped.
        for (Map.Entry<TaskUser, Boolean> taskUserBooleanEntry : taskUserSelection.entrySet()) {
            if (taskUserBooleanEntry.getValue()) {
                selectedTaskUserList.add(taskUserBooleanEntry.getKey());
            }
        }
        return selectedTaskUserList;
    }


    /**
     * Get list of selected users from the task user selection
     *
     * @return list of task user ids
     */
    public List<Long> getSelectedTaskUsersIds() {
        List<Long> selectedTaskUserList = new ArrayList<>();
        for (Map.Entry<TaskUser, Boolean> taskUserBooleanEntry : taskUserSelection.entrySet()) {
            if (taskUserBooleanEntry.getValue()) {
                // A user selected through setTaskUserSelection with no id adds a null here.
                selectedTaskUserList.add(taskUserBooleanEntry.getKey().getTaskUserId());
            }
        }
        return selectedTaskUserList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        final TaskUser taskUser = getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.task_user_list_item_layout,
                    null);
            viewHolder.selectionUserIndicator = (ImageView) convertView.findViewById(R.id.user_selection_indicator);
            viewHolder.taskUserNameTextView = (TextView) convertView.findViewById(R.id.task_user_name);
            viewHolder.taskUserAvatarImageView = (ImageView) convertView.findViewById(R.id.task_user_avatar);
            // The holder is stored under its own tag key so the row can also carry its TaskUser
            // under a second key.
            convertView.setTag(R.integer.holder_id, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.integer.holder_id);
        }

        // Set on every bind so a recycled row always reports the user it currently shows.
        convertView.setTag(R.integer.task_user_tag_id, taskUser);

        // Visibility is set both ways on every bind because a recycled row keeps the previous
        // row's state.
        if (taskUserSelection.get(taskUser) == null || !taskUserSelection.get(taskUser)) {
            viewHolder.selectionUserIndicator.setVisibility(View.GONE);
        } else {
            viewHolder.selectionUserIndicator.setVisibility(View.VISIBLE);
        }

        // The placeholder replaces a recycled row's old avatar while loading. The same drawable is
        // shown if loading fails.
        Glide.with(getContext())
                .load(taskUser.getTaskUserAvatar())
                .error(R.drawable.empty_user_avatar)
                .placeholder(R.drawable.empty_user_avatar)
                .fitCenter().transform(new RoundedTransformation(getContext()))
                .into(viewHolder.taskUserAvatarImageView);

        viewHolder.taskUserNameTextView.setText(taskUser.getTaskUserAlternateName());

        return convertView;
    }

    /**
     * Class that represents view holder of the task user view
     */
    private class ViewHolder {
        ImageView selectionUserIndicator;
        ImageView taskUserAvatarImageView;
        TextView taskUserNameTextView;
    }

}
