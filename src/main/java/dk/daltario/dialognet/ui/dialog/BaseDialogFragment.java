/*
 * A subclass overrides onCreateDialog, calls super to get a prepared Dialog, then fills it; the
 * dialog field lets it reach the dialog outside onCreateDialog too.
 */
package dk.daltario.dialognet.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

/**
 * Base of the app's dialog fragments. onCreateDialog makes a title-less dialog with a transparent
 * window background that a tap outside does not close, and keeps it in dialog, so that a subclass
 * calls super first and then sets its own content view.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        // Must come before any content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the content layout draw its own shape, with no
        // default frame around it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only outside taps are ignored; the back key can still cancel, because the dialog stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
