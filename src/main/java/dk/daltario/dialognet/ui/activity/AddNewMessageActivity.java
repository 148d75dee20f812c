/*
 * Screen for writing a new message or editing an existing node. It reads the parent id, parent
 * type, style and an optional node to edit from the launching intent, fills the form, and lets the
 * user toggle importance and pick one of four colours. On the add button it validates the title,
 * the text and, for common users, the name, then builds or updates a Node and passes it to addNode
 * or editNode. The fields isImportant, selectedColor, isSendAction and notificationNode are saved
 * in onSaveInstanceState and read back in onCreate before the views are set up, so a recreated
 * screen keeps the user's choices. isSendAction is set when a node is sent and is cleared in
 * onUpdateFinished, which then finishes the screen with RESULT_OK.
 */
package dk.daltario.dialognet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.ValidationUtils;

public class AddNewMessageActivity extends BaseActivity implements View.OnClickListener, ConfirmDialogFragment.ConfirmDialogListener {
    private EditText nameText;
    private EditText titleText;
    private EditText messageText;

    private ImageView importantImage;

    private Button redColor;
    private Button yellowColor;
    private Button greenColor;
    private Button greyColor;

    /**
     * Node from the editable_node extra; when it is non-null the form edits this node in place
     * instead of creating a new one.
     */
    private Node editableNode;

    /**
     * Flipped only by changeImportance, which also swaps the icon, so the flag and the icon must
     * change together.
     */
    private boolean isImportant;

    /**
     * Elapsed-realtime value of the last accepted add tap. It starts at zero, so the first tap
     * passes unless the device booted less than five seconds earlier.
     */
    private long mLastClickTime;
    private long parentId;
    /**
     * Replaced in onCreate by the intent's type extra. "docChat" gives new nodes the type
     * message_type, and on edit any value other than "docMessage" hides the title, importance and
     * colour rows.
     */
    private String parentType = "docMessage";
    /**
     * Here it is only saved and restored; onConfirmOk calls updateData only while it is non-null.
     */
    private PushItem notificationNode;
    /**
     * Set once a node is handed off for saving; onUpdateFinished closes the screen only while it
     * is true.
     */
    private boolean isSendAction = false;
    public static final int REQUEST_CODE = 0;

    private NodeStyle activityStyle;
    /**
     * One of the four palette values; getColorToSend turns any other value into a null colour.
     * Grey is the default.
     */
    private String selectedColor = "#888888";

    public static final String MESSAGE = "message";

