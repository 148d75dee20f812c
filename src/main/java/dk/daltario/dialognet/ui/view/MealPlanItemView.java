/*
 * Shows one day as a tappable tile with a two-digit day of month and a short weekday name, styled
 * with a color from the caller. setDate must run before the tile is shown: it stores the date,
 * color and preselection flag, builds calendars for now and for that day, then styles the tile.
 * Days before today are greyed and lose their click listener; today and later days get a tinted
 * border. A tap passes the date stored in the tag to the listener and switches the tile to a
 * filled look with a visible pointer.
 */
package dk.daltario.dialognet.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MealPlanItemView extends LinearLayout implements View.OnClickListener {

    private MealPlanItemListener listener;
    private Date date;
    /**
     * The day this tile shows; it is cut to midnight when the tile is styled.
     */
    private GregorianCalendar selectedCalendar;
    /**
     * Current moment, cut to midnight to decide whether the tile's day is past, today or future.
     */
    private GregorianCalendar currentCalendar;
    private RelativeLayout parentLayout;
    private TextView monthDate;
    private TextView weekDate;
    private ViewGroup pointerView;
    private boolean preSelected = false;
    private int color;

    public MealPlanItemView(Context context) {
        super(context);
        // Inflating with attach set to true puts the layout inside this view, so the findViewById
        // calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.view_meal_plan_grid_item, this, true);

        parentLayout = (RelativeLayout) findViewById(R.id.week_item_layout);
        parentLayout.setOnClickListener(this);
        monthDate = (TextView) findViewById(R.id.month_date);
        weekDate = (TextView) findViewById(R.id.week_date);
        pointerView = (ViewGroup) findViewById(R.id.week_image);
    }

    public void setListener(MealPlanItemListener listener) {
        this.listener = listener;
    }

    public void setDate(Date day, boolean preSelected, int color) {
        this.date = day;
        this.preSelected = preSelected;
        this.color = color;
        initCalendar(day);

        // The tag carries the date so onClick can read it back from the clicked view.
        parentLayout.setTag(day);
    }

    private void initCalendar(Date date) {
        currentCalendar = new GregorianCalendar();
        // Monday as first day changes only week-based fields. DAY_OF_WEEK still runs from Sunday
        // as 1 to Saturday as 7, which getShiftedDayOfWeek remaps.
        currentCalendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);

        selectedCalendar = new GregorianCalendar();
        selectedCalendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);
        selectedCalendar.setTime(date);
        initView();
    }

    private void initView() {

        monthDate.setText(getFormattedDate(selectedCalendar));
        weekDate.setText(getFormattedWeek(selectedCalendar));

        // The base style is applied first, so a preselected tile's filled look replaces it rather
        // than being overwritten.
        setInitialStateView();

        if(preSelected) {
            setSelectedView();
        }
    }

    public void setSelectedView(){
        monthDate.setTextColor(getResources().getColor(android.R.color.white));
        weekDate.setTextColor(getResources().getColor(android.R.color.white));

        parentLayout.setBackgroundColor(color);

        Drawable pointerDrawable = getResources().getDrawable(R.drawable.meal_plan_pointer);
        pointerDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        pointerView.setBackgroundDrawable(pointerDrawable);
        pointerView.setVisibility(View.VISIBLE);
    }

    private void setInitialStateView() {
        // setTimeToMidnight returns the calendar it changed, and comparing midnights compares
        // whole days. A tile for yesterday therefore counts as past even if now is just after
        // midnight.
        long currentDate = DateUtils.setTimeToMidnight(currentCalendar).getTimeInMillis();
        long selectedDate = DateUtils.setTimeToMidnight(selectedCalendar).getTimeInMillis();

        pointerView.setVisibility(View.INVISIBLE);

        if(currentDate > selectedDate) {
            // Removing the listener makes past days ignore taps.
            parentLayout.setOnClickListener(null);
            parentLayout.setBackgroundColor(getResources().getColor(R.color.light_gray));
            monthDate.setTextColor(getResources().getColor(R.color.white));
            weekDate.setTextColor(getResources().getColor(R.color.white));
        }
        else if(currentDate == selectedDate) {
            monthDate.setTextColor(color);
            weekDate.setTextColor(color);

            Drawable drawable = getResources().getDrawable(R.drawable.meal_plan_item_border_shape);
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            parentLayout.setBackgroundDrawable(drawable);
        }
        else {
            monthDate.setTextColor(color);
            weekDate.setTextColor(color);

            Drawable drawable = getResources().getDrawable(R.drawable.meal_plan_item_border_shape);
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            parentLayout.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
           listener.onDaySelected((Date) v.getTag());
        }
        // The filled look is applied even when no listener is set.
        setSelectedView();
    }

    private String getFormattedWeek(Calendar cal) {
        int dayOfWeek = getShiftedDayOfWeek(cal);
        String weekDays[] = new String[]{"man", "tirs", "ons", "tors", "fre", "l\u00f8r", "s\u00f8n"};
        // dayOfWeek runs from 1 for Monday to 7 for Sunday, so Monday reads index 0 and Sunday
        // index 6.
        return weekDays[dayOfWeek - 1];
    }

    private String getFormattedDate(Calendar cal) {
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Single-digit days get a leading zero, so 5 becomes "05" and 12 stays "12".
        String dayString = day < 10 ? "0" + String.valueOf(selectedCalendar.get(Calendar.DAY_OF_MONTH)) : String.valueOf(selectedCalendar.get(Calendar.DAY_OF_MONTH));

        return dayString;
    }

    /**
     * Converts Calendar's Sunday-first numbering to Monday-first: Monday 2 becomes 1 and Saturday
     * 7 becomes 6. Sunday 1 gives 0, which is moved to 7.
     */
    private int getShiftedDayOfWeek(Calendar cal) {
        int weekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

        if (weekDay == 0) {
            weekDay = 7;
        }
        return weekDay;
    }

    public interface MealPlanItemListener {
        void onDaySelected(Date date);
    }

}
