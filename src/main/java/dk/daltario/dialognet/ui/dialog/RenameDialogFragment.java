/*
 * A dialog that asks for a new name, pre-filled with the given text, which also serves as its
 * title. Its OK button reports the edited text and its cancel button reports a cancel, each
 * through a RenameDialogListener. Title, text and type survive recreation through the saved
 * Bundle; the listener does not.
 */
package dk.daltario.dialognet.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.daltario.dialognet.R;

/**
 * Asks for a new name and reports OK, with the entered text, or cancel.
 */
public class RenameDialogFragment extends BaseDialogFragment {

    public final static String TAG = "RenameDialogFragment";
    public final static String CALLBACK = "callback";
    private RenameDialogListener listener;
    private String text;
    private String title;
    private String type;

    /**
     * The same text string becomes both the title and the initial edit text; type is only carried
     * through save and restore.
     */
    public static RenameDialogFragment newInstanse(String text, String type, RenameDialogListener listener) {
        RenameDialogFragment dialog = new RenameDialogFragment();
        dialog.setListener(listener);
        dialog.setData(text, type);
        return dialog;
    }

    public void setListener(RenameDialogListener listener) {
        this.listener = listener;
    }

    private void setData(String text, String type) {
        this.title = text;
        this.type = type;
        this.text = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            type = savedInstanceState.getString("type");
            text = savedInstanceState.getString("text");
        }

        dialog.setContentView(R.layout.dialog_rename);

        final EditText changeNameText = ((EditText) dialog.findViewById(R.id.change_name_text));
        changeNameText.setText(text);
        // Puts the cursor after the last character; text must be non-null here, or length()
        // throws.
        changeNameText.setSelection(text.length());


        TextView changeNameTitle = ((TextView) dialog.findViewById(R.id.change_name_title));
        changeNameTitle.setText(title);

        Button leftButton = ((Button) dialog.findViewById(R.id.confirm_left_button));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal happens only inside the listener check, so with no listener neither
                // button closes the dialog.
                if (listener != null) {
                    // The entered text is passed as it is, including an empty string; no check is
                    // made here.
                    listener.onChangeOk(changeNameText.getText().toString());
                    dismiss();
                }
            }

        });

        Button rightButton = (Button) dialog.findViewById(R.id.confirm_right_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onChangeCancel();
                    dismiss();
                }
            }
        });

        return this.dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved text is the initial text given at creation, not the current contents of the
        // edit field.
        outState.putString("title", title);
        outState.putString("type", type);
        outState.putString("text", text);
    }


    public interface RenameDialogListener {
        void onChangeOk(String text);
        void onChangeCancel();
    }
}