    public static final String IMPORTANCE = "importance";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_message);

        initProgressView();

        // getExtras() is dereferenced without a check, so the launching intent must carry extras.
        parentId = getIntent().getExtras().getLong("parent_id");
        parentType = getIntent().getExtras().getString("type");
        // node_style must be supplied, because initViews reads its title and colour without a null
        // check.
        activityStyle = (NodeStyle) getIntent().getExtras().getSerializable("node_style");
        if(getIntent().getExtras().getSerializable("editable_node") != null)
            editableNode = (Node)getIntent().getExtras().getSerializable("editable_node");

        if (savedInstanceState != null) {
            // After recreation the dialog fragment is found by its tag and this activity is set as
            // its listener again, so its callbacks reach this screen.
            ConfirmDialogFragment confirmDialogFragment = (ConfirmDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialogFragment != null) {
                confirmDialogFragment.setListener(this);
            }
            notificationNode = (PushItem) savedInstanceState.getSerializable("notificationNode");
            isImportant = savedInstanceState.getBoolean("isImportant", false);
            // These are restored before initViews, so the palette and the edit branch see the
            // saved colour and importance rather than the node's values.
            selectedColor = savedInstanceState.getString("selectedColor");
            isSendAction = savedInstanceState.getBoolean("isSendAction");
        }

        initViews(savedInstanceState);
    }

    @Override
    protected void initProgressView() {
        progressView = findViewById(R.id.progress_container);
    }

    private void initViews(Bundle savedInstanceState) {
        View titleBar = findViewById(R.id.message_title_bar);
        // The title bar is tinted only when a style with a valid colour is given. On tablets the
        // rounded drawable is multiplied by the colour; on phones the bar colour is set directly.
        if (activityStyle != null && ValidationUtils.validateColor(activityStyle.getColor())) {
            if(UiUtils.isTabletDevice(this)) {
                Drawable titleBg = UiUtils.getDrawable(this, R.drawable.title_round_corners_shape);
                titleBg.setColorFilter(Color.parseColor(activityStyle.getColor()), PorterDuff.Mode.MULTIPLY);
                UiUtils.setBackground(titleBar, titleBg);
            } else {
                titleBar.setBackgroundColor(Color.parseColor(activityStyle.getColor()));
            }
        }
        View contentBar = findViewById(R.id.message_content_bar);
        if(UiUtils.isTabletDevice(this)) {
            Drawable contentBg = UiUtils.getDrawable(this, R.drawable.content_round_corner_shape);
            UiUtils.setBackground(contentBar, contentBg);
        } else {
            contentBar.setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        Button cancel = (Button) findViewById(R.id.message_cancel_button);
        cancel.setOnClickListener(this);
        Button done = (Button) findViewById(R.id.message_add_button);
        done.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.message_add_title);
        title.setText(activityStyle.getTitle());

        nameText = (EditText) findViewById(R.id.common_user_name);
        titleText = (EditText) findViewById(R.id.message_add_new_title);
        messageText = (EditText) findViewById(R.id.message_add_new_text);
        importantImage = (ImageView) findViewById(R.id.message_impotrant);
        importantImage.setOnClickListener(this);

        // Pre-invert so that changeImportance() draws the icon for the current state
        isImportant = !isImportant;
        // Example: a restored isImportant of true becomes false, so changeImportance shows
        // ic_important_pre and flips it back to true. A fresh screen goes false, true, then
        // ic_important_nor and false.
        changeImportance();

        // On a white style the buttons and the title turn grey so they stay readable.
        if (Color.parseColor(activityStyle.getColor()) == getResources().getColor(R.color.white)) {
            cancel.setTextColor(getResources().getColor(R.color.gray));
            done.setTextColor(getResources().getColor(R.color.gray));
            title.setTextColor(getResources().getColor(R.color.gray));
        }

        // The name field is shown only to common users, matching the name check in addMessage.
        if (!User.getCurrent().isCommonUser()) nameText.setVisibility(View.GONE);

        if (editableNode != null) {
            titleText.setText(editableNode.getTitle());
            // Moves the cursor to the end of the prefilled text.
            titleText.setSelection(titleText.length());
            messageText.setText(editableNode.getPlainText());
            messageText.setSelection(messageText.length());
            // A recreated screen keeps the colour and importance restored in onCreate.
            if (savedInstanceState == null && editableNode.getColor() != null) {
                selectedColor = editableNode.getColor();
            }

            // One call flips the unimportant state set above to important. It is skipped when the
            // title is empty.
            if (savedInstanceState == null && !editableNode.getTitle().isEmpty() && editableNode.isImportant()) {
                changeImportance();
            }

            title.setText(R.string.edit_message);
            done.setText(R.string.save);

            // Edits of anything other than a docMessage are shown as comments, with only the text
            // field left visible.
            if (!parentType.equals("docMessage")) {
                title.setText(R.string.edit_comment);
                findViewById(R.id.message_important_container).setVisibility(View.GONE);
                findViewById(R.id.message_color_container).setVisibility(View.GONE);
                findViewById(R.id.message_add_new_title).setVisibility(View.GONE);
                findViewById(R.id.message_text_bottom_divider).setVisibility(View.GONE);
                findViewById(R.id.message_prelast_bottom_divider).setVisibility(View.GONE);
                findViewById(R.id.message_last_bottom_divider).setVisibility(View.GONE);
            }
        }

        // Runs last, so the palette reflects the final selectedColor from the saved state, the
        // node or the default.
        initColorPalette();
    }

    private void initColorPalette() {
        greyColor = (Button) findViewById(R.id.messageGreyColor);
        redColor = (Button) findViewById(R.id.messageRedColor);
        yellowColor = (Button) findViewById(R.id.messageYellowColor);
        greenColor = (Button) findViewById(R.id.messageGreenColor);

        greyColor.setOnClickListener(this);
        redColor.setOnClickListener(this);
        yellowColor.setOnClickListener(this);
        greenColor.setOnClickListener(this);

        resetColorPalette();

        // Maps selectedColor back to its button. Any unknown value falls through to greySelected,
        // which also resets selectedColor to "#888888".
        if (selectedColor.equals("#fb6b4f")) {
            redSelected();
        } else if (selectedColor.equals("#f8db54")) {
            yellowSelected();
        } else if (selectedColor.equals("#b6d043")) {
            greenSelected();
        } else {
            greySelected();
        }
    }

    /**
     * All four buttons are cleared before one is checked, so at most one colour ever shows as
     * checked.
     */
    private void resetColorPalette() {
        greyColor.setBackgroundResource(R.drawable.checkbox_gray_unchecked);
        redColor.setBackgroundResource(R.drawable.checkbox_red_unchecked);
        yellowColor.setBackgroundResource(R.drawable.checkbox_yellow_unchecked);
        greenColor.setBackgroundResource(R.drawable.checkbox_green_unchecked);
    }

    @Override
    public void onPause() {
        super.onPause();
        UiUtils.hideSoftKeyboard(messageText, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_cancel_button:
                finish();
                break;
            case R.id.message_add_button:
                // Ignore repeated taps within 5 seconds
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 5000) {
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Both text fields may hold focus, so the keyboard is hidden for each of them.
                    UiUtils.hideSoftKeyboard(messageText, this);
                    UiUtils.hideSoftKeyboard(titleText, this);

                    addMessage();
                }
                break;
            case R.id.message_impotrant:
                changeImportance();
                break;
            case R.id.messageGreyColor:
                greySelected();
                break;
            case R.id.messageRedColor:
                redSelected();
                break;
            case R.id.messageYellowColor:
                yellowSelected();
                break;
            case R.id.messageGreenColor:
                greenSelected();
                break;
            default:
                break;
        }
    }

    /**
     * Each selector follows the same order: clear all, store the hex value, then check its own
     * button.
     */
    private void greenSelected() {
        resetColorPalette();
        selectedColor = "#b6d043";
        greenColor.setBackgroundResource(R.drawable.checkbox_green_checked);
    }

    private void yellowSelected() {
        resetColorPalette();
        selectedColor = "#f8db54";
        yellowColor.setBackgroundResource(R.drawable.checkbox_yellow_checked);
    }

    private void redSelected() {
        resetColorPalette();
        selectedColor = "#fb6b4f";
        redColor.setBackgroundResource(R.drawable.checkbox_red_checked);
    }

    private void greySelected() {
        resetColorPalette();
        selectedColor = "#888888";
        greyColor.setBackgroundResource(R.drawable.checkbox_gray_checked);
    }

    private void addMessage() {
        // The checks run in the order title, text, name. The first one that fails shows its toast
        // and nothing is sent. A title of only spaces passes, because isEmpty does not trim.
        if (titleText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.empty_title_error, Toast.LENGTH_SHORT).show();
        } else if (messageText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.empty_text_error, Toast.LENGTH_SHORT).show();
        } else if (User.getCurrent().isCommonUser() && TextUtils.isEmpty(nameText.getText())) {
            Toast.makeText(this, R.string.empty_name_error, Toast.LENGTH_SHORT).show();
        } else {
            // Set before the hand-off so that onUpdateFinished knows to close the screen.
            isSendAction = true;

            if (editableNode != null) {
                // The node name and the title both take the title text.
                editableNode.setNodeName(titleText.getText().toString());
                editableNode.setTitle(titleText.getText().toString());
                editableNode.setText(messageText.getText().toString());
                editableNode.setColor(getColorToSend(selectedColor));
                editableNode.setImportant(isImportant);

                editNode(editableNode);
            } else {
                // Becomes an empty string when the name field is blank; it is used only for common
                // users.
                String ownerName = TextUtils.isEmpty(nameText.getText()) ? "" : nameText.getText().toString();

                Node node = new Node();
                node.setParentId(parentId);
                node.setNodeName(titleText.getText().toString());
                node.setTitle(titleText.getText().toString());
                node.setColor(getColorToSend(selectedColor));
                node.setImportant(isImportant);
                node.setText(messageText.getText().toString());
                // Non-common users are recorded under their account name, common users under the
                // name they typed.
                node.setOwner(!User.getCurrent().isCommonUser() ? User.getCurrent().getUserName() : ownerName);

                // Only "docChat" gives message_type; every other value, including a null type,
                // gives docMessage.
                if (parentType != null && parentType.equals("docChat")) {
                    node.setType("message_type");
                } else {
                    node.setType("docMessage");
                }

                node.setHide(false);
                Log.d("HOTFIX", "color:" + node.getColor());
                addNode(node);
            }
        }
    }

    /**
     * Returns the value only if it is one of the four palette colours, otherwise null. For example
     * "#888888" comes back unchanged, while "#123456" gives null.
     */
    private String getColorToSend(String selectedColor) {
        if (!selectedColor.equals("#fb6b4f") &&
                !selectedColor.equals("#b6d043") &&
                !selectedColor.equals("#f8db54") &&
                !selectedColor.equals("#888888")) return null;
        return selectedColor;
    }

    /**
     * Draws the icon for the state being switched to, then flips the flag: false shows
     * ic_important_pre and becomes true.
     */
    private void changeImportance() {
        if (isImportant) {
            importantImage.setImageResource(R.drawable.ic_important_nor);
        } else {
            importantImage.setImageResource(R.drawable.ic_important_pre);
        }
        isImportant = !isImportant;
    }

    @Override
    public void onUpdateFinished(String type) {
        // The keyboard is hidden on every update, but the screen closes only after its own send.
        UiUtils.hideSoftKeyboard(this);
        if (isSendAction) {
            // Cleared before finishing, so a second callback does not set the result again.
            isSendAction = false;
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onConfirmOk() {
        // A confirmation only triggers updateData when a notification item is held.
        if (notificationNode != null) {
            updateData();
        }
    }

    @Override
    public void onConfirmCancel() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same keys that onCreate reads back when the screen is recreated.
        outState.putSerializable("notificationNode", notificationNode);
        outState.putBoolean("isImportant", isImportant);
        outState.putString("selectedColor", selectedColor);
        outState.putBoolean("isSendAction", isSendAction);
    }
}
