/*
 * Shows one task's time, date, title, description, resident names and addresses and any attached
 * image or video, plus a single button that drives assignment and status. newInstance stores the
 * task in the arguments and onCreate reads it back. onCreateView then fetches the current user and
 * shared lists from the data provider and wires the views. On an unassigned task the button
 * assigns it to the current user if the time frame check passes; on an assigned task it opens a
 * status menu. Each change is applied to the task first and then sent through editTask, which
 * restores the previous status and employees if the request fails.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;
import dk.daltario.stp.taskplanner.event.TaskPlannerCloseListener;
import dk.daltario.stp.taskplanner.event.TaskPlannerFetchDataCallback;
import dk.daltario.stp.taskplanner.utils.ConfigUtils;
import dk.daltario.stp.taskplanner.utils.FileUtils;
import dk.daltario.stp.taskplanner.utils.FormatUtils;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This fragment is responsible for showing the details of a particular task.
 * <p/>
 * An unassigned task can be assigned to the current user from here, and the status of an assigned
 * task can be updated
 */
public class TaskPlannerDetailsFragment extends TaskPlannerBaseFragment {

    public static final String TAG = "TaskPlannerDetailsFragment";
    /**
     * Inside this class these names hide the inherited StpList fields of the same names.
     */
    private List<Task> taskList = new ArrayList<>();
    private List<TaskUser> taskUserList = new ArrayList<>();

    /**
     * The task being shown; the button, the menu and the edit callbacks change its status and
     * employee ids in place.
     */
    private Task task;

    private Button taskStatusToggleButton;
    private PopupMenu popupMenu;
    private TextView taskTimeTextView;
    private TextView taskDateTextView;
    private TextView taskTitleTextView;
    private TextView taskDescriptionTextView;
    private TextView taskResidentNameTextView;
    private TextView taskResidentAddressTextView;

    /**
     * Indeterminate progress dialog shown while an edit request is in flight.
     */
    private MaterialDialog progressDialog;

    private TaskPlannerCloseListener taskPlannerCloseListener;

    private ImageView mediaImageView;
    private View playVideoView;

    public static TaskPlannerDetailsFragment newInstance(Task task) {
        TaskPlannerDetailsFragment taskPlannerDetailsFragment = new TaskPlannerDetailsFragment();
        Bundle bundle = new Bundle();
        // The key "Task" must match the one read back in onCreate.
        bundle.putSerializable("Task", task);
        taskPlannerDetailsFragment.setArguments(bundle);
        return taskPlannerDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeTaskPlannerDataProvider();

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);

