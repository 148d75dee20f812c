/*
 * Drives a screen that creates or edits one task. OnCreate reads the operation, current user, user
 * list, existing tasks and optional task from the arguments or saved state, and onCreateView then
 * builds or fills the task and pushes it to the view. The date, time, employee, resident and media
 * pickers each write into taskToEdit and refresh the view. Camera and gallery results come back
 * through onMediaPicked, which turns them into an Attachment. confirmAction validates the fields
 * and the time frame before passing the task to the event listener. OnCreate must run before the
 * other methods, because it injects taskCreator and sets the calendars they read.
 */
package dk.daltario.stp.taskplanner.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dk.daltario.stp.extensions.ui.view.datetimepicker.date.DatePickerDialog;
import dk.daltario.stp.extensions.ui.view.datetimepicker.time.RadialPickerLayout;
import dk.daltario.stp.extensions.ui.view.datetimepicker.time.TimePickerDialog;
import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.TaskPlannerConfiguration;
import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.Attachment;
import dk.daltario.stp.taskplanner.data.entity.extension.AttachmentStatus;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskOperation;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;
import dk.daltario.stp.taskplanner.data.provider.DaggerTaskPlannerComponent;
import dk.daltario.stp.taskplanner.data.provider.TaskPlannerComponent;
import dk.daltario.stp.taskplanner.error.TaskPlannerException;
import dk.daltario.stp.taskplanner.event.TaskPlannerEventListener;
import dk.daltario.stp.taskplanner.ui.adapter.TaskUserListAdapter;
import dk.daltario.stp.taskplanner.ui.helper.MediaSource;
import dk.daltario.stp.taskplanner.ui.helper.MediaType;
import dk.daltario.stp.taskplanner.utils.DateUtils;
import dk.daltario.stp.taskplanner.utils.FileUtils;
import dk.daltario.stp.taskplanner.utils.StpList;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;
import dk.daltario.stp.video2.StpVideoComponent;
import dk.daltario.stp.video2.entity.extension.SupportedSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

/**
 * Serves as its own date-picker callback, so pickTaskDate passes this and the chosen day arrives
 * in onDateSet.
 */
public class CreateTaskPresenter implements DatePickerDialog.OnDateSetListener {

    // helper fields
    public final static String USER_LIST_KEY = "user_list_key";
    /**
     * Bundle key for the existing tasks that confirmAction hands to the time-frame check.
     */
    public final static String EXISTING_TASKS_KEY = "existing_tasks_key";
    /**
     * Read from the arguments, then overridden by saved state, so a switch to Edit made by
     * turnOnEditOperation survives recreation.
     */
    public final static String OPERATION_KEY = "operation_key";

    private static final String TAG = "CreateTaskPresenter";
    /**
     * Request codes for startActivityForResult in pickMedia(MediaType). Each photo/video and
     * capture/pick pair has its own code, so onMediaPicked can tell whether to read the saved
     * fileUri or the returned Intent data.
     */
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 289;
    private static final int CAMERA_CAPTURE_PHOTO_REQUEST_CODE = 295;
    private static final int PICK_VIDEO_REQUEST_CODE = 545;
    private static final int PICK_PHOTO_REQUEST_CODE = 551;
    /**
     * Saved-state key for fileUri, written only when fileUri is non-null.
     */
    public static final String URI_FILE_KEY = "uri_file_key";
    /**
     * Saved-state key for the edited task. OnCreate reads it only when the arguments carry no
     * "Task".
     */
    public static final String PROCESS_TASK_KEY = "process_task_key";
    /**
     * Optional argument with the user a new task is preassigned to in onCreateView.
     */
    public static final String FOR_USER_KEY = "for_user_key";
    /**
     * Filled by initializeTaskCreator; stays null if injection fails. It is used to create a new
     * task or copy an incoming one.
     */
    @Inject
    Creator<Task> taskCreator;

    private CreateTaskView createTaskView;
    private TaskPlannerEventListener taskPlannerEventListener;
    /**
     * Holds the chosen day. The time listeners clone it so a picked time keeps that day, and all
     * three pickers open on its values.
     */
    private Calendar currentCalendar;
    private Calendar startTaskCalendar;
    private Calendar endTaskCalendar;

