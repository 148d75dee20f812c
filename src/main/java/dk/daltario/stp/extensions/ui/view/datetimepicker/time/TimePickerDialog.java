/*
 * newInstance puts the starting time and the 12/24-hour choice in the fragment arguments and keeps
 * the listener in a field. onCreateDialog builds a RadialPickerLayout from those arguments and
 * places it in an AlertDialog. The dialog's OK handler reads the hours and minutes back from the
 * layout and passes them to the listener.
 */
package dk.daltario.stp.extensions.ui.view.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog for picking a time of day, built on the platform's TimePicker (inside a
 * RadialPickerLayout). OK reports the time to the listener; cancel reports nothing.
 */
public class TimePickerDialog extends DialogFragment {
    /**
     * Argument keys written by newInstance and read in onCreateDialog.
     */
    private static final String KEY_HOUR_OF_DAY = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_IS_24_HOUR_VIEW = "is_24_hour_view";

    /**
     * Receives the picked time.
     */
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener onTimeSetListener;
    private RadialPickerLayout radialPickerLayout;

    /**
     * A dialog that opens at the given time, showing 24 hours or AM/PM.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener onTimeSetListener,
                                               int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog timePickerDialog = new TimePickerDialog();
        timePickerDialog.onTimeSetListener = onTimeSetListener;
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR_OF_DAY, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        args.putBoolean(KEY_IS_24_HOUR_VIEW, is24HourMode);
        timePickerDialog.setArguments(args);
        return timePickerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A new layout each time the dialog is created; the field holds the current one for the OK
        // handler.
        radialPickerLayout = new RadialPickerLayout(getActivity());
        radialPickerLayout.setIs24HourView(args.getBoolean(KEY_IS_24_HOUR_VIEW));
        // hourOfDay is 0-23 even in AM/PM mode; for example, 15 shows as 3 PM.
        radialPickerLayout.setTime(args.getInt(KEY_HOUR_OF_DAY), args.getInt(KEY_MINUTE));

        return new AlertDialog.Builder(getActivity())
                .setView(radialPickerLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // With no listener, OK only closes the dialog; the values come from the
                        // getters, which include a value still being typed.
                        if (onTimeSetListener != null) {
                            onTimeSetListener.onTimeSet(radialPickerLayout,
                                    radialPickerLayout.getHours(), radialPickerLayout.getMinutes());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
