/*
 * Feeds a sticky-header list of calendar nodes grouped by day. Item rows are recycled through
 * ItemViewHolder and show an image, HTML text, a title, a sync toggle and owner-only swipe
 * actions. Header rows show the section's day, grey for past days and in the style colour
 * otherwise. For each position the list asks getHeaderId, which maps the node's start day to its
 * index in the sections list given to setHeaders; positions with the same index share one header.
 * Sync and unsync write to the device calendar through CalendarSyncUtil, and eventDao records the
 * link between node and event.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Event;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.EventDao;
import dk.daltario.dialognet.utils.CalendarSyncUtil;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The type Calendar sticky adapter
 * this adapter is used for managed the sections of calendar sticky list
 */
public class CalendarStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    /**
     * Section days, matched by day against the items. Until setHeaders is called the list is empty
     * and every position maps to section 0.
     */
    private List<Date> sections;
    /**
     * Holds the caller's list itself rather than a copy, so later changes to it appear after a
     * refresh.
     */
    private List<Node> items;
    private Context context;
    private LayoutInflater inflater;
    private EventDao eventDao;
    private boolean isDetail;
    /**
     * Today's midnight is computed once at construction, so the past/future header colouring is
     * fixed for the adapter's lifetime.
     */
    private Date now;
    private ItemAdapter.OnSwipeViewListener listener;
    /**
     * Colours the headers and is parsed with Color.parseColor without validation.
     */
    private NodeStyle style;
    /**
     * Tints the sync icon; its colour is validated before parsing.
     */
    private NodeStyle nodeStyle;

    /**
     * Instantiates a new Calendar sticky adapter.
     *
     * @param context the context
     * @param style the style
     * @param items the items
     * @param eventDao the event dao
     * @param nodeStyle the node style
     * @param listener the on swipe view listener
     * @param isDetail whether the list is shown as a detail view
     */
    public CalendarStickyAdapter(Context context, NodeStyle style, List<Node> items, EventDao eventDao, NodeStyle nodeStyle,
                                 ItemAdapter.OnSwipeViewListener listener, boolean isDetail) {
        // Starts empty so getSections and getSectionForPosition work before setHeaders is called.
        this.sections = new ArrayList<>();
        this.items = new ArrayList<>();
        this.context = context;
        this.style = style;
        this.items = items;
        this.nodeStyle = nodeStyle;
        this.eventDao = eventDao;
        this.listener = listener;
        this.isDetail = isDetail;

        inflater = LayoutInflater.from(context);
        now = DateUtils.setTimeToMidnight(new Date());
    }

    /**
     * Set the headers on the sticky view list
     *
     * @param nodeList the node list
     */
    public void setHeaders(List<Date> nodeList) {
        // Stores the list as given; headers reflect it the next time the list redraws.
        this.sections = nodeList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Node node = (Node) getItem(position);
        ItemViewHolder holder;
        // A new row gets its views cached in a holder. A recycled row reuses its holder, so every
        // field and listener below must be set again on each call to overwrite the previous node's
        // state.
        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = inflater.inflate(R.layout.view_sticky_item, null);
            holder.itemText = (TextView) convertView.findViewById(R.id.calendar_text);
            holder.itemTitle = (TextView) convertView.findViewById(R.id.calendar_title);
            holder.syncIcon = (ImageView) convertView.findViewById(R.id.event_sync);
            holder.itemImage = (ImageView) convertView.findViewById(R.id.calendar_icon);
            holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_container);
            holder.ownView = convertView.findViewById(R.id.calendar_own);
            holder.deleteButton = (Button) convertView.findViewById(R.id.delete_button);
            holder.renameButton = (Button) convertView.findViewById(R.id.rename_button);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // With no image the placeholder is set explicitly, so a recycled row never keeps the
        // previous node's picture.
        if (!TextUtils.isEmpty(node.getImage())) {
            holder.itemImage.setVisibility(View.VISIBLE);
            Picasso.with(context).load(Utils.getImageLink(node.getImage())).error(R.drawable.empty_image).placeholder(R.drawable.empty_image).into(holder.itemImage);
        } else {
            holder.itemImage.setImageResource(R.drawable.empty_image);
            holder.itemImage.setVisibility(View.VISIBLE);
        }

        // The node text is treated as HTML markup.
        holder.itemText.setText(Html.fromHtml(node.getText()));
        holder.itemTitle.setText(!TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName());


        if (containsCalendarEvent(node)) {
            if (nodeStyle != null) {

                holder.syncIcon.setColorFilter(ValidationUtils.validateColor(nodeStyle.getColor()) ? Color.parseColor(nodeStyle.getColor())
                        : context.getResources().getColor(R.color.default_dialog_list_title_color), PorterDuff.Mode.MULTIPLY);
            }
            holder.syncIcon.setImageResource(R.drawable.sync_p);
        } else {
            // A white multiply filter replaces any tint left from a synced node that used this
            // recycled row.
            holder.syncIcon.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            holder.syncIcon.setImageResource(R.drawable.sync_n);
        }

        holder.syncIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the node and re-checks eventDao at click time, so the toggle acts on
                // the current stored state.
                Node node = (Node) getItem(position);
                if (containsCalendarEvent(node)) {
                    unSyncEvent(node);
                } else {
                    syncEvent(node);
                }
            }
        });

        // Swiping is enabled only outside the detail view and only for the current user's own
        // nodes.
        if (isDetail || !node.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            holder.ownView.setVisibility(View.INVISIBLE);
            holder.swipeLayout.setSwipeEnabled(false);
        } else {
            holder.ownView.setVisibility(View.VISIBLE);
            holder.swipeLayout.setSwipeEnabled(true);
        }

        // If the logged in user is a "Common User" swipe function is removed
        if (User.getCurrent().isCommonUser()){
            // Runs after the ownership check so that it overrides it.
            holder.swipeLayout.setSwipeEnabled(false);
        }

        holder.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the swipe panel before handing off, so a recycled row does not reappear
                // open.
                holder.swipeLayout.close();
                if (listener != null) {
                    listener.onRenameClicked(node);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                if (listener != null) {
                    listener.onDeleteClicked(node);
                }
            }
        });

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;
        if (convertView == null) {
            headerViewHolder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.view_list_section_layout, null);
            headerViewHolder.headerDate = (TextView) convertView.findViewById(R.id.section_date);
            headerViewHolder.headerShadow = (ImageView) convertView.findViewById(R.id.section_mask);

            convertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }

        // Shows the section's day as the weekday name followed by day.month.year.
        headerViewHolder.headerDate.setText(DateUtils.dateToString(getDateByPosition(position), "EEEE, dd.MM.yyyy"));

        // Days before today's midnight get a grey background and no shadow; today and later days
        // use the style colour with the shadow shown.
        if (getDateByPosition(position).getTime() < now.getTime()) {
            headerViewHolder.headerShadow.setVisibility(View.GONE);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            headerViewHolder.headerShadow.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(Color.parseColor(style.getColor()));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the section index, so consecutive positions on the same day share one
        // header. A day missing from sections gets 0 and is merged into the first header.
        return getSectionForPosition(position);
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
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Linear scan comparing midnight-truncated dates, where the first match wins and 0 is the
        // result when nothing matches. For example, with sections holding day A and day B, an item
        // on day B at 18:00 gives 1.
        int result = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (DateUtils.setTimeToMidnight(sections.get(i)).equals(DateUtils.setTimeToMidnight(getDateByPosition(position)))) {
                result = i;
                break;
            }
        }
        return result;
    }

    private Date getDateByPosition(int position) {
        // Clamps the position: past the end becomes the last item and a negative value becomes 0.
        // The items list must not be empty when this is called.
        if (position >= items.size() && items.size() > 0) {
            position = items.size() - 1;
        } else if (position < 0) {
            position = 0;
        }
        // Builds the header date from the node's start date with its time fields zeroed.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(items.get(position).getStartDate());
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Sync a calendar event with node
     *
     * @param node This will be the reference for the sync
     */
    protected void syncEvent(Node node) {
        // A null node is ignored. A device event id of 0 counts as failure, so nothing is
        // recorded.
        if (node != null) {
            node.setStartDate(node.getStartDate());
            long eventId = CalendarSyncUtil.insertEvent(context, node);
            if (eventId != 0) {
                // Stores the device event id with the node id and start date so that unSyncEvent
                // can find it later.
                Event event = new Event(eventId, node.getId(), node.getStartDate());
                eventDao.insertItem(event);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unsync the calendar event with node
     *
     * @param node This will be the reference for unsync
     */
    protected void unSyncEvent(Node node) {
        // The DAO record is removed only after the device event deletion succeeds; otherwise the
        // node stays shown as synced.
        if ((node != null) && containsCalendarEvent(node)) {
            Event event = eventDao.getItem(node);
            boolean result = CalendarSyncUtil.deleteEvent(context, event.getEventId());
            if (result) {
                eventDao.deleteItem(event);
                this.notifyDataSetChanged();
            }
        }
    }

    private boolean containsCalendarEvent(Node node) {
        // A null node counts as not synced.
        return (node != null) && eventDao.isExist(node);
    }

    // ItemViewHolder is used for sticky item
    private class ItemViewHolder {
        private TextView itemText;
        private TextView itemTitle;
        private ImageView syncIcon;
        private ImageView itemImage;
        private View ownView;
        private SwipeLayout swipeLayout;
        private Button deleteButton;
        private Button renameButton;
    }

    // HeaderViewHolder is used for sticky header
    private class HeaderViewHolder {
        private TextView headerDate;
        private ImageView headerShadow;
    }
}
