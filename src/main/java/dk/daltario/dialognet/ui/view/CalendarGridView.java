/*
 * Shows one month as a seven-column grid of day cells running from Monday to Sunday, marks the
 * selected day and reports taps to a listener. setSelectedDate must run before setItem, because it
 * creates both calendars that populateGrid reads. setItem then shifts the shown month and rebuilds
 * the cells. After the cells are added, an async task fetches the dates in the shown range, and
 * its callback hands them to the adapter and rebinds it. Selection is held twice, as the day in
 * selectedCalendar and as the marked cell in selectedItem, and handleSelection keeps the two in
 * step.
 */
package dk.daltario.dialognet.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.CalendarItem;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.tasks.FetchCalendarDataAsyncTask;
import dk.daltario.dialognet.ui.adapter.CalendarGridAdapter;
import dk.daltario.dialognet.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarGridView extends RelativeLayout implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener {

    private Node currentNode;
    private GridView calendarGrid;;
    private CalendarGridAdapter gridAdapter;
    private NodeStyle style;

    /**
     * Month currently shown; populateGrid reads only its year and month.
     */
    private GregorianCalendar calendar;
    /**
     * Selected day at midnight; handleSelection overwrites its time in place, and populateGrid
     * compares each cell against it.
     */
    private GregorianCalendar selectedCalendar;
    private Date preselectedDate;
    /**
     * Width in dp; getCalendarGrid multiplies it by the display density, so at density 2 each
     * column is 90 pixels wide.
     */
    private static final int GRID_COLUMN_WIDTH = 45;
    private static final int GRID_NUM_COLUMNS = 7;
    private CalendarGridViewListener listener;
    /**
     * Cell currently marked as selected, kept so a later tap can clear it without scanning the
     * adapter.
     */
    private CalendarItem selectedItem;

    public CalendarGridView(Context context, NodeStyle style, Node ancestor) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
        this.style = style;
        this.currentNode = ancestor;
        init();
    }

    /**
     * The offset adds to the shown month and is cumulative, so calling with 1 twice shows two
     * months ahead. Calendar.add carries into the year, so December plus 1 gives January of the
     * next year.
     */
    public void setItem(int item) {
        calendar.add(GregorianCalendar.MONTH, item);
        populateGrid();
    }

    public void setGridOnClickListener(CalendarGridViewListener calendarOnClickListener) {
        this.listener = calendarOnClickListener;
    }

    /**
     * Both calendars are cut to midnight so day comparisons ignore the time of day. The shown
     * month is reset to today's month, not to the month of the given date.
     */
    public void setSelectedDate(Date date) {
        preselectedDate = date;
        selectedCalendar = new GregorianCalendar();
        selectedCalendar.setTime(date);
        DateUtils.setTimeToMidnight(selectedCalendar);

        calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        DateUtils.setTimeToMidnight(calendar);
    }

    private void init() {
        addView(getCalendarGrid());
    }

    private GridView getCalendarGrid() {
        calendarGrid = new GridView(getContext());
        calendarGrid.setColumnWidth((int) (GRID_COLUMN_WIDTH * getResources().getDisplayMetrics().density));
        calendarGrid.setNumColumns(GRID_NUM_COLUMNS);
        calendarGrid.setSelector(R.drawable.calendar_round_full_shape);
        gridAdapter = new CalendarGridAdapter(getContext(), style);
        calendarGrid.setAdapter(gridAdapter);
        calendarGrid.setOnItemSelectedListener(this);
        calendarGrid.setOnItemClickListener(this);

        return calendarGrid;
    }

    /**
     * Rebuilds every cell for the weeks covering the shown month. If the 1st is a Wednesday, the
     * first loop steps back two days to the Monday before it. The second loop runs forward from
     * the last day to the next Sunday. Because the range always starts on a Monday and ends on a
     * Sunday, the cell count is a multiple of seven.
     */
    private void populateGrid() {
        gridAdapter.clear();

        // go back from the first day of the month to the Monday the grid starts with
        GregorianCalendar startCalendar = new GregorianCalendar();

        startCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        startCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        startCalendar.set(Calendar.DAY_OF_MONTH, 1);
        DateUtils.setTimeToMidnight(startCalendar);

        while (startCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            startCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Start and end of the range are kept in milliseconds for the fetch task, because
        // startCalendar is advanced by the loop below.
        long startTime = startCalendar.getTimeInMillis();

        // go forward from the last day of the month to the Sunday the grid ends with
        GregorianCalendar endCalendar = new GregorianCalendar();
        endCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        endCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        // getActualMaximum gives the length of the shown month, for example 28 for February in a
        // non-leap year.
        endCalendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
        DateUtils.setTimeToMidnight(endCalendar);

        while (endCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            endCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        long finishTime = endCalendar.getTimeInMillis();

        int itemType;
        // Holds the month of the cell being built, not the shown month; it is refreshed after each
        // step.
        int monthToShowOnCalendar = startCalendar.get(Calendar.MONTH);
        int calendarMonth = calendar.get(Calendar.MONTH);

        // The comparison is inclusive, so the final Sunday gets a cell too.
        while (startCalendar.compareTo(endCalendar) <= 0) {

            // item type: 1 for days of the shown month, 2 for days of neighbouring months
            if (monthToShowOnCalendar == calendarMonth) {
                itemType = 1;
            } else {
                itemType = 2;
            }

            CalendarItem item = new CalendarItem(startCalendar.getTimeInMillis(),
                    Integer.toString(startCalendar.get(Calendar.DAY_OF_MONTH)), itemType);
            item.setType(itemType);

            // Year, month and day of month, so a selection in another year marks no cell.
            if (startCalendar.get(Calendar.YEAR) == selectedCalendar.get(Calendar.YEAR) && startCalendar.get(Calendar.MONTH) == selectedCalendar.get(Calendar.MONTH) && startCalendar.get(Calendar.DAY_OF_MONTH) == selectedCalendar.get(Calendar.DAY_OF_MONTH)) {
                item.setSelected(true);
                // If no cell matches, selectedItem keeps whatever cell it held before.
                selectedItem = item;
            } else {
                item.setSelected(false);
            }

            gridAdapter.add(item);
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
            monthToShowOnCalendar = startCalendar.get(Calendar.MONTH);
        }

        // fetch the dates in the shown range that the grid should mark
        new FetchCalendarDataAsyncTask(startTime, finishTime, currentNode,
                new FetchCalendarDataAsyncTask.OnFetchTaskListener() {
                    // The adapter is set on the grid again after the notify, so the cells are
                    // rebound with the fetched dates.
                    @Override
                    public void onStopTask(List<String> datesWithEvents) {
                        gridAdapter.setDates(datesWithEvents);
                        gridAdapter.notifyDataSetChanged();
                        calendarGrid.setAdapter(gridAdapter);
                    }
                }).execute();

    }

    /**
     * Moves the mark from the previous cell to the tapped one. It then copies the cell's midnight
     * time into selectedCalendar, so a later populateGrid marks the same day. If a listener is
     * set, it receives that date and the cell's events. The final notify redraws both changed
     * cells.
     */
    private void handleSelection(CalendarItem selected) {
        if (selectedItem != null) {
            selectedItem.setSelected(false);
        }

        selected.setSelected(true);
        selectedItem = selected;

        selectedCalendar.setTime(new Date(selected.getTime()));

        if (listener != null) {
            Date dateSelected = selectedCalendar.getTime();
            listener.dateInGridViewSelected(dateSelected, selected.getEvents());
        }

        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because populateGrid adds only CalendarItem objects to the adapter.
        CalendarItem item = (CalendarItem) parent.getItemAtPosition(position);
        handleSelection(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Moves the selection to time zero, a 1970 date that no shown month matches, and resets the
     * shown month to today. The cells are not rebuilt here, so the new month appears only on the
     * next setItem. selectedItem still refers to the old cell until the next tap.
     */
    public void resetSelection() {
        setSelectedDate(new Date(0));

        for (int i = 0; i < gridAdapter.getCount(); i++) {
            gridAdapter.getItem(i).setSelected(false);
        }
        gridAdapter.notifyDataSetChanged();
        calendarGrid.setAdapter(gridAdapter);
    }

    public interface CalendarGridViewListener {
        /**
         * The date is the tapped cell's day at midnight.
         */
        public void dateInGridViewSelected(Date date, List<Node> events);
    }
}