        // Requires the arguments set by newInstance; without them getArguments() returns null.
        task = (Task) getArguments().getSerializable("Task");
    }

    public void setTaskPlannerCloseListener(TaskPlannerCloseListener taskPlannerCloseListener) {
        this.taskPlannerCloseListener = taskPlannerCloseListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_details_layout, null);

        initializeTaskPlannerDataProvider();

        // Needs a configured provider; if the lookup above failed, taskPlannerDataProvider is
        // still null here.
        currentTaskUser = taskPlannerDataProvider.getTaskUser();

        progressDialog = new MaterialDialog.Builder(getActivity()).content("")
                .progress(true, 0).build();

        taskTimeTextView = (TextView) view.findViewById(R.id.task_time);
        taskDateTextView = (TextView) view.findViewById(R.id.task_date);
        taskTitleTextView = (TextView) view.findViewById(R.id.task_title);
        taskDescriptionTextView = (TextView) view.findViewById(R.id.task_description);
        taskResidentNameTextView = (TextView) view.findViewById(R.id.task_resident_name);
        taskResidentAddressTextView = (TextView) view.findViewById(R.id.task_resident_address);
        taskStatusToggleButton = (Button) view.findViewById(R.id.task_status_button);
        // Cleared so that the first status press on a new view builds a menu anchored to the new
        // button.
        popupMenu = null;

        mediaImageView = (ImageView) view.findViewById(R.id.media_cover);
        playVideoView = view.findViewById(R.id.playback_icon);

        // If the URL is empty, or its MIME type contains neither "image" nor "video", no media
        // view is touched and the layout defaults stay.
        if (!TextUtils.isEmpty(task.getMediaUrl())) {

            if (FileUtils.getMimeType(task.getMediaUrl()).contains("image")) {

                Glide.with(this).load(task.getMediaUrl())
                        .into(mediaImageView);

                playVideoView.setVisibility(View.GONE);

            } else if (FileUtils.getMimeType(task.getMediaUrl()).contains("video")) {

                // Shows a frame from the video as the cover, and a tap hands the URL to an app
                // that handles ACTION_VIEW for it.
                FileUtils.retrieveVideoFrameFromVideo(task.getMediaUrl(), mediaImageView);

                playVideoView.setVisibility(View.VISIBLE);

                mediaImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(task.getMediaUrl()));
                        startActivity(myIntent);
                    }
                });
            }
        }

        updateUIForTaskStatus(task);

        taskTimeTextView.setText(FormatUtils.formatDate(task.getTaskStartDate(), FormatUtils.DateFormat.HoursMinutes)
                + " - " + FormatUtils.formatDate(task.getTaskEndDate(), FormatUtils.DateFormat.HoursMinutes));

        taskDateTextView.setText(FormatUtils.formatDate(task.getTaskStartDate(), FormatUtils.DateFormat.ShortMonthDayYear));

        taskTitleTextView.setText(task.getTaskName());

        taskDescriptionTextView.setText(task.getTaskDescription());

        // Both resident lines come from the task's resident ids and the full user list that the
        // provider keeps as shared data.
        taskResidentNameTextView.setText(
                TaskPlannerUtils.createUserListString(
                        task.getTaskResidentId(),
                        (List<TaskUser>) taskPlannerDataProvider.getSharedData(ConfigUtils.SharedKeys.TASK_USER_LIST)
                )
        );

        taskResidentAddressTextView.setText(
                TaskPlannerUtils.createUserLocationListString(
                        task.getTaskResidentId(),
                        (List<TaskUser>) taskPlannerDataProvider.getSharedData(ConfigUtils.SharedKeys.TASK_USER_LIST)
                )
        );

        // The close button is wired only if this layout contains it.
        if (view.findViewById(R.id.cancel_action) != null) {
            view.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (taskPlannerCloseListener != null) {
                        taskPlannerCloseListener.onCloseClick(TaskPlannerDetailsFragment.this);
                    }
                }
            });
        }

        taskStatusToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty employee list means the task is unassigned.
                if (task.getTaskEmployeeId() == null || task.getTaskEmployeeId().isEmpty()) {
                    // The assignment is set before the check, so checkTheTimeFrame judges the task
                    // with the current user as its employee against the shared tasks and users.
                    task.setTaskEmployeeId(Arrays.asList(currentTaskUser.getTaskUserId()));
                    if (TaskPlannerUtils.checkTheTimeFrame(getContext(), task,
                            (List<Task>) taskPlannerDataProvider.getSharedData(ConfigUtils.SharedKeys.TASK_LIST),
                            (List<TaskUser>) taskPlannerDataProvider.getSharedData(ConfigUtils.SharedKeys.TASK_USER_LIST))) {
                        // The old employee list passed is empty, so a failed request returns the
                        // task to unassigned; the status is sent unchanged.
                        editTask(task, task.getTaskStatus(), new ArrayList<Long>());
                    } else {
                        // When the check fails, the tentative assignment is undone and no request
                        // is sent.
                        task.setTaskEmployeeId(new ArrayList<Long>());
                    }
                } else {
                    // The status menu opens for any assigned task, whichever employee holds it.
                    showPopupMenu(v);
                }
            }
        });

        return view;
    }

    private void showPopupMenu(View view) {
        // The menu is built once per view (onCreateView drops the old one) and stays anchored to
        // the view passed on the first call.
        if (popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), view);
            popupMenu.inflate(R.menu.task_status_menu);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int itemId = item.getItemId();
                    // Captured before the change so that editTask can restore it if the request
                    // fails.
                    TaskStatus oldStatus = task.getTaskStatus();
                    if (itemId == R.id.undone) {
                        // The status is changed locally and shown before the request.
                        // onDataFetchFail puts the old status back.
                        task.setTaskStatus(TaskStatus.NEW);
                        updateUIForTaskStatus(task);
                        // The employee list passed as old is the current one, since a status
                        // change leaves it as it is.
                        editTask(task, oldStatus, task.getTaskEmployeeId());
                        return true;
                    } else if (itemId == R.id.done) {
                        task.setTaskStatus(TaskStatus.DONE);
                        updateUIForTaskStatus(task);
                        editTask(task, oldStatus, task.getTaskEmployeeId());
                        return true;
                    } else if (itemId == R.id.unable) {
                        task.setTaskStatus(TaskStatus.UNABLE);
                        updateUIForTaskStatus(task);
                        editTask(task, oldStatus, task.getTaskEmployeeId());
                        return true;
                    }

                    // Other item ids are not consumed and change nothing.
                    return false;
                }
            });
        }

        popupMenu.show();
    }

    private void updateUIForTaskStatus(Task task) {

        // Being unassigned takes priority over status, so such a task shows the assign label
        // whatever its status is.
        if (task.getTaskEmployeeId() == null || task.getTaskEmployeeId().isEmpty()) {
            taskStatusToggleButton.setText(R.string.task_assign_to_me);
            taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_un_assigned));
        } else {
            switch (task.getTaskStatus()) {
                case NEW:
                    taskStatusToggleButton.setText(R.string.task_status_undone);
                    taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_undone));
                    break;
                case DONE:
                    taskStatusToggleButton.setText(R.string.task_status_done);
                    taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_done));
                    break;
                case UNABLE:
                    taskStatusToggleButton.setText(R.string.task_status_unable_to_do);
                    taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_unable_to_do));
                    break;
                // Any other status leaves the button's text and color as they were.
                default:
                    break;
            }
        }
    }

    private void editTask(final Task task, final TaskStatus oldStatus, final List<Long> oldEmployeeIds) {
        // The dialog stays up until either callback dismisses it. A failure puts the old status
        // and employees back.
        progressDialog.show();

        // Results come back only through this callback, and the response list itself is not read.
        taskPlannerDataProvider.editTask(task, new TaskPlannerFetchDataCallback<List<Task>>() {
            @Override
            public void onDataFetchSuccess(List<Task> response) {
                progressDialog.dismiss();
                // Only the employee ids are copied, and only onto shared entries with the same
                // task id; their status is not touched here.
                List<Task> taskList = (List<Task>) taskPlannerDataProvider.getSharedData(ConfigUtils.SharedKeys.TASK_LIST);
                for (Task tempTask : taskList) {
                    if (tempTask.getTaskId().longValue() == task.getTaskId().longValue()) {
                        tempTask.setTaskEmployeeId(task.getTaskEmployeeId());
                    }
                }
                // Written back under the same key so that later readers of TASK_LIST see the new
                // assignment.
                taskPlannerDataProvider.putSharedData(ConfigUtils.SharedKeys.TASK_LIST, taskList);
                // The callback can arrive after the fragment is detached; getContext() is then
                // null and updateUIForTaskStatus could not resolve its colors.
                if (isAdded()) {
                    updateUIForTaskStatus(task);
                }
            }

            @Override
            public void onDataFetchFail() {
                progressDialog.dismiss();
                // For a status change oldEmployeeIds equals the current list; for an assignment it
                // is empty, which unassigns the task again.
                task.setTaskStatus(oldStatus);
                task.setTaskEmployeeId(oldEmployeeIds);
                // The toast takes the dialog's context, which it keeps even after the fragment is
                // detached.
                Toast.makeText(progressDialog.getContext(), R.string.server_error, Toast.LENGTH_LONG).show();
                if (isAdded()) {
                    updateUIForTaskStatus(task);
                }
            }
        });
    }
}
