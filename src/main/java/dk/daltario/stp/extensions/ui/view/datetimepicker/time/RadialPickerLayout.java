/*
 * Wraps one TimePicker, created in the constructor, centred in the frame and sized to its content.
 * The setters pass values on to it and the getters read them back.
 */
package dk.daltario.stp.extensions.ui.view.datetimepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * The view of the time picker dialog: holds the platform's TimePicker and reads the picked time.
 */
public class RadialPickerLayout extends FrameLayout {
    private final TimePicker timePicker;

    public RadialPickerLayout(Context context) {
        super(context);
        timePicker = new TimePicker(context);
        addView(timePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    public void setTime(int hourOfDay, int minute) {
        // The Integer setters take the hour as 0-23, whether the picker shows 12 or 24 hours.
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * The picked hour of the day, 0-23.
     */
    public int getHours() {
        // Takes a value still being typed into the picker.
        timePicker.clearFocus();
        return timePicker.getCurrentHour();
    }

    /**
     * Clears focus just as getHours does, so each getter works on its own, whichever is called
     * first.
     */
    public int getMinutes() {
        timePicker.clearFocus();
        return timePicker.getCurrentMinute();
    }
}
