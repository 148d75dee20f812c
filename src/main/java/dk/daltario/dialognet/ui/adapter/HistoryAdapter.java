/*
 * Feeds a StickyListHeadersListView from a list of PushItem objects: getView fills a reused
 * comment row for each item, and getHeaderView fills a reused day header. The distinct days are
 * computed once, in the constructor. The header id of each position is the index of its item's
 * midnight in that list. The adapter keeps the list it is given, so changing the items later
 * without building a new adapter leaves the days and header ids out of step.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.utils.DateUtils;

import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Sticky list of the user's push notification history: a row per item (laid out as a comment row)
 * with its sender, text and time, under a header per day. Items are shown in the order given (the history store lists them
 * newest first).
 */
public class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private List<PushItem> items;
    private List<Date> days;
    private LayoutInflater inflater;

    public HistoryAdapter(Context context, List<PushItem> items) {
        this.items = items;
        // getHeaderId looks days up here, so this list must hold every item's midnight date;
        // otherwise indexOf gives -1.
        this.days = DateUtils.generateDistinctDatesFromEvents(items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // A new row is inflated once and its views are cached in a holder on the tag; a reused row
        // only has its texts replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
            holder = new ItemViewHolder();
            // The sender is shown with the same person icon as a comment's author.
            ((ImageView) convertView.findViewById(R.id.comment_icon)).setBackgroundResource(R.drawable.ic_person);
            holder.author = (TextView) convertView.findViewById(R.id.comment_author);
            holder.text = (TextView) convertView.findViewById(R.id.comment_text);
            holder.time = (TextView) convertView.findViewById(R.id.comment_time);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        PushItem item = items.get(position);
        holder.author.setText(item.getOwner());
        holder.text.setText(item.getText());
        // Only the time of day is shown, since the sticky header above gives the date.
        holder.time.setText(DateUtils.convertDate(item.getDate(), DateUtils.hh_mm));
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView headerDate;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_list_section_layout, parent, false);
            headerDate = (TextView) convertView.findViewById(R.id.section_date);
            // History lies in the past: a header looks as a past day's does in the calendar list.
            convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.light_gray));
            convertView.findViewById(R.id.section_mask).setVisibility(View.GONE);
            // The tag holds the date TextView itself rather than a holder, since it is the only
            // view that changes.
            convertView.setTag(headerDate);
        } else {
            headerDate = (TextView) convertView.getTag();
        }

        // Shows the day of this position's item, so items at 09:00 and 14:30 on the same day both
        // reduce to that day's midnight and the same text.
        headerDate.setText(DateUtils.dateToString(getDay(position), DateUtils.EEEE_dd_MM_yyyy));
        return convertView;
    }

    /**
     * Items of the same day share a header id: the index of their day.
     */
    @Override
    public long getHeaderId(int position) {
        // indexOf relies on Date.equals, which compares milliseconds, so both sides must be
        // midnights from setTimeToMidnight. For example, with days [d0, d1], an item whose
        // midnight is d1 gets id 1.
        return days.indexOf(getDay(position));
    }

    private Date getDay(int position) {
        // Reduces the timestamp to its day, so all items of one day map to one header.
        return DateUtils.setTimeToMidnight(items.get(position).getDate());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * Caches a row's three text views, so a reused row needs no findViewById.
     */
    private static class ItemViewHolder {
        private TextView author;
        private TextView text;
        private TextView time;
    }
}
