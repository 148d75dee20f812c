/*
 * Renders the cells of a month calendar grid from CalendarItem entries, each cell being a day
 * label with a small dot under it. getView styles a cell by its item type and rings today's date
 * in the NodeStyle colour. It shows the dot when the item's yyyyMMdd key is in the list given to
 * setDates, and fills the cell in the style colour when the item is selected. isEnabled stops
 * type-0 title cells from being picked. getView reads the dates list on every call, so setDates
 * should run before the grid is drawn or refreshed.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.CalendarItem;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.utils.DateUtils;

import java.util.Date;
import java.util.List;

/**
 * The type Calendar grid adapter.
 */
public class CalendarGridAdapter extends ArrayAdapter<CalendarItem> {

    /**
     * The colour string is passed straight to Color.parseColor for the today ring, the dot and the
     * selection fill, so it must be a parseable colour or getView throws.
     */
    private NodeStyle style;
    /**
     * Holds the dot of the cell most recently built; each getView call reassigns it.
     */
    private ImageView dayPoint;
    /**
     * Day keys formatted as yyyyMMdd; while null, no dot is made visible.
     */
    private List<String> dates;
    private LayoutInflater inflater;

    /**
     * Instantiates a new Calendar grid adapter
     *
     * @param context the context
     * @param style the style
     */
    public CalendarGridAdapter(Context context, NodeStyle style) {
        // Resource 0 because getView inflates its own layout; the adapter starts empty and is
        // filled through ArrayAdapter's own add methods.
        super(context, 0);
        this.style = style;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so a background or
        // visibility set for one position never carries over to another.
        View view = inflater.inflate(R.layout.view_calendar_item, null);
        TextView day = (TextView) view.findViewById(R.id.day);
        dayPoint = (ImageView) view.findViewById(R.id.day_point);
        day.setGravity(Gravity.CENTER);

        CalendarItem item = getItem(position);
        Date date = new Date(item.getTime());

        day.setText(item.getValue());

        // item types: 0 = title, 1 = day of the month, 2 = day outside the month
        switch (item.getType()) {
            case 0:
                day.setClickable(false);
                day.setTextSize(10);
                day.setTextColor(Color.BLACK);
                dayPoint.setVisibility(View.GONE);
                break;
            case 1:
                day.setTextColor(Color.BLACK);
                break;
            case 2:
                day.setTextColor(Color.LTGRAY);
                break;
            default:
                break;
        }

        // Both sides are cut to midnight so that compare is 0 for any time on the same calendar
        // day; for example, an item at 14:30 and a current time of 09:00 on the same day both
        // become that day at 00:00.
        Date currentDate = DateUtils.setTimeToMidnight(new Date());
        Date pickedDate = DateUtils.setTimeToMidnight(date);
        int compare = pickedDate.compareTo(currentDate);

        if (compare == 0) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.calendar_round_empty_shape);
            // Tints the ring with the style colour; without the filter the shape keeps the
            // drawable's own colour.
            drawable.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
            day.setBackgroundDrawable(drawable);
        }

        Drawable drawableRound = getContext().getResources().getDrawable(R.drawable.calendar_round_full_shape);
        drawableRound.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
        dayPoint.setBackgroundDrawable(drawableRound);

        // The check formats the item's time as yyyyMMdd, so entries in dates must use exactly that
        // format to match. It only switches the dot on and never hides it.
        if (dates != null) {
            if (dates.contains(DateUtils.timeInMillisToString(item.getTime(), "yyyyMMdd"))) {
                dayPoint.setVisibility(View.VISIBLE);
            }
        }

        // Runs last so that it overrides the text colour and the today ring set above. The dot is
        // re-tinted white so it stays visible on the filled background.
        if (item.isSelected()) {
            day.setTextColor(Color.WHITE);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.calendar_round_full_shape);
            drawable.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
            day.setBackgroundDrawable(drawable);
            drawableRound.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            dayPoint.setBackgroundDrawable(drawableRound);
        }

        return view;
    }

    /**
     * Set dates that's badge will be showed
     *
     * @param dates List of dates to be passed
     */
    public void setDates(List<String> dates) {
        this.dates = dates;
    }

    @Override
    public boolean isEnabled(int position) {
        // Title cells (type 0) report false, so the grid does not treat them as selectable.
        return getItem(position).getType() != 0;
    }
}