    // task input fields
    private Task taskToEditCopy;
    /**
     * Object the screen edits and confirms. taskToEditCopy keeps the task that came in from
     * arguments or saved state.
     */
    private Task taskToEdit;
    /**
     * Existing tasks, used only for the time-frame check in confirmAction.
     */
    private StpList<Task> taskList = new StpList<>();
    private TaskOperation taskOperation;
    /**
     * Output location set just before a camera capture and read back in onMediaPicked. It is kept
     * in saved state so a capture result after recreation can still find the file.
     */
    private Uri fileUri;
    /**
     * Path of the last picked or captured media; starts empty, so nothing is attached until a
     * result sets it.
     */
    private String filePath = "";
    private TaskUser currentTaskUser;
    private TaskUser forUser;
    /**
     * Empty until the task already has an attachment or media URL, or a media result succeeds.
     * updateAttachmentStatus sets it back to Empty.
     */
    private AttachmentStatus attachmentStatus = AttachmentStatus.Empty;
    /**
     * Users offered in the employee and resident pickers and passed to the view and the time-frame
     * check.
     */
    private StpList<TaskUser> taskUserList = new StpList<>();

    /**
     * generic callback for changing start time
     */
    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // Cloning keeps currentCalendar's date untouched and gives the start the chosen day.
            // Picking hour 9, minute 30 yields that day at 09:30:00.000.
            startTaskCalendar = (Calendar) currentCalendar.clone();
            startTaskCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startTaskCalendar.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are zeroed so start and end compare on whole minutes. Equal
            // hour and minute then give equal times, which isAllFieldsValid rejects.
            startTaskCalendar.set(Calendar.SECOND, 0);
            startTaskCalendar.set(Calendar.MILLISECOND, 0);

