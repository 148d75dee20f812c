/*
 * A yes/no dialog fragment that shows a title, optional text, a styled OK button and, unless only
 * OK is requested, a cancel button. Each click reports to a ConfirmDialogListener. The static
 * factories store the title, text, labels and style through setData before the fragment is shown.
 * onCreateDialog builds the window from those fields, or from the Bundle that onSaveInstanceState
 * filled when the fragment is recreated. The listener is not kept in that Bundle, so both click
 * handlers check it for null.
 */
package dk.daltario.dialognet.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.ValidationUtils;

/**
 * Makes yes/no dialog for user to click
 *
 * @see android.support.v4.app.DialogFragment
 */
public class ConfirmDialogFragment extends DialogFragment {


    public final static String TAG = "ConfirmDialogFragment";
    public final static String CALLBACK = "callback";
    /**
     * Set as view tags on the OK and cancel buttons, so a tag read from a clicked view tells which
     * of the two it is.
     */
    public static final Integer POSITIVE = 1;
    public static final Integer NEGATIVE = 0;
    private ConfirmDialogListener listener;
    private String title;
    private String text;
    private String negativeText;
    private String positiveText;
    private NodeStyle nodeStyle;
    /**
     * Read in onCreateDialog, so it must be set before the dialog is created; after recreation the
     * saved value is used instead.
     */
    private boolean onlyOkButton = false;
    private Dialog dialog;


    public interface ConfirmDialogListener {
        public void onConfirmOk();
        public void onConfirmCancel();
    }


    /**
     * Passing "" as text leaves the text field null, because setData skips empty strings; the
     * layout's own text then stays in the dialog.
     */
    public static ConfirmDialogFragment newInstanse(String title, ConfirmDialogListener listener) {
        ConfirmDialogFragment  dialog = new ConfirmDialogFragment();
        dialog.setListener(listener);
        dialog.setData(title, "", null, null, null);
        return dialog;
    }


