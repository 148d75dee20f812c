/*
 * Runs the form for creating a new event or article under a parent node, or for editing an
 * existing node passed in the intent, and sends the result through the inherited addNode or
 * editNode calls. onCreate reads the intent extras, builds and pre-fills the views, and then lays
 * any saved instance state over them. A cover image takes one of two paths. The path goes from the
 * photo dialog to a crop confirmation, then either to decoding, saving to a file and CropActivity,
 * or to showing the decoded picture directly. The cover file path, the picked times, the repeat
 * period and the icon are kept in fields until addMessage copies them into the node. After a send,
 * the activity closes with RESULT_OK when onUpdateFinished fires.
 */
package dk.daltario.dialognet.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.entity.extension.SmileId;
import dk.daltario.dialognet.data.entity.extension.SmileName;
import dk.daltario.dialognet.tasks.BitmapToFileTask;
import dk.daltario.dialognet.tasks.UriToBitmapTask;
import dk.daltario.dialognet.ui.adapter.IconAdapter;
import dk.daltario.dialognet.ui.dialog.AddPhotoDialogFragment;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.SmileUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class AddNewItemActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BitmapToFileTask.BitmapToFileListener, AddPhotoDialogFragment.AddPhotoListener, ConfirmDialogFragment.ConfirmDialogListener {

    private static final String TAG = "AddNewItemActivity";
    /**
     * Of these request codes, onActivityResult in this activity only acts on CROP_REQUEST_CODE.
     */
    public static final int REQUEST_CODE = 1;
    public static final int CAMERA_REQUEST_CODE = 2;
    public static final int GALLERY_REQUEST_CODE = 3;
    public static final int CROP_REQUEST_CODE = 4;
    /**
     * Starts as "docEvent" and is replaced by the optional "type" extra. "docArticle" hides the
     * event-only rows and makes addMessage save an article.
     */
    private String type = "docEvent";

    private ViewGroup coverView;
    private ImageView coverImage;
    private Button removeCoverButton;
    private EditText titleText;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    /**
     * Tells the shared date/time dialog which of the two time rows its OK button writes back into.
     * onClick sets it before the dialog is shown.
     */
    private String currentPicker = START_TIME;
    private EditText messageText;
    private Button browseButton;
    private GridView gridView;
    private boolean isGridVisible = false;
    private TextView iconView;
    /**
     * Starts as NO_SMILE. It is replaced by a grid pick, by the edited node's icon, or by the
     * saved state. addMessage writes it as both a numeric id and a name.
     */
    private SmileName selectedSmile = SmileName.NO_SMILE;
    private Node currentNode;
    private NodeStyle activityStyle;
    /**
     * A non-null value means edit mode. addMessage then mutates this same object instead of
     * creating a new Node and sends it through editNode.
     */
    private Node editableNode;
    private int defaultColor;
    private TextView repeatedTextView;
    /**
     * Holds a server value from R.array.repeatedness4server. The same text is also looked up as a
     * string resource name to fill the repeat label.
     */
    private String repeatPeriod = "none";
    /**
     * Epoch milliseconds. initViews sets these to now and one hour later, and addMessage rejects
     * zero or a start after the end.
     */
    private long selectedStartTime;
    private long selectedEndTime;
    /**
     * Local file path of the new cover. An empty value means no new cover was chosen, so
     * addMessage leaves the node's image unchanged.
     */
    private String coverCropPath = "";
    /**
     * Source of the picked photo. Both the crop path and the no-crop path decode from it.
     */
    private Uri coverUri;
    private CheckBox allowCommentCheckBox;
    private CheckBox allowSubscriptionCheckBox;
    private View allowSubscriptionDivider;
    private CheckBox allDayCheckBox;
    private View allDayDivider;
    /**
     * Midnight of today. It is only used as the fallback timestamp when the picker text cannot be
     * parsed.
     */
    private Calendar calendar;
    /**
     * Only carried through saved state here. onConfirmOk checks it to choose between updateData
     * and cropping.
     */
    private PushItem notificationNode;
    /**
     * Set only after a send, so onUpdateFinished finishes the screen only for updates this form
     * caused.
     */
    private boolean isSendAction = false;
    /**
     * Set by doCrop so that savingFinished opens the crop screen. The no-crop path leaves it
     * false, and saving then only records the file path.
     */
    private boolean isCropping = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_activity_screen);
        initProgressView();
        defaultColor = UiUtils.getColor(this, R.color.default_application_color);
        // getExtras() is dereferenced directly, so the activity must be started with extras that
        // contain "node_style" and "node".
        activityStyle = (NodeStyle) getIntent().getExtras().getSerializable("node_style");
        currentNode = (Node) getIntent().getExtras().getSerializable("node");
        if (getIntent().getExtras().containsKey("type")) {
            type = getIntent().getExtras().getString("type");
        }
        if (getIntent().getExtras().getSerializable("editable_node") != null) {
            editableNode = (Node) getIntent().getExtras().getSerializable("editable_node");
        }
        // initViews has to run before the restore block below. It creates the views the restore
        // writes into, and it resets the times to now, which the saved times then overwrite.
        initViews();
        initTimeDialog();
        if (savedInstanceState != null) {
            // After recreation the fragment manager brings these dialogs back by tag, and their
            // listeners must be attached again to this new activity instance.
            ConfirmDialogFragment confirmDialogFragment = (ConfirmDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            AddPhotoDialogFragment addPhotoDialogFragment = (AddPhotoDialogFragment) getSupportFragmentManager().findFragmentByTag("AddPhotoDialogFragment");
            if (confirmDialogFragment != null) {
                confirmDialogFragment.setListener(this);
            }
            if (addPhotoDialogFragment != null) {
                addPhotoDialogFragment.setListener(this);
                addPhotoDialogFragment.setData(this, activityStyle);
            }
            coverUri = (Uri) savedInstanceState.getParcelable("coverUri");
            repeatPeriod = savedInstanceState.getString("repeatPeriod");
            selectedStartTime = savedInstanceState.getLong("selectedStartTime");
            selectedEndTime = savedInstanceState.getLong("selectedEndTime");
            coverCropPath = savedInstanceState.getString("coverCropPath");
            notificationNode = (PushItem) savedInstanceState.getSerializable("notificationNode");
            int coverViewVisible = savedInstanceState.getInt("coverView");
            startTimeTextView.setText(DateUtils.timeInMillisToString(selectedStartTime, "dd MMM yyyy, HH:mm"));
            endTimeTextView.setText(DateUtils.timeInMillisToString(selectedEndTime, "dd MMM yyyy, HH:mm"));
            // The saved repeat value is a server value used directly as a string resource name to
            // produce the label.
            int resId = getResources().getIdentifier(repeatPeriod, "string", DialogNetApplication.getInstance().getPackageName());
            repeatedTextView.setText(resId);
            selectedSmile = (SmileName) savedInstanceState.getSerializable("selectedIcon");
            allowCommentCheckBox.setChecked(savedInstanceState.getBoolean("allow_comments"));
            allowSubscriptionCheckBox.setChecked(savedInstanceState.getBoolean("allow_subscriptions"));
            allDayCheckBox.setChecked(savedInstanceState.getBoolean("all_day"));
            if (selectedSmile != null && selectedSmile != SmileName.NO_SMILE) {
                showIcon(selectedSmile);
            }
            // A cover is shown again only if it was visible when the state was saved. A removed
            // cover stays hidden.
            if (coverViewVisible == View.VISIBLE) {
                coverView.setVisibility(View.VISIBLE);
            }
            if (coverCropPath != null) {
                // When no file can be decoded, decodeFile returns null and the image is simply
                // left empty.
                Bitmap myBitmap = BitmapFactory.decodeFile(coverCropPath);
                coverImage.setImageBitmap(myBitmap);
            }
        }
    }

    @Override
    protected void initProgressView() {
        progressView = findViewById(R.id.progress_container);
    }

    private void initViews() {
        View titleBar = findViewById(R.id.add_new_title_bar);
        View contentBar = findViewById(R.id.add_new_content_bar);
        TextView titleTextView = (TextView) findViewById(R.id.add_new_title_bar_text);
        if (UiUtils.isTabletDevice(this)) {
            Drawable titleBg = UiUtils.getDrawable(this, R.drawable.title_round_corners_shape);
            // validateColor guards parseColor, which throws on malformed strings. An invalid style
            // color falls back to defaultColor. On tablets the rounded title drawable is tinted
            // with MULTIPLY instead of being replaced.
            titleBg.setColorFilter(ValidationUtils.validateColor(activityStyle.getColor()) ? Color.parseColor(activityStyle.getColor()) : defaultColor, PorterDuff.Mode.MULTIPLY);
            UiUtils.setBackground(titleBar, titleBg);
            Drawable contentBg = UiUtils.getDrawable(this, R.drawable.content_round_corner_shape);
            UiUtils.setBackground(contentBar, contentBg);
        } else {
            titleBar.setBackgroundColor(ValidationUtils.validateColor(activityStyle.getColor()) ? Color.parseColor(activityStyle.getColor()) : defaultColor);
            contentBar.setBackgroundColor(Color.WHITE);
        }
        Button cancel = (Button) findViewById(R.id.add_new_cancel_button);
        cancel.setOnClickListener(this);
        Button done = (Button) findViewById(R.id.add_new_add_button);
        done.setOnClickListener(this);
        allowCommentCheckBox = (CheckBox) findViewById(R.id.allow_comments_check_box);
        allowSubscriptionCheckBox = (CheckBox) findViewById(R.id.allow_subscription_check_box);
        allowSubscriptionDivider = findViewById(R.id.allow_subscription_divider);
        allDayCheckBox = (CheckBox) findViewById(R.id.all_day_check_box);
        allDayDivider = findViewById(R.id.all_day_divider);
        titleText = (EditText) findViewById(R.id.add_new_title);
        messageText = (EditText) findViewById(R.id.add_new_text);
        messageText.setText("");
        startTimeTextView = (TextView) findViewById(R.id.add_new_start_text);
        endTimeTextView = (TextView) findViewById(R.id.add_new_end_text);
        repeatedTextView = (TextView) findViewById(R.id.add_new_repeated_value);
        browseButton = (Button) findViewById(R.id.add_new_browse_button);
        coverView = (ViewGroup) findViewById(R.id.add_new_cover_view);
        coverImage = (ImageView) findViewById(R.id.add_new_cover_image);
        removeCoverButton = (Button) findViewById(R.id.add_new_remove_button);
        iconView = (TextView) findViewById(R.id.add_new_icon);
        iconView.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.add_new_icons);
        gridView.setAdapter(new IconAdapter(this));
        startTimeTextView.setOnClickListener(this);
        endTimeTextView.setOnClickListener(this);
        repeatedTextView.setOnClickListener(this);
        browseButton.setOnClickListener(this);
        removeCoverButton.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        // When the style color equals R.color.background, the cancel, done and header texts are
        // switched to gray.
        if (ValidationUtils.validateColor(activityStyle.getColor()) && Color.parseColor(activityStyle.getColor()) == UiUtils.getColor(this, R.color.background)) {
            cancel.setTextColor(UiUtils.getColor(this, R.color.gray));
            done.setTextColor(UiUtils.getColor(this, R.color.gray));
            titleTextView.setTextColor(UiUtils.getColor(this, R.color.gray));
        }
        calendar = Calendar.getInstance();
        // Only hour, minute and second are zeroed, which leaves this Calendar at midnight today
        // for the picker fallback.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Articles have no times, icon, repeat, subscription or all-day setting, so those rows and
        // their dividers are hidden.
        if (type.equals("docArticle")) {
            findViewById(R.id.add_new_start_view).setVisibility(View.GONE);
            findViewById(R.id.add_new_end_view).setVisibility(View.GONE);
            findViewById(R.id.add_new_icon_view).setVisibility(View.GONE);
            findViewById(R.id.add_new_start_separator).setVisibility(View.GONE);
            findViewById(R.id.add_new_end_separator).setVisibility(View.GONE);
            findViewById(R.id.add_new_icon_separator).setVisibility(View.GONE);
            findViewById(R.id.add_new_repeatedness).setVisibility(View.GONE);
            findViewById(R.id.add_new_repeatedness_divider).setVisibility(View.GONE);
            allowSubscriptionDivider.setVisibility(View.GONE);
            allowSubscriptionCheckBox.setVisibility(View.GONE);
            allDayDivider.setVisibility(View.GONE);
            allDayCheckBox.setVisibility(View.GONE);
            titleTextView.setText(getResources().getString(R.string.new_article));
        }
        selectedStartTime = System.currentTimeMillis();
        // The default end is one hour after the start: 3600 * 1000 = 3,600,000 ms.
        selectedEndTime = System.currentTimeMillis() + 3600 * 1000;
        if (editableNode != null) {
            titleText.setText(editableNode.getTitle());
            messageText.setText(editableNode.getPlainText());
            allowSubscriptionCheckBox.setChecked("True".equals(editableNode.getSubscription()));
            allDayCheckBox.setChecked(!editableNode.isHideStartTime());
            allowCommentCheckBox.setChecked(editableNode.isCommentable());
            // The repeat label is changed only for a real period. An empty value or "none" keeps
            // the layout's default label, and repeatPeriod stays "none".
            if (!editableNode.getRepeatedness().isEmpty() && !editableNode.getRepeatedness().equals("none")) {
                try {
                    int resId = getResources().getIdentifier(editableNode.getRepeatedness(), "string", DialogNetApplication.getInstance().getPackageName());
                    repeatedTextView.setText(resId);
                    repeatPeriod = editableNode.getRepeatedness();
                } catch (Exception e) {
                    repeatedTextView.setText(R.string.none);
                    repeatPeriod = "none";
                }
            }
            displayIcon(editableNode);
            // The start time comes from the copy stored in the node DAO under the same id, not
            // from the passed node. It is used only when that copy exists and has a start date.
            Node initialNode = getNodeDao().getNodeById(editableNode.getId());
            if (initialNode != null && initialNode.getStartDate() != null) {
                selectedStartTime = initialNode.getStartDate().getTime();
            }
            if (editableNode.getEndDate() != null) {
                selectedEndTime = editableNode.getEndDate().getTime();
            }
            done.setText(R.string.save);
            // In edit mode the node's own type decides the layout, even if the "type" extra was
            // not passed.
            if (editableNode.getType().equals("docArticle")) {
                titleTextView.setText(getResources().getString(R.string.edit_article));
                findViewById(R.id.add_new_start_view).setVisibility(View.GONE);
                findViewById(R.id.add_new_end_view).setVisibility(View.GONE);
                findViewById(R.id.add_new_icon_view).setVisibility(View.GONE);
                findViewById(R.id.add_new_start_separator).setVisibility(View.GONE);
                findViewById(R.id.add_new_end_separator).setVisibility(View.GONE);
                findViewById(R.id.add_new_icon_separator).setVisibility(View.GONE);
                findViewById(R.id.add_new_repeatedness).setVisibility(View.GONE);
                findViewById(R.id.add_new_repeatedness_divider).setVisibility(View.GONE);
                allowSubscriptionDivider.setVisibility(View.GONE);
                allowSubscriptionCheckBox.setVisibility(View.GONE);
                allDayDivider.setVisibility(View.GONE);
                allDayCheckBox.setVisibility(View.GONE);
            } else {
                titleTextView.setText(getResources().getString(R.string.edit_event));
            }
            // An existing image is loaded remotely through Utils.getImageLink. coverCropPath stays
            // empty, so saving without picking a new cover keeps the node's image.
            if (!editableNode.getImage().isEmpty()) {
                Picasso.with(this).load(Utils.getImageLink(editableNode.getImage())).into(coverImage);
                coverView.setVisibility(View.VISIBLE);
            }
        }
        // Labels are written last, so they show either the defaults or the edited node's times in
        // the "dd MMM yyyy, HH:mm" format.
        startTimeTextView.setText(DateUtils.timeInMillisToString(selectedStartTime, "dd MMM yyyy, HH:mm"));
        endTimeTextView.setText(DateUtils.timeInMillisToString(selectedEndTime, "dd MMM yyyy, HH:mm"));
    }

    /**
     * Replaces any "no icon" text with a 45dp square drawable pinned right and vertically
     * centered. The drawable is looked up by the smile's value as a resource name. A result of 0
     * means there is no such drawable, and the background is left as it was.
     */
    private void showIcon(SmileName smileName) {
        iconView.setText("");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(45), UiUtils.dpToPx(45));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        iconView.setLayoutParams(params);
        int resId = getResources().getIdentifier(smileName.getValue(), "drawable", DialogNetApplication.getInstance().getPackageName());
        if (resId != 0) {
            iconView.setBackgroundResource(resId);
        }
    }

    /**
     * Prefers the icon name in calendarIconNew and matches it against every SmileName value.
     * Otherwise it reads calendarIcon as a numeric id, matches a SmileId and maps it to a
     * SmileName. When nothing matches, selectedSmile keeps its default and no icon is drawn.
     */
    private void displayIcon(Node node) {
        if (!TextUtils.isEmpty(node.getCalendarIconNew())) {
            for (SmileName smileName : SmileName.values()) {
                if (smileName.getValue().equals(node.getCalendarIconNew())) {
                    selectedSmile = smileName;
                    showIcon(smileName);
                    return;
                }
            }
        } else {
            if (TextUtils.isEmpty(node.getCalendarIcon())) {
                return;
            }
            // Older nodes keep the icon as a numeric smile id
            try {
                for (SmileId smileId : SmileId.values()) {
                    if (smileId.getValue() == Integer.valueOf(node.getCalendarIcon())) {
                        selectedSmile = SmileUtils.getSmileNameBySmileId(smileId);
                        showIcon(selectedSmile);
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * One dialog is built once and reused for both the start and end rows. currentPicker decides
     * which field its result goes to.
     */
    private Dialog dateTimeDialog;
    private TimePicker timePicker;
    private DatePicker datePicker;

    private void initTimeDialog() {
        dateTimeDialog = new Dialog(this);
        dateTimeDialog.setContentView(R.layout.date_time_picker);
        dateTimeDialog.setTitle("");
        timePicker = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        datePicker = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker);
        dateTimeDialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the text from the raw picker values without zero padding. DatePicker
                // months count from 0, hence the + 1. For example, hour 9 and minute 5 give "9:5",
                // and month index 6 becomes month 7.
                String dateText = ((TimePicker) dateTimeDialog.findViewById(R.id.timePicker)).getCurrentHour() + ":"
                        + ((TimePicker) dateTimeDialog.findViewById(R.id.timePicker)).getCurrentMinute() + "  "
                        + ((DatePicker) dateTimeDialog.findViewById(R.id.datePicker)).getDayOfMonth() + "."
                        + (((DatePicker) dateTimeDialog.findViewById(R.id.datePicker)).getMonth() + 1) + "."
                        + ((DatePicker) dateTimeDialog.findViewById(R.id.datePicker)).getYear();
                long timestamp;
                try {
                    timestamp = DateUtils.stringToDate(dateText, "HH:mm dd.MM.yyyy").getTime();
                } catch (ParseException e) {
                    // An unparsable text falls back to midnight today instead of leaving the
                    // previous value.
                    timestamp = calendar.getTimeInMillis();
                }
                dateTimeDialog.dismiss();
                if (currentPicker.equals(START_TIME)) {
                    startTimeTextView.setText(DateUtils.timeInMillisToString(timestamp, "dd MMM yyyy, HH:mm"));
                    selectedStartTime = timestamp;
                } else {
                    endTimeTextView.setText(DateUtils.timeInMillisToString(timestamp, "dd MMM yyyy, HH:mm"));
                    selectedEndTime = timestamp;
                }
            }
        });
        dateTimeDialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dateTimeDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_new_cancel_button:
                UiUtils.hideSoftKeyboard(this);
                finish();
                break;
            case R.id.add_new_add_button:
                addMessage();
                break;
            // The pickers are pre-set from the currently selected time, so opening the dialog
            // shows the existing value instead of now.
            case R.id.add_new_start_text:
                currentPicker = START_TIME;
                Calendar calStart = Calendar.getInstance();
                calStart.setTimeInMillis(selectedStartTime);
                timePicker.setCurrentHour(calStart.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calStart.get(Calendar.MINUTE));
                datePicker.updateDate(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH));
                dateTimeDialog.show();
                break;
            case R.id.add_new_end_text:
                currentPicker = END_TIME;
                timePicker.setIs24HourView(true);
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTimeInMillis(selectedEndTime);
                timePicker.setCurrentHour(calEnd.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calEnd.get(Calendar.MINUTE));
                datePicker.updateDate(calEnd.get(Calendar.YEAR), calEnd.get(Calendar.MONTH), calEnd.get(Calendar.DAY_OF_MONTH));
                dateTimeDialog.show();
                break;
            case R.id.add_new_repeated_value:
                selectRepeatPeriod();
                break;
            case R.id.add_new_icon:
                changeIconGridVisibility();
                break;
            case R.id.add_new_browse_button:
                showImageDialog();
                break;
            // INVISIBLE keeps the cover area's space in the layout. Clearing both coverUri and
            // coverCropPath makes addMessage skip the image.
            case R.id.add_new_remove_button:
                coverImage.setImageDrawable(null);
                coverView.setVisibility(View.INVISIBLE);
                coverUri = null;
                coverCropPath = "";
                if (coverBitmap != null) {
                    coverBitmap.recycle();
                }
                if (editableNode != null) {
                    // In edit mode this is what actually removes the image, because addMessage
                    // only writes an image when coverCropPath is non-empty.
                    editableNode.setImage("");
                }
                break;
        }
    }

    private void showImageDialog() {
        // The tag must match the one onCreate looks up, so the listener can be attached again
        // after recreation.
        AddPhotoDialogFragment.newInstanse(this, activityStyle, this).show(getSupportFragmentManager(), "AddPhotoDialogFragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CROP_REQUEST_CODE:
                // On success CropActivity returns the cropped file path in the "path" extra, and
                // that file becomes the cover. Cancelling the crop still keeps the picked photo,
                // uncropped.
                if (resultCode == RESULT_OK) {
                    coverView.setVisibility(View.VISIBLE);
                    coverCropPath = data.getExtras().getString("path");
                    coverBitmap = BitmapFactory.decodeFile(coverCropPath);
                    coverImage.setImageBitmap(coverBitmap);
                } else if (resultCode == RESULT_CANCELED) {
                    showImageWithoutCropping();
                }
                break;
        }
    }

    private Bitmap coverBitmap;

    /**
     * Decodes coverUri in the background while the progress view is shown, and replaces and
     * recycles any earlier cover bitmap. Nothing happens without a coverUri, and exceptions from
     * starting the task are swallowed.
     */
    private void showImageWithoutCropping() {
        if (coverUri != null) {
            try {
                new UriToBitmapTask(this, coverUri, new UriToBitmapTask.UriToBitmapTaskListener() {

                    @Override
                    public void convertingStarted() {
                        showProgressDialog();
                    }

                    @Override
                    public void convertingFinished(Bitmap photo) {
                        hideProgressDialog();
                        if (coverBitmap != null) {
                            coverBitmap.recycle();
                        }
                        coverBitmap = photo;
                        if (photo != null) {
                            coverView.setVisibility(View.VISIBLE);
                            // Bitmaps of 2048 or more on either side are halved before display,
                            // and the full-size original is recycled. For example, 3000x4000
                            // becomes 1500x2000, while 2000x1500 is shown as is.
                            if (photo.getWidth() < 2048 && photo.getHeight() < 2048) {
                                coverImage.setImageBitmap(photo);
                            } else {
                                coverBitmap = Bitmap.createScaledBitmap(photo, photo.getWidth() / 2, photo.getHeight() / 2,
                                        true);
                                photo.recycle();
                                coverImage.setImageBitmap(coverBitmap);
                            }
                            // The cover path is resolved from the URI. If it has no .jpg, .jpeg or
                            // .png in it, the bitmap is written to a file, and savingFinished
                            // replaces coverCropPath with that file's path.
                            coverCropPath = Utils.getRealPathFromURI(AddNewItemActivity.this, coverUri);
                            if (!coverCropPath.contains(".jpg") && !coverCropPath.contains(".jpeg") && !coverCropPath.contains(".png")) {
                                new BitmapToFileTask(coverBitmap, AddNewItemActivity.this).execute();
                            }
                        }
                    }
                }).execute();
            } catch (Exception e) {
            }
        }
    }

    private void selectRepeatPeriod() {
        // The display labels and R.array.repeatedness4server are parallel arrays. The tapped index
        // picks the label to show and the server value to store, so the third label stores the
        // third server value.
        final String[] items = this.getResources().getStringArray(R.array.repeatedness);
        new AlertDialog.Builder(this).setTitle(R.string.repeat).setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] serverItems = getResources().getStringArray(R.array.repeatedness4server);
                repeatPeriod = serverItems[which];
                repeatedTextView.setText(items[which]);
            }
        }).create().show();
    }

    /**
     * Toggles the icon grid and hides the soft keyboard through the title field's window token, so
     * the keyboard does not cover the grid.
     */
    private void changeIconGridVisibility() {
        isGridVisible = !isGridVisible;
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
        if (isGridVisible) {
            gridView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: empty title, then a zero time, then a start after the end. The first
     * failure shows a toast and nothing is sent. Equal start and end pass; for example, a start of
     * 10:00 and an end of 09:00 is rejected.
     */
    private void addMessage() {
        if (titleText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.empty_title_error, Toast.LENGTH_SHORT).show();
        } else if (selectedStartTime == 0l || selectedEndTime == 0l) {
            Toast.makeText(this, R.string.select_event_time, Toast.LENGTH_SHORT).show();
        } else if (selectedStartTime > selectedEndTime) {
            Toast.makeText(this, R.string.error_start_end_time, Toast.LENGTH_SHORT).show();
        } else {
            UiUtils.hideSoftKeyboard(this);
            Node node;
            if (editableNode != null) {
                // Edit mode writes onto the passed node itself. A new node gets its parent id from
                // the node extra.
                node = editableNode;
            } else {
                node = new Node();
                node.setParentId(currentNode.getId());
            }
            node.setOwner(User.getCurrent().getUserName());
            node.setTitle(titleText.getText().toString());
            // The title text is stored as both the title and the node name.
            node.setNodeName(titleText.getText().toString());
            node.setText(messageText.getText().toString());
            node.setHide(false);
            node.setCommentable(allowCommentCheckBox.isChecked());
            if (type.equals("docArticle")) {
                node.setType("docArticle");
                // Articles carry no chosen times and take the moment of saving as their start
                // date.
                node.setStartDate(new Date());
            } else {
                if (selectedSmile != null) {
                    // The icon is written in both the numeric id form and the name form that
                    // displayIcon reads back, NO_SMILE included.
                    node.setIcon(String.valueOf(SmileUtils.getSmileIdBySmileName(selectedSmile).getValue()));
                    node.setCalendarIconNew(selectedSmile.getValue());
                }
                if (selectedStartTime != 0l) {
                    node.setStartDate(new Date(selectedStartTime));
                } else {
                    node.setStartDate(new Date());
                }
                if (selectedEndTime != 0l) {
                    node.setEndDate(new Date(selectedEndTime));
                } else {
                    node.setEndDate(new Date());
                }
                node.setRepeatedness(repeatPeriod);
                node.setType("docEvent");
                node.setSubscription(allowSubscriptionCheckBox.isChecked() ? "1" : "0");
                // The all-day box drives both hide flags.
                node.setHideStartTime(allDayCheckBox.isChecked());
                node.setHideEndTime(allDayCheckBox.isChecked());
            }
            if (!coverCropPath.isEmpty()) {
                node.setImage(coverCropPath);
            }
            if (editableNode != null) {
                editNode(node);
            } else {
                addNode(node);
            }
            // Marks this send, so the following onUpdateFinished closes the form with RESULT_OK.
            isSendAction = true;
        }
    }

    @Override
    protected void onUpdateFailed() {
    }

    @Override
    protected void onUpdateFinished(String type) {
        // Only a send started by addMessage ends the screen. The flag is cleared first, so a later
        // update does not finish it again.
        if (isSendAction) {
            isSendAction = false;
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The grid is closed first. Each item is a SmileName supplied by IconAdapter.
        changeIconGridVisibility();
        selectedSmile = (SmileName) gridView.getItemAtPosition(position);
        // The "no icon" choice shows text at wrap-content size instead of a 45dp drawable.
        if (selectedSmile == SmileName.NO_SMILE) {
            iconView.setText(getString(R.string.no_icon));
            iconView.setBackgroundResource(0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            iconView.setLayoutParams(params);
        } else {
            showIcon(selectedSmile);
        }
    }

    private void openCropScreen(String photoPath) {
        // The photo's file path is passed in the "URI" extra together with the style. The cropped
        // result comes back to onActivityResult under CROP_REQUEST_CODE.
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("URI", photoPath);
        intent.putExtra("node_style", activityStyle);
        startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    @Override
    public void savingStarted() {
        showProgressDialog();
    }

    @Override
    public void savingFinished(String photoPath) {
        hideProgressDialog();
        coverCropPath = photoPath;
        if (isCropping) {
            isCropping = false;
            openCropScreen(photoPath);
        }
    }

    @Override
    public void onPhotoSelected(String path) {
        // The picked file path is wrapped as a file URI, which both image paths decode from. The
        // user is then asked whether to crop.
        coverUri = Uri.fromFile(new File(path));
        showCropDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back. The cover area is saved as a
        // visibility int, so a removed cover stays hidden after recreation.
        outState.putParcelable("coverUri", coverUri);
        outState.putString("repeatPeriod", repeatPeriod);
        outState.putLong("selectedStartTime", selectedStartTime);
        outState.putLong("selectedEndTime", selectedEndTime);
        outState.putSerializable("selectedIcon", selectedSmile);
        outState.putString("coverCropPath", coverCropPath);
        outState.putInt("coverView", coverView.getVisibility());
        outState.putSerializable("notificationNode", notificationNode);
        outState.putBoolean("allow_comments", allowCommentCheckBox.isChecked());
        outState.putBoolean("allow_subscriptions", allowSubscriptionCheckBox.isChecked());
        outState.putBoolean("all_day", allDayCheckBox.isChecked());
    }

    private void showCropDialog() {
        try {
            // The tag matches the one onCreate uses to attach this listener again. Exceptions from
            // showing the dialog are swallowed.
            ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_crop), activityStyle, this).show(getSupportFragmentManager(),
                    "ConfirmDialogFragment");
        } catch (Exception e) {
        }
    }

    private void doCrop() {
        try {
            // Set before the asynchronous decode starts, so the BitmapToFileTask started below
            // reaches savingFinished with cropping requested. A null bitmap ends the chain there.
            isCropping = true;
            new UriToBitmapTask(this, coverUri, new UriToBitmapTask.UriToBitmapTaskListener() {

                @Override
                public void convertingStarted() {
                    showProgressDialog();
                }

                @Override
                public void convertingFinished(Bitmap bmp) {
                    hideProgressDialog();
                    if (bmp != null) {
                        new BitmapToFileTask(bmp, AddNewItemActivity.this).execute();
                    }
                }
            }).execute();
        } catch (Exception e) {
            Log.e(TAG, "Error cropping image.");
        }
    }

    @Override
    public void onConfirmOk() {
        // The same confirm callback serves a pending notification, which triggers updateData, or
        // otherwise the crop confirmation, which starts doCrop.
        if (notificationNode != null) {
            updateData();
        } else {
            doCrop();
        }
    }

    @Override
    public void onConfirmCancel() {
        // Declining the crop still keeps the picked photo, shown uncropped.
        showImageWithoutCropping();
    }
}