            // Writes the time into the task at once, then redraws the view from the task.
            taskToEdit.setTaskStartDate(startTaskCalendar.getTime());
            createTaskView.updateContent(taskToEdit, taskUserList);
        }
    };

    /**
     * generic callback for changing end time
     */
    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // Same as the start listener, but for the end. It also clones currentCalendar, so the
            // end always falls on the chosen day.
            endTaskCalendar = (Calendar) currentCalendar.clone();
            endTaskCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endTaskCalendar.set(Calendar.MINUTE, minute);
            endTaskCalendar.set(Calendar.SECOND, 0);
            endTaskCalendar.set(Calendar.MILLISECOND, 0);

            taskToEdit.setTaskEndDate(endTaskCalendar.getTime());
            createTaskView.updateContent(taskToEdit, taskUserList);
        }
    };

    /**
     * generic constructor of CreateTaksPresenter
     *
     * @param createTaskView view for the CreateTaskPresenter
     */
    public CreateTaskPresenter(CreateTaskView createTaskView) {
        this.createTaskView = createTaskView;
    }

    /**
     * Setup step that must run first: it injects the creator, creates the calendars and restores
     * the fields from arguments and saved state. It leaves the view untouched; onCreateView draws
     * it.
     */
    public void OnCreate(Bundle savedInstanceState, Bundle arguments) {
        // Must precede the copy below, which needs the injected taskCreator.
        initializeTaskCreator();
        currentCalendar = DateUtils.getCalendarInstance();
        startTaskCalendar = DateUtils.getCalendarInstance();
        endTaskCalendar = DateUtils.getCalendarInstance();

        taskOperation = (TaskOperation) arguments.getSerializable(OPERATION_KEY);
        currentTaskUser = (TaskUser) arguments.getSerializable("TaskUser");
        // The argument list is wrapped in a new StpList before the removals further down.
        taskUserList = new StpList<>((StpList) arguments.getSerializable(USER_LIST_KEY));
        taskList = (StpList<Task>) arguments.getSerializable(EXISTING_TASKS_KEY);

        // A "Task" argument takes priority over a task in saved state; with neither, taskToEdit
        // stays null until onCreateView creates one.
        if (arguments.containsKey("Task") ||
                (savedInstanceState != null && savedInstanceState.containsKey(PROCESS_TASK_KEY))) {
            if (arguments.containsKey("Task")) {
                taskToEditCopy = (Task) arguments.getSerializable("Task");
            } else if (savedInstanceState != null && savedInstanceState.containsKey(PROCESS_TASK_KEY)) {
                taskToEditCopy = (Task) savedInstanceState.getSerializable(PROCESS_TASK_KEY);
            }
            try {
                // The screen edits the result of taskCreator.copy, while taskToEditCopy keeps the
                // incoming object.
                taskToEdit = taskCreator.copy(taskToEditCopy);
            } catch (Exception e) {
            }
            // Aligns all three calendars with the task, so the pickers open on its day and times.
            currentCalendar.setTime(taskToEdit.getTaskStartDate());
            startTaskCalendar.setTime(taskToEdit.getTaskStartDate());
            endTaskCalendar.setTime(taskToEdit.getTaskEndDate());
        }

        if (arguments.containsKey(FOR_USER_KEY)) {
            forUser = (TaskUser) arguments.getSerializable(FOR_USER_KEY);
        }

        // Saved state overrides fileUri and the operation read from the arguments.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(URI_FILE_KEY)) {
                fileUri = savedInstanceState.getParcelable(URI_FILE_KEY);
            }
            if (savedInstanceState.containsKey(OPERATION_KEY)) {
                taskOperation = (TaskOperation) savedInstanceState.getSerializable(OPERATION_KEY);
            }
        }
        // Removes the users returned by obtainEmployeeUser and obtainResidentUser, so the pickers
        // and the view do not list them.
        if (taskUserList != null) {
            if (taskUserList.contains(TaskPlannerUtils.obtainEmployeeUser())) {
                taskUserList.remove(TaskPlannerUtils.obtainEmployeeUser());
            }
            if (taskUserList.contains(TaskPlannerUtils.obtainResidentUser())) {
                taskUserList.remove(TaskPlannerUtils.obtainResidentUser());
            }
        }
        // A task counts as having media if it carries either an Attachment object or a non-empty
        // media URL.
        if (taskToEdit != null) {
            if (taskToEdit.getAttachment() != null || !TextUtils.isEmpty(taskToEdit.getMediaUrl())) {
                attachmentStatus = AttachmentStatus.HasAttachment;
            }
        }
    }

    /**
     * Draws the screen. For Create it first builds or completes the task; the four view updates
     * then run for every operation.
     */
    public void onCreateView(Bundle savedInstanceState, Bundle arguments) {
        if (taskOperation == TaskOperation.Create) {
            // A task restored from saved state is reused instead of replaced.
            if(taskToEdit == null) {
                taskToEdit = taskCreator.create();
            }

            // For Create, the owner and dates are always set. For a restored task, the dates come
            // from the calendars OnCreate set from that task, so they stay the same.
            taskToEdit.setTaskOwnerId(currentTaskUser.getTaskUserId());
            taskToEdit.setTaskStartDate(startTaskCalendar.getTime());
            taskToEdit.setTaskEndDate(endTaskCalendar.getTime());

            // Preassigns forUser by role. An employee or admin becomes the single employee. A
            // resident becomes the single resident, and the resident's default employee is added
            // only when that id is above zero; an id of 7 assigns employee 7, while 0 or null
            // leaves employees unset.
            if(forUser != null &&
                    (forUser.getTaskUserRole() == TaskUserRole.Employee || forUser.getTaskUserRole() == TaskUserRole.Admin) &&
                    !TaskPlannerUtils.isEmptyEmployee(forUser)) {
                taskToEdit.setTaskEmployeeId(Arrays.asList(forUser.getTaskUserId()));
            } else if(forUser != null &&
                    (forUser.getTaskUserRole() == TaskUserRole.Resident) &&
                    !TaskPlannerUtils.isEmptyResident(forUser)) {
                taskToEdit.setTaskResidentId(Arrays.asList(forUser.getTaskUserId()));
                if(forUser.getDefaultEmployeeId() != null && forUser.getDefaultEmployeeId() > 0) {
                    taskToEdit.setTaskEmployeeId(Arrays.asList(forUser.getDefaultEmployeeId()));
                }
            }
        }

        // Redraws title, content, media area and operation-specific controls from the prepared
        // task.
        createTaskView.updateTitle(taskOperation, taskToEdit);
        createTaskView.updateContent(taskToEdit, taskUserList);
        createTaskView.updateMedia(taskOperation, attachmentStatus, taskToEdit);
        createTaskView.updateUiForOperation(taskOperation, taskToEdit, currentTaskUser);
    }

    /**
     * set the TaskPlannerEventListener for the CreateTaskPresenter
     *
     * @param taskPlannerEventListener view interaction callback
     */
    public void setTaskPlannerEventListener(TaskPlannerEventListener taskPlannerEventListener) {
        this.taskPlannerEventListener = taskPlannerEventListener;
    }

    /**
     * CreateTaskPresenter OnSaveInstanceState logic
     *
     * @param outState bundle for holding the current state
     */
    public void onSaveInstanceState(Bundle outState) {
        // OnCreate reads this task back under PROCESS_TASK_KEY when the arguments hold no "Task".
        outState.putSerializable(PROCESS_TASK_KEY, taskToEdit);
        outState.putSerializable(OPERATION_KEY, taskOperation);
        if (fileUri != null) {
            outState.putParcelable(URI_FILE_KEY, fileUri);
        }
    }

    /**
     * Chooses the viewer by MIME type. A type containing "video" plays in the in-app player as a
     * direct link titled with the task name; anything else goes to an ACTION_VIEW intent for the
     * media URL.
     */
    public void previewMedia() {
        if (FileUtils.getMimeType(taskToEdit.getMediaUrl()).contains("video")) {
            StpVideoComponent stpVideoComponent = new StpVideoComponent(createTaskView.getActivity());
            stpVideoComponent.play(
                    createTaskView.getActivity(),
                    taskToEdit.getMediaUrl(),
                    SupportedSource.DirectLink,
                    taskToEdit.getTaskName());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(taskToEdit.getMediaUrl()));
            createTaskView.getFragment().startActivity(intent);
        }

    }

    /**
     * Keeps the task in step with the title field; calls are ignored while no task exists.
     */
    public void onTitleChanged(String title) {
        if (taskToEdit != null) {
            taskToEdit.setTaskName(title);
        }
    }

    /**
     * Same as onTitleChanged, for the description.
     */
    public void onDescriptionChanged(String description) {
        if (taskToEdit != null) {
            taskToEdit.setTaskDescription(description);
        }
    }

    /**
     * Confirm action click on CreateTaskPresenter
     *
     * @param taskTitle       title of the task
     * @param taskDescription description of the task
     * @return true if action valid and performed
     */
    public boolean confirmAction(String taskTitle, String taskDescription) {
        // Runs in order: field validation, the time-frame check against existing tasks and users,
        // then the listener call. Any failed step returns false and calls no listener.
        boolean isActionConfirmed = false;
        if (taskToEdit != null && isAllFieldsValid(taskTitle, taskDescription)) {
            if(TaskPlannerUtils.checkTheTimeFrame(createTaskView.getActivity(), taskToEdit, taskList, taskUserList)) {
                // Without a listener, or for an operation that is neither Create nor Edit, the
                // action still counts as confirmed.
                if (taskPlannerEventListener != null) {
                    if (taskOperation == TaskOperation.Create) {
                        taskPlannerEventListener.onTaskCreate(taskToEdit);
                    } else if (taskOperation == TaskOperation.Edit) {
                        taskPlannerEventListener.onTaskEdit(taskToEdit);
                    }
                }

                isActionConfirmed = true;
            }
        }

        return isActionConfirmed;
    }

    /**
     * Change the status of the task edited in CreateTaskView
     *
     * @param newTaskStatus new status to be assigned to the task
     */
    public void changeTaskStatus(TaskStatus newTaskStatus) {
        // Applies the status without field validation and reports it straight away as an edit.
        taskToEdit.setTaskStatus(newTaskStatus);
        createTaskView.updateUIForTaskStatus(taskToEdit);
        taskPlannerEventListener.onTaskEdit(taskToEdit);
    }

    /**
     * Pick date for a task
     */
    public void pickTaskDate() {
        // Opens on currentCalendar's day. The month is zero-based, as Calendar uses.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this,
                currentCalendar.get(Calendar.YEAR),
                currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.setColorTheme(ContextCompat.getColor(createTaskView.getActivity(), R.color.default_task_planner_color));
        datePickerDialog.show(createTaskView.getFragment().getChildFragmentManager(), "datePicker");
    }

    /**
     * Pick start time for the task
     */
    public void pickTaskStartTime() {
        // Opens on currentCalendar's time in 24-hour mode; the result goes to
        // startTimeSetListener.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                startTimeSetListener,
                currentCalendar.get(Calendar.HOUR_OF_DAY),
                currentCalendar.get(Calendar.MINUTE),
                true
        );
        timePickerDialog.show(createTaskView.getFragment().getChildFragmentManager(), "startTimePicker");
    }

    /**
     * Pick end time for the task
     */
    public void pickTaskEndTime() {
        // Also opens on currentCalendar's time, not the current end time; the result goes to
        // endTimeSetListener.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                endTimeSetListener,
                currentCalendar.get(Calendar.HOUR_OF_DAY),
                currentCalendar.get(Calendar.MINUTE),
                true
        );
        timePickerDialog.show(createTaskView.getFragment().getChildFragmentManager(), "endTimePicker");
    }

    /**
     * Pick employee for the task
     */
    public void pickEmployee() {
        // Employees and admins are both offered, employees listed first.
        List<TaskUser> taskUsers = new ArrayList<>();
        taskUsers.addAll(TaskPlannerUtils.getTaskUsersByRole(TaskUserRole.Employee, taskUserList));
        taskUsers.addAll(TaskPlannerUtils.getTaskUsersByRole(TaskUserRole.Admin, taskUserList));

        final TaskUserListAdapter taskUserListAdapter = new TaskUserListAdapter(createTaskView.getActivity(), taskUsers);
        // Preselects the employees already on the task.
        taskUserListAdapter.setSelectedTaskUsers(taskToEdit.getTaskEmployeeId());

        new MaterialDialog.Builder(createTaskView.getActivity())
                .title(R.string.task_select_employee_title)
                .adapter(taskUserListAdapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // Each tap toggles the user stored in the row's tag; the task itself does
                        // not change until OK.
                        TaskUser taskUser = (TaskUser) view.getTag(R.integer.task_user_tag_id);
                        if (taskUserListAdapter.isSelected(taskUser)) {
                            taskUserListAdapter.setTaskUserSelection(taskUser, false);
                        } else {
                            taskUserListAdapter.setTaskUserSelection(taskUser, true);
                        }
                    }
                })
                .positiveText(R.string.general_ok_label)
                .negativeText(R.string.general_close_label)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Writes the selection only on OK; closing the dialog discards the
                        // toggles.
                        taskToEdit.setTaskEmployeeId(taskUserListAdapter.getSelectedTaskUsersIds());
                        createTaskView.updateContent(taskToEdit, taskUserList);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Pick resident for the task
     */
    public void pickResident() {
        // Offers only residents and preselects those already on the task; selection works as in
        // pickEmployee.
        final TaskUserListAdapter taskUserListAdapter = new TaskUserListAdapter(createTaskView.getActivity(), TaskPlannerUtils.getTaskUsersByRole(TaskUserRole.Resident, taskUserList));
        taskUserListAdapter.setSelectedTaskUsers(taskToEdit.getTaskResidentId());
        new MaterialDialog.Builder(createTaskView.getActivity())
                .title(R.string.task_select_resident_title)
                .adapter(taskUserListAdapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        TaskUser taskUser = (TaskUser) view.getTag(R.integer.task_user_tag_id);
                        if (taskUserListAdapter.isSelected(taskUser)) {
                            taskUserListAdapter.setTaskUserSelection(taskUser, false);
                        } else {
                            taskUserListAdapter.setTaskUserSelection(taskUser, true);
                        }
                    }
                })
                .positiveText(R.string.general_ok_label)
                .negativeText(R.string.general_close_label)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Replaces the resident ids on OK only.
                        taskToEdit.setTaskResidentId(taskUserListAdapter.getSelectedTaskUsersIds());
                        createTaskView.updateContent(taskToEdit, taskUserList);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Turn on the edit mode for the CreateTaskPresenter
     */
    public void turnOnEditOperation() {
        // Switches to Edit without touching the task, then redraws the media area and
        // operation-specific controls.
        taskOperation = TaskOperation.Edit;
        createTaskView.updateMedia(taskOperation, attachmentStatus, taskToEdit);
        createTaskView.updateUiForOperation(TaskOperation.Edit, taskToEdit, currentTaskUser);
    }

    /**
     * Delete the current task being displayed for the CreateTaskView
     */
    public void deleteTask() {
        // Asks for confirmation. The listener receives the task only on the positive button, and
        // only if both exist.
        new MaterialDialog.Builder(createTaskView.getActivity())
                .content(R.string.task_confirm_delete_message)
                .positiveText(R.string.task_confirm_delete)
                .negativeText(R.string.task_cancel_delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        if (taskPlannerEventListener != null && taskToEdit != null) {
                            taskPlannerEventListener.onTaskDelete(taskToEdit);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Pick media for the task ( photo or video )
     */
    public void pickMedia() {
        // First of two dialogs: it chooses photo or video, then the private pickMedia(MediaType)
        // asks for the source.
        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(createTaskView.getActivity());
        materialDialogBuilder.title(R.string.select_media_type_title);
        materialDialogBuilder.items(
                new MediaType(MediaType.MediaTypeOption.Photo, createTaskView.getActivity().getString(R.string.media_source_photo)),
                new MediaType(MediaType.MediaTypeOption.Video, createTaskView.getActivity().getString(R.string.media_source_video)));
        materialDialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int selectedIndex, CharSequence text) {
                // The items are MediaType objects, so the selected text arrives as that object and
                // can be cast back.
                MediaType mediaType = (MediaType) text;
                CreateTaskPresenter.this.pickMedia(mediaType);
                dialog.dismiss();
            }
        });
        MaterialDialog materialDialog = materialDialogBuilder.build();
        materialDialog.show();
    }

    /**
     * Update the attachment status
     */
    public void updateAttachmentStatus() {
        // Clears only the status and redraws; any Attachment already set on the task is left in
        // place.
        if (attachmentStatus == AttachmentStatus.HasAttachment) {
            attachmentStatus = AttachmentStatus.Empty;
            createTaskView.updateMedia(taskOperation, attachmentStatus, taskToEdit);
        }
    }

    public void onMediaPicked(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera, change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_CAPTURE_VIDEO_REQUEST_CODE:
                    // A capture writes to the fileUri chosen before launch, so the path comes from
                    // that field, not from data.
                    filePath = fileUri.getPath();
                    break;
                case CAMERA_CAPTURE_PHOTO_REQUEST_CODE:
                    filePath = fileUri.getPath();
                    break;
                case PICK_VIDEO_REQUEST_CODE:
                    // A gallery pick returns its content URI in data, which FileUtils resolves to
                    // a file path.
                    Uri pickedVideoUri = data.getData();
                    filePath = FileUtils.getRealPathFromURI(createTaskView.getActivity(), pickedVideoUri);
                    break;
                case PICK_PHOTO_REQUEST_CODE:
                    Uri pickedPhotoUri = data.getData();
                    filePath = FileUtils.getRealPathFromURI(createTaskView.getActivity(), pickedPhotoUri);
                    break;
            }

            // An attachment is set only when there is a path and FileUtils finds a MIME type for
            // it; otherwise the status stays as it was.
            if (!TextUtils.isEmpty(filePath)) {
                String mimeType = FileUtils.getMimeType(filePath);
                if (!TextUtils.isEmpty(mimeType)) {
                    Attachment attachment = new Attachment(mimeType, filePath);
                    taskToEdit.setAttachment(attachment);
                    attachmentStatus = AttachmentStatus.HasAttachment;
                    createTaskView.updateMedia(taskOperation, attachmentStatus, taskToEdit);
                }
            }
        }
    }

    /**
     * initialize the task factory based on the current configuration
     */
    private void initializeTaskCreator() {
        // Builds the component from the shared configuration and injects taskCreator. On
        // TaskPlannerException it only logs, so taskCreator stays null.
        try {
            TaskPlannerComponent taskPlannerComponent = DaggerTaskPlannerComponent.builder()
                    .taskPlannerConfiguration(TaskPlannerConfiguration.getInstance())
                    .build();
            taskPlannerComponent.inject(this);
        } catch (TaskPlannerException e) {
            Log.e(TAG, "Can't get task factory from the task planner configuration", e);
        }
    }

    /**
     * Validate the fields for task creation
     *
     * @param title       task title
     * @param description task description
     * @return true if all fields are valid
     */
    private boolean isAllFieldsValid(String title, String description) {
        // Checks title, description, time order and past day in turn, and stops at the first
        // failure with a toast. As it goes, it writes the valid title and description into the
        // task.
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(createTaskView.getActivity(), R.string.error_message_empty_title, Toast.LENGTH_LONG).show();
            return false;
        } else {
            taskToEdit.setTaskName(title);

            if (TextUtils.isEmpty(description)) {
                Toast.makeText(createTaskView.getActivity(), R.string.error_message_empty_description, Toast.LENGTH_LONG).show();
                return false;
            } else {
                taskToEdit.setTaskDescription(description);

                // The start must be strictly before the end: 10:00 to 10:00 fails, and 10:00 to
                // 10:01 passes.
                if (taskToEdit.getTaskStartDate().getTime() >= taskToEdit.getTaskEndDate().getTime()) {
                    Toast.makeText(createTaskView.getActivity(), R.string.error_message_wrong_time, Toast.LENGTH_LONG).show();
                    return false;
                }

                // Compares whole days at midnight against today. A start on an earlier day is
                // rejected, whatever its time.
                if (DateUtils.setTimeToMidnight(taskToEdit.getTaskStartDate()).getTime() < DateUtils.setTimeToMidnight(DateUtils.getCalendarInstance()).getTime().getTime()) {
                    Toast.makeText(createTaskView.getActivity(), R.string.error_message_past_time, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Launches the media source dialog, then either picks existing
     * media from the gallery or captures new media with the camera
     *
     * @param mediaType photo or video
     */
    private void pickMedia(final MediaType mediaType) {
        // Second dialog: choosing Take launches the camera and choosing Pick launches the gallery,
        // each with the request code onMediaPicked expects.
        final MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(createTaskView.getActivity());
        materialDialogBuilder.title(R.string.select_media_source_title);
        materialDialogBuilder.items(
                new MediaSource(MediaSource.MediaSourceOption.Pick, createTaskView.getActivity().getString(R.string.media_source_select)),
                new MediaSource(MediaSource.MediaSourceOption.Take, createTaskView.getActivity().getString(R.string.media_source_create)));
        materialDialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int selectedIndex, CharSequence text) {
                MediaSource selectedMediaSourceOption = (MediaSource) text;

                switch (selectedMediaSourceOption.getMediaSourceOption()) {
                    case Take:
                        Intent intent = new Intent();
                        int launchIntentRequestCode;
                        if (mediaType.getMediaTypeOption() == MediaType.MediaTypeOption.Photo) {
                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            // 1 = image output file
                            fileUri = FileUtils.getOutputMediaFileUri(1);
                            launchIntentRequestCode = CAMERA_CAPTURE_PHOTO_REQUEST_CODE;
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                            intent.putExtra("return-data", true);
                        } else {
                            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                            // 2 = video output file
                            fileUri = FileUtils.getOutputMediaFileUri(2);
                            launchIntentRequestCode = CAMERA_CAPTURE_VIDEO_REQUEST_CODE;
                            // Video capture asks for quality 0, a 60-second limit and a size limit
                            // of 1024 * 1024 * 10 = 10,485,760 bytes.
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 10);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        }
                        // The result returns to the activity with this request code, which
                        // onMediaPicked matches.
                        createTaskView.getActivity().startActivityForResult(intent, launchIntentRequestCode);
                        break;
                    case Pick:
                        Intent gallery = new Intent();
                        int pickMediaRequestCode;
                        if (mediaType.getMediaTypeOption() == MediaType.MediaTypeOption.Photo) {
                            // Photos and videos are both picked from external storage, through
                            // their MediaStore collections.
                            gallery.setAction(Intent.ACTION_PICK);
                            gallery.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickMediaRequestCode = PICK_PHOTO_REQUEST_CODE;
                        } else {
                            gallery.setAction(Intent.ACTION_PICK);
                            gallery.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            pickMediaRequestCode = PICK_VIDEO_REQUEST_CODE;
                        }
                        createTaskView.getActivity().startActivityForResult(gallery, pickMediaRequestCode);
                        break;
                }

                dialog.dismiss();
            }
        });

        MaterialDialog materialDialog = materialDialogBuilder.build();
        materialDialog.show();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Moves all three calendars to the chosen day and keeps their times, so a task from 09:30
        // to 11:00 keeps those times on the new day.
        currentCalendar.set(year, month, day);

        if (startTaskCalendar != null) {
            startTaskCalendar.set(year, month, day);
            taskToEdit.setTaskStartDate(startTaskCalendar.getTime());
        }

        if (endTaskCalendar != null) {
            endTaskCalendar.set(year, month, day);
            taskToEdit.setTaskEndDate(endTaskCalendar.getTime());
        }

        createTaskView.updateContent(taskToEdit, taskUserList);
    }
}
