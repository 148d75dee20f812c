/*
 * Shows a dialog for creating, editing or viewing one task, and hands every user action to a
 * CreateTaskPresenter, which drives the CreateTaskView methods here to fill and restyle the views.
 * A newInstance overload packs the operation, users, existing tasks and optional task into the
 * arguments Bundle. onCreate builds the presenter and passes it those arguments and any saved
 * state before any view exists. onCreateView binds and tints the views, wires the fixed listeners
 * and calls the presenter last, after every view field has been set. The fragment is also the
 * presenter's event listener and relays create, delete and edit events to an outer listener that
 * may or may not be set.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dk.daltario.stp.taskplanner.R;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.AttachmentStatus;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskOperation;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;
import dk.daltario.stp.taskplanner.event.TaskPlannerEventListener;
import dk.daltario.stp.taskplanner.ui.presenter.CreateTaskPresenter;
import dk.daltario.stp.taskplanner.ui.presenter.CreateTaskView;
import dk.daltario.stp.taskplanner.utils.FileUtils;
import dk.daltario.stp.taskplanner.utils.FormatUtils;
import dk.daltario.stp.taskplanner.utils.TaskPlannerUtils;
import dk.daltario.stp.taskplanner.utils.UiUtils;

import java.io.Serializable;
import java.util.List;

public class TaskPlannerCreateFragment extends BaseFragment implements View.OnClickListener,
        CreateTaskView, TaskPlannerEventListener {

    /**
     * Simple class name of this fragment, exposed for callers.
     */
    public static final String TAG = TaskPlannerCreateFragment.class.getSimpleName();

    /**
     * Popup menu.
     */
    private PopupMenu popupMenu;

    /**
     * Presenter.
     */
    private CreateTaskPresenter createTaskPresenter;

    /**
     * Edit task layout.
     */
    private View editTaskLayout;

    /**
     * Cancel action.
     */
    private ImageButton cancelActionImageButton;

    /**
     * Confirm action.
     */
    private ImageButton confirmActionImageButton;

    /**
     * Edit task.
     */
    private ImageButton editTaskImageButton;

    /**
     * Delete task.
     */
    private ImageButton deleteTaskImageButton;

    /**
     * Attach cover media to task.
     */
    private FloatingActionButton attachCoverMedia;

    /**
     * Preview media cover image view.
     */
    private ImageView previewMediaCoverImageView;

    /**
     * Media cover image view.
     */
    private ImageView mediaCoverImageView;

    /**
     * Play video button.
     */
    private ImageView playVideoButton;

    /**
     * Toggle between undone, done and unable to do.
     */
    private Button taskStatusToggleButton;

    /**
     * Title text view.
     */
    private TextView titleTextView;

    /**
     *  Title bar.
     */
    private View titleBar;

    /**
     * Media container to expand and collapse all elements.
     */
    private View mediaContainer;

    /**
     * Media cover text.
     */
    private TextView mediaCoverText;

    /**
     * Task title input text view.
     */
    private EditText taskTitleEditText;

    /**
     * Task description input text view.
     */
    private EditText taskDescriptionEditText;

    /**
     * Task date picker input text view.
     */
    private TextView taskDatePickerTextView;

    /**
     * Task start time input text view.
     */
    private TextView taskStartTimePickerTextView;

    /**
     * Task end time input text view.
     */
    private TextView taskEndTimePickerTextView;

    /**
     * Task repeat rule selector.
     */
    private TextView taskRepeatRuleTextView;

    /**
     * Employee selector.
     */
    private TextView taskEmployeePickerTextView;

    /**
     * Resident selector.
     */
    private TextView taskResidentPickerTextView;

    /**
     * Resident location text view.
     */
    private TextView taskResidentLocationTextView;

    /**
     * Task planner event listener which can catch events.
     */
    private TaskPlannerEventListener taskPlannerEventListener;

    /**
     * Create new fragment for task operation.
     *
     * @param taskOperation The task operation.
     * @param currentUser The current user.
     * @param taskUsers List of users.
     * @param existingTaskList List of task which already exists.
     * @return Create new fragment for task operation.
     */
    public static TaskPlannerCreateFragment newInstance(TaskOperation taskOperation,
                                                        TaskUser currentUser,
                                                        List<TaskUser> taskUsers,
                                                        List<Task> existingTaskList) {
        // Each list is cast to Serializable to fit putSerializable, so the list passed in must be
        // Serializable at runtime (an ArrayList is); any other list throws ClassCastException at
        // the cast.
        Bundle args = new Bundle();
        TaskPlannerCreateFragment fragment = new TaskPlannerCreateFragment();
        args.putSerializable(CreateTaskPresenter.OPERATION_KEY, taskOperation);
        // The current user goes under the literal key "TaskUser" rather than a presenter constant,
        // so anything reading these arguments must use that exact string.
        args.putSerializable("TaskUser", currentUser);
        args.putSerializable(CreateTaskPresenter.USER_LIST_KEY, (Serializable) taskUsers);
        args.putSerializable(CreateTaskPresenter.EXISTING_TASKS_KEY, (Serializable) existingTaskList);
        // Arguments set here stay with the fragment when the system re-creates it, which is why
        // every input goes through the Bundle and not through fields.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create new fragment for task operation.
     *
     * @param taskOperation The task operation.
     * @param currentUser The current user.
     * @param forUser The user the task is for.
     * @param taskUsers List of users.
     * @param existingTaskList List of task which already exists.
     * @return Create new fragment for task operation.
     */
    public static TaskPlannerCreateFragment newInstance(TaskOperation taskOperation,
                                                        TaskUser currentUser,
                                                        TaskUser forUser,
                                                        List<TaskUser> taskUsers,
                                                        List<Task> existingTaskList) {
        Bundle args = new Bundle();
        TaskPlannerCreateFragment fragment = new TaskPlannerCreateFragment();
        args.putSerializable(CreateTaskPresenter.OPERATION_KEY, taskOperation);
        args.putSerializable("TaskUser", currentUser);
        // Only the overloads that take a forUser write FOR_USER_KEY, so in the other overloads
        // that key is simply absent from the arguments.
        args.putSerializable(CreateTaskPresenter.FOR_USER_KEY, forUser);
        args.putSerializable(CreateTaskPresenter.USER_LIST_KEY, (Serializable) taskUsers);
        args.putSerializable(CreateTaskPresenter.EXISTING_TASKS_KEY, (Serializable) existingTaskList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create new fragment for task operation.
     *
     * @param taskOperation The task operation.
     * @param currentUser The current user.
     * @param forUser The user the task is for.
     * @param taskUsers List of users.
     * @param existingTaskList List of task which already exists.
     * @param task to edit.
     * @return Create new fragment for task operation.
     */
    public static TaskPlannerCreateFragment newInstance(TaskOperation taskOperation,
                                                        TaskUser currentUser,
                                                        TaskUser forUser,
                                                        List<TaskUser> taskUsers,
                                                        List<Task> existingTaskList,
                                                        Task task) {
        Bundle args = new Bundle();
        TaskPlannerCreateFragment fragment = new TaskPlannerCreateFragment();
        args.putSerializable(CreateTaskPresenter.OPERATION_KEY, taskOperation);
        args.putSerializable("TaskUser", currentUser);
        args.putSerializable(CreateTaskPresenter.FOR_USER_KEY, forUser);
        args.putSerializable(CreateTaskPresenter.USER_LIST_KEY, (Serializable) taskUsers);
        args.putSerializable(CreateTaskPresenter.EXISTING_TASKS_KEY, (Serializable) existingTaskList);
        // The task to edit or open goes under the literal key "Task"; the two overloads without a
        // task leave this key out.
        args.putSerializable("Task", task);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create new fragment for task operation.
     *
     * @param taskOperation The task operation.
     * @param currentUser The current user.
     * @param taskUsers List of users.
     * @param existingTaskList List of task which already exists.
     * @param task to edit.
     * @return Create new fragment for task operation.
     */
    public static TaskPlannerCreateFragment newInstance(TaskOperation taskOperation,
                                                        TaskUser currentUser,
                                                        List<TaskUser> taskUsers,
                                                        List<Task> existingTaskList,
                                                        Task task) {
        Bundle args = new Bundle();
        TaskPlannerCreateFragment fragment = new TaskPlannerCreateFragment();
        args.putSerializable(CreateTaskPresenter.OPERATION_KEY, taskOperation);
        // The order of the puts does not matter, because every value goes under a different key.
        args.putSerializable("Task", task);
        args.putSerializable("TaskUser", currentUser);
        args.putSerializable(CreateTaskPresenter.USER_LIST_KEY, (Serializable) taskUsers);
        args.putSerializable(CreateTaskPresenter.EXISTING_TASKS_KEY, (Serializable) existingTaskList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created here rather than in onCreateView, so it already exists when
        // onSaveInstanceState and the view callbacks run.
        createTaskPresenter = new CreateTaskPresenter(this);
        // Registering this fragment as the presenter's event listener lets presenter events pass
        // through onTaskCreate, onTaskDelete and onTaskEdit below.
        createTaskPresenter.setTaskPlannerEventListener(this);
        // The presenter reads the arguments and any saved state here, before the views are
        // inflated.
        createTaskPresenter.OnCreate(savedInstanceState, getArguments());

        // A dialog style takes effect only when set before the dialog is built, and onCreate runs
        // before that happens.
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentStyle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter adds its own state to outState, and that bundle comes back as
        // savedInstanceState in onCreate and onCreateView.
        createTaskPresenter.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root's layout params are not resolved
        // against container.
        View parent = inflater.inflate(R.layout.task_create_layout,null);

        Drawable todayIconDrawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_today_white_24dp);
        Drawable accessTimeIconDrawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_access_time_white_24dp);
        Drawable personIconDrawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_person_white_24dp);
        Drawable locationOnIconDrawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_location_on_white_24dp);
        Drawable editIconDrawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_mode_edit_white_24dp);
        Drawable deleteIconDrawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_delete_white_24dp);

        titleBar = parent.findViewById(R.id.title_bar);
        titleTextView = (TextView) parent.findViewById(R.id.title);
        editTaskLayout = parent.findViewById(R.id.edit_task_layout);
        cancelActionImageButton = (ImageButton) parent.findViewById(R.id.cancel_action);
        confirmActionImageButton = (ImageButton) parent.findViewById(R.id.confirm_action);
        editTaskImageButton = (ImageButton) parent.findViewById(R.id.edit_task);
        deleteTaskImageButton = (ImageButton) parent.findViewById(R.id.delete_task);
        attachCoverMedia = (FloatingActionButton) parent.findViewById(R.id.media_picker_button);
        playVideoButton = (ImageView) parent.findViewById(R.id.play_video);
        taskTitleEditText = (EditText) parent.findViewById(R.id.task_title);
        taskDescriptionEditText = (EditText) parent.findViewById(R.id.task_description);
        taskDatePickerTextView = (TextView) parent.findViewById(R.id.task_date);
        taskStartTimePickerTextView = (TextView) parent.findViewById(R.id.task_start_time);
        taskEndTimePickerTextView = (TextView) parent.findViewById(R.id.task_end_time);
        taskRepeatRuleTextView = (TextView) parent.findViewById(R.id.task_repeat_rule);
        taskEmployeePickerTextView = (TextView) parent.findViewById(R.id.task_employee);
        taskResidentPickerTextView = (TextView) parent.findViewById(R.id.task_resident);
        taskResidentLocationTextView = (TextView) parent.findViewById(R.id.task_resident_location);
        taskStatusToggleButton = (Button) parent.findViewById(R.id.task_status_button);
        mediaContainer = parent.findViewById(R.id.media_container);
        mediaCoverImageView = (ImageView) parent.findViewById(R.id.media_cover);
        mediaCoverText = (TextView) parent.findViewById(R.id.media_cover_text);
        previewMediaCoverImageView = (ImageView) parent.findViewById(R.id.preview_media_cover);

        // This single color tints the title bar, every row icon and the attach button, so they all
        // change together.
        final int defaultTaskPlannerColor = ContextCompat.getColor(getContext(),R.color.default_task_planner_color);

        /**
         * Style drawables.
         */
        titleBar.setBackgroundColor(defaultTaskPlannerColor);
        // MULTIPLY scales each pixel's channels by the color's channels, so a pure white pixel
        // (255,255,255) becomes exactly the planner color and transparent pixels stay transparent.
        todayIconDrawable.setColorFilter(defaultTaskPlannerColor, PorterDuff.Mode.MULTIPLY);
        accessTimeIconDrawable.setColorFilter(defaultTaskPlannerColor, PorterDuff.Mode.MULTIPLY);
        personIconDrawable.setColorFilter(defaultTaskPlannerColor, PorterDuff.Mode.MULTIPLY);
        locationOnIconDrawable.setColorFilter(defaultTaskPlannerColor, PorterDuff.Mode.MULTIPLY);
        editIconDrawable.setColorFilter(defaultTaskPlannerColor, PorterDuff.Mode.MULTIPLY);
        deleteIconDrawable.setColorFilter(defaultTaskPlannerColor, PorterDuff.Mode.MULTIPLY);

        taskDatePickerTextView.setCompoundDrawablesWithIntrinsicBounds(todayIconDrawable, null, null, null);
        taskStartTimePickerTextView.setCompoundDrawablesWithIntrinsicBounds(accessTimeIconDrawable, null, null, null);
        // The start and end time rows share one drawable instance, as do the employee and resident
        // rows below.
        taskEndTimePickerTextView.setCompoundDrawablesWithIntrinsicBounds(accessTimeIconDrawable, null, null, null);
        taskEmployeePickerTextView.setCompoundDrawablesWithIntrinsicBounds(personIconDrawable, null, null, null);
        taskResidentPickerTextView.setCompoundDrawablesWithIntrinsicBounds(personIconDrawable, null, null, null);
        taskResidentLocationTextView.setCompoundDrawablesWithIntrinsicBounds(locationOnIconDrawable, null, null, null);

        editTaskImageButton.setImageDrawable(editIconDrawable);
        deleteTaskImageButton.setImageDrawable(deleteIconDrawable);

        attachCoverMedia.setBackgroundTintList(ColorStateList.valueOf(defaultTaskPlannerColor));

        /**
         * Set listener.
         */
        cancelActionImageButton.setOnClickListener(this);
        // Only cancel, confirm, attach and the cover label are wired here; the picker rows and the
        // edit and delete buttons get their listeners in updateUiForOperation, depending on the
        // mode.
        confirmActionImageButton.setOnClickListener(this);
        attachCoverMedia.setOnClickListener(this);
        mediaCoverText.setOnClickListener(this);
        // The status button has its own listener, so onClick's id chain never sees it.
        taskStatusToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });

        // Called only after every view field is bound, so any view callback the presenter makes
        // from here finds its views in place.
        createTaskPresenter.onCreateView(savedInstanceState,getArguments());

        return  parent;
    }

    /**
     * Set task planner event listener.
     *
     * @param taskPlannerEventListener task planner event listener.
     */
    public void setTaskPlannerEventListener(TaskPlannerEventListener taskPlannerEventListener) {
        // May be left null; each relay method then drops its event.
        this.taskPlannerEventListener = taskPlannerEventListener;
    }

    @Override
    public Fragment getFragment() {
        // Gives the presenter this fragment as a Fragment.
        return this;
    }

    @Override
    public void updateUiForOperation(TaskOperation taskOperation, Task taskToEdit, TaskUser currentTaskUser) {

        // Create and Edit share one editable layout; Open shows the same views read-only; any
        // other operation changes only the status button at the end.
        if (taskOperation == TaskOperation.Create || taskOperation == TaskOperation.Edit) {

            // In the edit modes the status button is hidden here, and the check at the end of this
            // method can only restyle it or hide it again.
            taskStatusToggleButton.setVisibility(View.GONE);
            editTaskLayout.setVisibility(View.GONE);
            confirmActionImageButton.setVisibility(View.VISIBLE);

            // The picker rows respond only in Create and Edit; the Open branch sets these
            // listeners back to null.
            taskDatePickerTextView.setOnClickListener(this);
            taskStartTimePickerTextView.setOnClickListener(this);
            taskEndTimePickerTextView.setOnClickListener(this);
            taskEmployeePickerTextView.setOnClickListener(this);
            taskResidentPickerTextView.setOnClickListener(this);

            // Set attributes to enable edit mode.
            taskTitleEditText.setEnabled(true);
            taskDescriptionEditText.setEnabled(true);
            mediaCoverImageView.setOnClickListener(null);

            // Expand optional elements.
            mediaContainer.setVisibility(View.VISIBLE);
            mediaCoverText.setVisibility(View.VISIBLE);
            attachCoverMedia.setVisibility(View.VISIBLE);
            mediaCoverImageView.setVisibility(View.VISIBLE);
            previewMediaCoverImageView.setVisibility(View.GONE);

            // Change appearance to bold.
            taskDatePickerTextView.setTypeface(Typeface.DEFAULT_BOLD);
            taskStartTimePickerTextView.setTypeface(Typeface.DEFAULT_BOLD);
            taskEndTimePickerTextView.setTypeface(Typeface.DEFAULT_BOLD);
            taskRepeatRuleTextView.setTypeface(Typeface.DEFAULT_BOLD);
            taskEmployeePickerTextView.setTypeface(Typeface.DEFAULT_BOLD);
            taskResidentPickerTextView.setTypeface(Typeface.DEFAULT_BOLD);
            taskResidentLocationTextView.setTypeface(Typeface.DEFAULT_BOLD);

            // Every keystroke sends the whole current text to the presenter, so the presenter
            // always holds the latest title.
            taskTitleEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    createTaskPresenter.onTitleChanged(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The description is forwarded the same way as the title, in full on each change.
            taskDescriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    createTaskPresenter.onDescriptionChanged(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Posted to the view's queue so the keyboard request runs after the field has been
            // attached and laid out.
            taskTitleEditText.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showSoftKeyboard(getActivity(), taskTitleEditText);
                }
            });

            // In Edit the cursor is moved to the end of the existing title, e.g. "Lunch" gives
            // selection 5, so typing appends.
            if (taskOperation == TaskOperation.Edit) {
                if (!TextUtils.isEmpty(taskTitleEditText.getText())) {
                    taskTitleEditText.setSelection(taskTitleEditText.getText().length());
                }
            }
        } else if (taskOperation == TaskOperation.Open) {

            editTaskLayout.setVisibility(View.VISIBLE);
            confirmActionImageButton.setVisibility(View.INVISIBLE);

            editTaskImageButton.setOnClickListener(this);
            deleteTaskImageButton.setOnClickListener(this);

            taskDatePickerTextView.setOnClickListener(null);
            taskStartTimePickerTextView.setOnClickListener(null);
            taskEndTimePickerTextView.setOnClickListener(null);
            taskEmployeePickerTextView.setOnClickListener(null);
            taskResidentPickerTextView.setOnClickListener(null);

            // The media area is hidden only when the task has neither a local attachment nor a
            // non-empty media URL; otherwise the preview is shown and a tap on it goes to the
            // presenter.
            if (taskToEdit.getAttachment() == null && TextUtils.isEmpty(taskToEdit.getMediaUrl())) {
                mediaContainer.setVisibility(View.GONE);
            }
            else {
                previewMediaCoverImageView.setVisibility(View.VISIBLE);
                previewMediaCoverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createTaskPresenter.previewMedia();
                    }
                });

                mediaCoverText.setVisibility(View.GONE);
            }

            // In Open the attach button and the editable cover are always hidden, whether or not
            // there is media.
            attachCoverMedia.setVisibility(View.GONE);
            mediaCoverImageView.setVisibility(View.GONE);

            taskDatePickerTextView.setTypeface(Typeface.DEFAULT);
            taskStartTimePickerTextView.setTypeface(Typeface.DEFAULT);
            taskEndTimePickerTextView.setTypeface(Typeface.DEFAULT);
            taskRepeatRuleTextView.setTypeface(Typeface.DEFAULT);
            taskEmployeePickerTextView.setTypeface(Typeface.DEFAULT);
            taskResidentPickerTextView.setTypeface(Typeface.DEFAULT);
            taskResidentLocationTextView.setTypeface(Typeface.DEFAULT);

            // Disabling both fields makes title and description read-only in this mode.
            taskTitleEditText.setEnabled(false);
            taskDescriptionEditText.setEnabled(false);

        }

        // taskToEdit is used here in every mode, including Create, so it has to be non-null when
        // this method runs; the status button is only styled when the employee id value contains
        // the current user's id.
        if (taskToEdit.getTaskEmployeeId() != null && !taskToEdit.getTaskEmployeeId().isEmpty() &&
                taskToEdit.getTaskEmployeeId().contains(currentTaskUser.getTaskUserId())) {
            updateUIForTaskStatus(taskToEdit);
        }
        else {
            // Whenever the current user is not among the employees, the status button is hidden in
            // every mode.
            taskStatusToggleButton.setVisibility(View.GONE);
        }
    }

    private void showPopupMenu(View view) {

        // The menu is built once, anchored to the view of the first tap, and reused on later taps.
        if(popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), view);
            popupMenu.inflate(R.menu.task_status_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    // Ids outside the three status items return false, so the menu system still
                    // handles them.
                    boolean eventConsumed = false;

                    int itemId = menuItem.getItemId();

                    if (itemId == R.id.undone) {
                        createTaskPresenter.changeTaskStatus(TaskStatus.NEW);
                        eventConsumed = true;
                    } else if (itemId ==  R.id.done) {
                        createTaskPresenter.changeTaskStatus(TaskStatus.DONE);
                        eventConsumed = true;
                    } else if (itemId == R.id.unable) {
                        createTaskPresenter.changeTaskStatus(TaskStatus.UNABLE);
                        eventConsumed = true;
                    }

                    return eventConsumed;
                }
            });
        }

        popupMenu.show();
    }

    @Override
    public void updateUIForTaskStatus(Task task) {
        // With employees assigned, the label and color follow the task status; a status with no
        // case below leaves the button as it was.
        if (task.getTaskEmployeeId() != null && !task.getTaskEmployeeId().isEmpty()) {
            switch (task.getTaskStatus()) {
                case NEW:
                    taskStatusToggleButton.setText(R.string.task_status_undone);
                    taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.status_undone));
                    break;
                case DONE:
                    taskStatusToggleButton.setText(R.string.task_status_done);
                    taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.status_done));
                    break;
                case UNABLE:
                    taskStatusToggleButton.setText(R.string.task_status_unable_to_do);
                    taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.status_unable_to_do));
                    break;
            }
        }
        else {
            // With no employees assigned, the button offers assignment instead, in the unassigned
            // color.
            taskStatusToggleButton.setText(R.string.task_assign_to_me);
            taskStatusToggleButton.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.status_un_assigned));
        }
    }

    @Override
    public void updateTitle(TaskOperation taskOperation, Task taskToEdit) {
        // Create uses a fixed title; Edit and Open show the task name, and a null task leaves the
        // current title in place.
        switch (taskOperation) {
            case Create:
                titleTextView.setText(getString(R.string.task_create_new_task));
                break;
            case Edit:
                if (taskToEdit != null) {
                    titleTextView.setText(taskToEdit.getTaskName());
                }
                break;
            case Open:
                 if (taskToEdit != null) {
                    titleTextView.setText(taskToEdit.getTaskName());
                }
                break;
        }
    }

    @Override
    public void updateMedia(TaskOperation taskOperation, AttachmentStatus attachmentStatus, Task taskToEdit) {

        // HasAttachment and Empty are the only handled states; any other status leaves the media
        // views untouched.
        if (attachmentStatus == AttachmentStatus.HasAttachment) {
            playVideoButton.setVisibility(View.GONE);
            mediaCoverImageView.setVisibility(View.VISIBLE);
            // The preview view is visible only in Open; the editable cover view is shown in every
            // mode with media.
            previewMediaCoverImageView.setVisibility(taskOperation == TaskOperation.Open ? View.VISIBLE : View.GONE);
            mediaCoverText.setText(R.string.create_screen_remove_photo_label);
            // Defaults to the editable cover; Open redirects the image to the preview view
            // instead.
            ImageView sourceToUpdate = mediaCoverImageView;

            if (taskOperation == TaskOperation.Create || taskOperation == TaskOperation.Edit) {
                sourceToUpdate = mediaCoverImageView;
            }
            else if (taskOperation == TaskOperation.Open) {
                sourceToUpdate = previewMediaCoverImageView;
            }

            // A remote URL is used only when there is no local attachment; a MIME type containing
            // "video", such as "video/mp4", shows a frame from the video, and in Open also the
            // play overlay.
            if (taskToEdit.getAttachment() == null && !TextUtils.isEmpty(taskToEdit.getMediaUrl())) {
                if (FileUtils.getMimeType(taskToEdit.getMediaUrl()).contains("video")) {
                    if (taskOperation == TaskOperation.Open) {
                        playVideoButton.setVisibility(View.VISIBLE);
                    }
                    FileUtils.retrieveVideoFrameFromVideo(taskToEdit.getMediaUrl(),sourceToUpdate);
                }
                else {
                    // Glide is bound to this fragment, so the load follows the fragment's
                    // lifecycle.
                    Glide.with(this).load(taskToEdit.getMediaUrl()).into(sourceToUpdate);
                }
            }
            else if (taskToEdit.getAttachment().getMimeType().contains("video")){
                sourceToUpdate.setImageBitmap(ThumbnailUtils.createVideoThumbnail(taskToEdit.getAttachment().getPath(),
                        MediaStore.Images.Thumbnails.MICRO_KIND));
            }
            else {
                sourceToUpdate.setImageURI(Uri.parse(taskToEdit.getAttachment().getPath()));
            }
        } else if (attachmentStatus == AttachmentStatus.Empty) {
            // Clearing both drawables keeps an old image from showing up again when the views are
            // made visible later, and the label switches back to adding a photo.
            playVideoButton.setVisibility(View.GONE);
            previewMediaCoverImageView.setVisibility(View.GONE);
            mediaCoverImageView.setVisibility(View.GONE);
            previewMediaCoverImageView.setImageDrawable(null);
            mediaCoverImageView.setImageDrawable(null);
            mediaCoverText.setText(R.string.create_screen_add_photo_label);
        }
    }

    @Override
    public void updateContent(Task taskToEdit, List<TaskUser> taskUserList) {
        // A null task leaves every field as it was.
        if (taskToEdit != null) {
            taskTitleEditText.setText(taskToEdit.getTaskName());
            taskDescriptionEditText.setText(taskToEdit.getTaskDescription());

            // The day row and the start row both read the start date, one formatted as a date and
            // one as hours and minutes; the end row formats the end date.
            taskDatePickerTextView.setText(getString(R.string.task_day) + ": " + FormatUtils.formatDate(taskToEdit.getTaskStartDate(), FormatUtils.DateFormat.ShortMonthDayYear));
            taskStartTimePickerTextView.setText(getString(R.string.task_start) + ": " + FormatUtils.formatDate(taskToEdit.getTaskStartDate(), FormatUtils.DateFormat.HoursMinutes));
            taskEndTimePickerTextView.setText(getString(R.string.task_end) + ": " + FormatUtils.formatDate(taskToEdit.getTaskEndDate(), FormatUtils.DateFormat.HoursMinutes));

            String userNameRowLabel = getString(R.string.task_employee);
            // Employee ids are turned into display names by looking them up in the full user list
            // passed in.
            String userNameRowValue = TaskPlannerUtils.createUserListString(taskToEdit.getTaskEmployeeId(), taskUserList);

            taskEmployeePickerTextView.setText(userNameRowLabel + ": " + userNameRowValue);

            StringBuilder locationListStringBuilder = new StringBuilder();

            // The label variable is reused for the resident row, while the location row is built
            // separately as the address label, ": " and the residents' locations.
            userNameRowLabel = getString(R.string.task_resident_label);
            locationListStringBuilder.append(getString(R.string.task_address_label));
            locationListStringBuilder.append(": ");
            userNameRowValue = TaskPlannerUtils.createUserListString(taskToEdit.getTaskResidentId(), taskUserList);

            locationListStringBuilder.append(TaskPlannerUtils.createUserLocationListString(taskToEdit.getTaskResidentId(), taskUserList));

            taskResidentPickerTextView.setText(userNameRowLabel + ": " + userNameRowValue);

            taskResidentLocationTextView.setText(locationListStringBuilder.toString());
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id; the status button never reaches here because it has
        // its own listener.
        if (view.getId() == R.id.cancel_action) {
            dismiss();
        } else if (view.getId() == R.id.confirm_action) {
            // The dialog closes only when the presenter accepts the typed title and description;
            // on false it stays open with the input kept.
            if (createTaskPresenter.confirmAction(taskTitleEditText.getText().toString(),
                    taskDescriptionEditText.getText().toString())) {
                dismiss();
            }
        } else if (view.getId() == R.id.task_date) {
            createTaskPresenter.pickTaskDate();
        } else if (view.getId() == R.id.task_start_time) {
            createTaskPresenter.pickTaskStartTime();
        } else if (view.getId() == R.id.task_end_time) {
            createTaskPresenter.pickTaskEndTime();
        } else if (view.getId() == R.id.task_employee) {
            createTaskPresenter.pickEmployee();
        } else if (view.getId() == R.id.task_resident) {
            createTaskPresenter.pickResident();
        } else if (view.getId() == R.id.edit_task) {
            createTaskPresenter.turnOnEditOperation();
        }
        else if (view.getId() == R.id.delete_task) {
            // Deletion is handed to the presenter, and the dialog then closes whatever the result.
            createTaskPresenter.deleteTask();
            dismiss();
        }
        else if (view.getId() == R.id.media_picker_button) {
            createTaskPresenter.pickMedia();
        } else if (view.getId() == R.id.media_cover_text) {
            // Tapping the cover label asks the presenter to change the attachment status;
            // updateMedia sets that label to add or remove.
            createTaskPresenter.updateAttachmentStatus();
        }

        // The keyboard is hidden after every click that reaches here, including ids that match no
        // branch.
        UiUtils.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded with its request code, and the presenter decides
        // whether it came from the media picker.
        createTaskPresenter.onMediaPicked(requestCode, resultCode, data);
    }

    @Override
    public void onTaskCreate(Task task) {
        // Each relay checks for a listener first, so events are dropped while
        // setTaskPlannerEventListener has not been called.
        if (taskPlannerEventListener != null) {
            taskPlannerEventListener.onTaskCreate(task);
        }
    }

    @Override
    public void onTaskDelete(Task task) {
        if (taskPlannerEventListener != null) {
            taskPlannerEventListener.onTaskDelete(task);
        }
    }

    @Override
    public void onTaskEdit(Task task) {
        if (taskPlannerEventListener != null) {
            taskPlannerEventListener.onTaskEdit(task);
        }
    }
}
