/*
 * newInstance stores the starting day in the fragment arguments and keeps the listener in a field.
 * onCreateDialog builds a DatePicker from those arguments and wraps it in an AlertDialog, and
 * onStart tints the dialog's buttons. Only the day is in the arguments; the listener and theme
 * colour live only in instance fields.
 */
package dk.daltario.stp.extensions.ui.view.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Dialog for picking a day, built on the platform's DatePicker. OK reports the day to the
 * listener (month 0-based, as in Calendar); cancel reports nothing. setColorTheme colours the
 * dialog's buttons.
 */
public class DatePickerDialog extends DialogFragment {
    /**
     * Argument keys for the starting day, written in newInstance and read in onCreateDialog.
     */
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    /**
     * Receives the picked day.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener onDateSetListener;
    private boolean hasColorTheme;
    private int colorTheme;
    private DatePicker datePicker;

    /**
     * A dialog that opens on the given day (month 0-based).
     */
    public static DatePickerDialog newInstance(OnDateSetListener onDateSetListener,
                                               int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog datePickerDialog = new DatePickerDialog();
        // The listener may be null; OK then only closes the dialog.
        datePickerDialog.onDateSetListener = onDateSetListener;
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        datePickerDialog.setArguments(args);
        return datePickerDialog;
    }

    /**
     * Only stored here; it takes effect in the next onStart, so call it before the dialog is
     * shown.
     */
    public void setColorTheme(int color) {
        colorTheme = color;
        hasColorTheme = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        datePicker = new DatePicker(getActivity());
        // No change listener is attached; the picker's value is read only when OK is pressed.
        datePicker.init(args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY), null);

        // Each call builds a new picker and points the datePicker field at it, so the OK handler
        // reads the picker in the dialog being shown. A null cancel listener just dismisses the
        // dialog.
        return new AlertDialog.Builder(getActivity())
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Takes a value still being typed into the picker.
                        datePicker.clearFocus();
                        if (onDateSetListener != null) {
                            onDateSetListener.onDateSet(DatePickerDialog.this, datePicker.getYear(),
                                    datePicker.getMonth(), datePicker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist once the dialog is shown, which super.onStart() does.
        if (hasColorTheme) {
            // The cast holds because onCreateDialog always returns an AlertDialog.
            AlertDialog alertDialog = (AlertDialog) getDialog();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorTheme);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorTheme);
        }
    }
}
