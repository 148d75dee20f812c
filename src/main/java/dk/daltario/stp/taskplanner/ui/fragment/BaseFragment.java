package dk.daltario.stp.taskplanner.ui.fragment;

import android.support.v4.app.DialogFragment;

/**
 * Base of the task planner's fragments. A DialogFragment, so each screen can be placed in a
 * container or shown as a dialog.
 */
public class BaseFragment extends DialogFragment {
}
