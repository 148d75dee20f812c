package dk.daltario.dialognet.ui.dialog;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

/** Add media dialog base class. These dialogs could get result from the user activity. */
public abstract class AddDialogFragment extends DialogFragment {
    /**
     * Process activity result.
     * @param requestCode activity request code.
     * @param data activity result data.
     */
    public void processActivityResult(int requestCode, Intent data) {}
}