    public static ConfirmDialogFragment newInstanse(String title, NodeStyle nodeStyle, ConfirmDialogListener listener) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setListener(listener);
        dialog.setData(title, "", null, null, nodeStyle);
        return dialog;
    }


    public static ConfirmDialogFragment newInstanse(String title, String text, ConfirmDialogListener listener) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setListener(listener);
        dialog.setData(title, text, null, null, null);
        return dialog;
    }


    public static ConfirmDialogFragment newInstanse(String title, NodeStyle nodeStyle, String text, ConfirmDialogListener listener) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setListener(listener);
        dialog.setData(title, text, null, null, nodeStyle);
        return dialog;
    }


    /**
     * Either label may be null; setData then falls back to the app's ok or cancel string.
     */
    public static ConfirmDialogFragment newInstanse(String title, ConfirmDialogListener listener, String positiveText, String negativeText) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setListener(listener);
        dialog.setData(title, "", positiveText, negativeText, null);
        return dialog;
    }


    public static ConfirmDialogFragment newInstanse(String title, String text, ConfirmDialogListener listener, String positiveText, String negativeText) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setListener(listener);
        dialog.setData(title, text, positiveText, negativeText, null);
        return dialog;
    }


    public void setOnlyOkButton(boolean onlyOkButton) {
        this.onlyOkButton = onlyOkButton;
    }


    /**
     * Not saved in onSaveInstanceState, so after the fragment is recreated the listener stays null
     * until this is called again.
     */
    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }


    /**
     * An empty title or text and a null style leave the current field unchanged (null on a new
     * instance), while a null button label is replaced by a resource string, so both labels are
     * always non-null after this call.
     */
    private void setData(String title, String text, String positive, String negative, NodeStyle nodeStyle) {
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
        }
        if (!TextUtils.isEmpty(text)) {
            this.text = text;
        }
        if(positive != null) {
            this.positiveText = positive;
        } else {
            this.positiveText = DialogNetApplication.getInstance().getResources().getString(R.string.ok);
        }
        if(negative != null) {
            this.negativeText = negative;
        } else {
            this.negativeText = DialogNetApplication.getInstance().getResources().getString(R.string.cancel);
        }
        if (nodeStyle != null) {
            this.nodeStyle = nodeStyle;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restored values replace everything the factory set, because the factory-set fields are
        // lost when the system recreates the fragment.
        if (savedInstanceState != null) {
            text = savedInstanceState.getString("text");
            positiveText = savedInstanceState.getString("positiveText");
            negativeText = savedInstanceState.getString("negativeText");
            title = savedInstanceState.getString("title");
            nodeStyle = (NodeStyle) savedInstanceState.getSerializable("nodeStyle");
            onlyOkButton = savedInstanceState.getBoolean("onlyOkButton");
        }

        dialog = new Dialog(this.getActivity());
        // Window features must be requested before setContentView adds content, so this line must
        // come first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(R.layout.notification_dialog);
        dialog.setCanceledOnTouchOutside(false);
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame around it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        //Setting buttons to the dialog
        ViewGroup notificationActionsView = (ViewGroup) dialog.findViewById(R.id.notificationActionView);

        TextView notificationDataTitle = (TextView) dialog.findViewById(R.id.title);
        // An empty title or text keeps whatever the layout defines rather than blanking the view.
        if (!TextUtils.isEmpty(title)) {
            notificationDataTitle.setText(title);
        }

        TextView notificationDataText = (TextView) dialog.findViewById(R.id.text);
        if (!TextUtils.isEmpty(text)) {
            notificationDataText.setText(text);
        }


        // One LayoutParams object is shared by both buttons; the 10-pixel side margins are raw
        // pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);

        int color = getResources().getColor(R.color.default_dialog_list_title_color);
        // The default colour is replaced only when a style exists and
        // ValidationUtils.validateColor accepts its colour string, so Color.parseColor only
        // receives strings that passed that check.
        if (nodeStyle != null && ValidationUtils.validateColor(nodeStyle.getColor())) {
            color = Color.parseColor(nodeStyle.getColor());
        }
        Button okButton = new ButtonShapeClass(this.getActivity(), positiveText, color);
        okButton.setTag(POSITIVE);
        okButton.setText(positiveText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs. Any exception from either call
                // is caught here and goes no further.
                try {
                    dismiss();
                    if (listener != null) {
                        listener.onConfirmOk();
                    }
                } catch (Exception e) {
                }
            }
        });
        // dpToPx turns 120 dp into pixels, so the button width scales with screen density.
        okButton.setWidth(UiUtils.dpToPx(120));
        okButton.setTextSize(16f);
        okButton.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(5), UiUtils.dpToPx(10), UiUtils.dpToPx(5));
        notificationActionsView.addView(okButton, params);

        // The cancel button is added after OK, so it appears second in the action row.
        if (!onlyOkButton) {
            Button cancelButton = new ButtonShapeClass(this.getActivity(), negativeText, getResources().getColor(R.color.cancel_button));
            cancelButton.setTag(NEGATIVE);
            cancelButton.setText(negativeText);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike OK, cancel notifies the listener before dismissing.
                    if (listener != null) {
                        listener.onConfirmCancel();
                    }
                    dismiss();
                }
            });
            cancelButton.setWidth(UiUtils.dpToPx(120));
            cancelButton.setTextSize(16f);
            cancelButton.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(5), UiUtils.dpToPx(10), UiUtils.dpToPx(5));
            notificationActionsView.addView(cancelButton, params);
        }

        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("text", text);
        outState.putString("positiveText", positiveText);
        outState.putString("negativeText", negativeText);
        outState.putString("title", title);
        outState.putSerializable("nodeStyle", nodeStyle);
        // Stored as a boxed Boolean, which getBoolean reads back under the same key in
        // onCreateDialog.
        outState.putSerializable("onlyOkButton", onlyOkButton);
    }
}
