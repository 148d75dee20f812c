/*
 * Builds the rows of a list of calendar nodes, each showing a time, a title, an icon and a sync
 * toggle, plus swipe actions for the owner. The sync icon reflects whether eventDao holds an Event
 * for the node. Tapping it calls syncEvent or unSyncEvent, which add or remove the entry in the
 * device calendar through CalendarSyncUtil, mirror the change in eventDao, and refresh the list.
 * Rename and delete are not handled here but are forwarded to the OnSwipeViewListener. The items,
 * context and inflater come from NodeAdapter.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Event;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.entity.extension.SmileName;
import dk.daltario.dialognet.data.storage.EventDao;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.utils.CalendarSyncUtil;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.util.Date;
import java.util.List;

/**
 * The type Calendar list adapter.
 */
public class CalendarListAdapter extends NodeAdapter {
    /**
     * The constant TAG.
     */
    public static final String TAG = "CalendarListAdapter";

    /**
     * Local record linking nodes to device calendar event ids; it alone decides whether a row
     * shows as synced.
     */
    private EventDao eventDao;
    private NodeStyle nodeStyle;
    /**
     * When true, swiping and the ownership mask are off for every row.
     */
    private boolean isDetail = false;
    /**
     * May be null, in which case the rename and delete buttons do nothing.
     */
    private ItemAdapter.OnSwipeViewListener listener;
    private Date currentDate;

    /**
     * Instantiates a new Calendar list adapter.
     *
     * @param context for the adapter
     * @param items for the adapter
     * @param eventDao for the adapter
     * @param nodeStyle for the adapter
     * @param listener for the adapter
     * @param isDetail for the adapter
     */
    public CalendarListAdapter(Context context, List<Node> items, EventDao eventDao, NodeStyle nodeStyle, ItemAdapter.OnSwipeViewListener listener, boolean isDetail) {
        super(context, items);
        this.eventDao = eventDao;
        this.nodeStyle = nodeStyle;
        this.listener = listener;
        this.isDetail = isDetail;
        this.currentDate = DateUtils.setTimeToMidnight(new Date());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflated fresh on every call, so nothing from an earlier row's state survives.
        View view = inflater.inflate(R.layout.view_calendar_list_item, null);

        final Node node = items.get(position);

        final ImageView image = (ImageView) view.findViewById(R.id.calendar_icon);
        TextView time = (TextView) view.findViewById(R.id.calendar_time);
        TextView title = (TextView) view.findViewById(R.id.calendar_title);
        ImageView sync = (ImageView) view.findViewById(R.id.event_sync);
        View mask = view.findViewById(R.id.calendar_own);

        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_container);

        // The start time is shown as HH:mm when isHideStartTime() is true; otherwise the field is
        // blanked.
        if (node.isHideStartTime()) {
            time.setText(DateUtils.convertDate(node.getStartDate(), "HH:mm"));
        } else {
            time.setText("");
        }
        // Falls back to the node name when the title is null or empty.
        title.setText(TextUtils.isEmpty(node.getTitle()) ? node.getName() : node.getTitle());

        if (containsCalendarEvent(node)) {
            Drawable drawable = UiUtils.getDrawable(context, R.drawable.sync_p);

            // Without a node style the synced icon keeps its own colours. An invalid colour string
            // falls back to the default list title colour instead of reaching parseColor.
            if (nodeStyle != null ) {
                sync.setColorFilter(ValidationUtils.validateColor(nodeStyle.getColor()) ? Color.parseColor(nodeStyle.getColor())
                        : UiUtils.getColor(context, R.color.default_dialog_list_title_color), PorterDuff.Mode.MULTIPLY);
            }
            sync.setImageDrawable(drawable);
        } else {
            sync.setImageResource(R.drawable.sync_n);
        }

        sync.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                // Re-reads the node and re-checks eventDao at click time, so the toggle follows
                // the stored sync state even if the row was drawn before it changed.
                Node node = getItem(position);
                if (containsCalendarEvent(node)) {
                    unSyncEvent(node);
                } else {
                    syncEvent(node);
                }
            }
        });

        // A named local drawable in calendarIconNew takes precedence unless it is the NO_SMILE
        // marker. Otherwise a remote calendarIcon is loaded with Picasso, and with neither the
        // image is hidden.
        if (!TextUtils.isEmpty(node.getCalendarIconNew()) && !SmileName.NO_SMILE.getValue().equals(node.getCalendarIconNew())) {
            try {
                // getIdentifier returns 0 for an unknown name, which leaves the image as inflated.
                // Any exception here is logged and the row is still returned.
                int resourceIcon = context.getResources().getIdentifier(node.getCalendarIconNew(), "drawable",
                        DialogNetApplication.getInstance().getPackageName());
                if (resourceIcon != 0) {
                    image.setBackgroundResource(resourceIcon);
                    image.setVisibility(View.VISIBLE);
                }
            } catch (Exception exception) {
                Log.e(TAG, "Can't find or use resource.");
            }
        } else {
            if (!TextUtils.isEmpty(node.getCalendarIcon())) {
                Picasso.with(context).load(Utils.getImageLink(node.getCalendarIcon())).into(image);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }
        }

        // Swipe actions and the mask are enabled only when all three hold: the list is not a
        // detail view, the current user owns the node (owner id compared with the user id as a
        // string), and the user is not a common user.
        if (isDetail || !node.getOwnerId().equals(String.valueOf(User.getCurrent().getId())) || User.getCurrent().isCommonUser()) {
            mask.setVisibility(View.INVISIBLE);
            swipeLayout.setSwipeEnabled(false);
        } else {
            mask.setVisibility(View.VISIBLE);
            swipeLayout.setSwipeEnabled(true);
        }

        Button renameButton = (Button) view.findViewById(R.id.rename_button);
        Button deleteButton = (Button) view.findViewById(R.id.delete_button);

        renameButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null) {
                    listener.onRenameClicked(node);
                }
            }
        });

        deleteButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null) {
                    listener.onDeleteClicked(node);
                }
            }
        });

        return view;
    }

    /**
     * Sync a calendar event with node
     *
     * @param node This will be the reference for the sync
     */
    protected void syncEvent(Node node) {
        // A null node is ignored.
        if (node != null) {
            node.setStartDate(node.getStartDate());
            // The device event is created first. A returned id of 0 counts as failure, so nothing
            // is stored and the list is not refreshed.
            long eventId = CalendarSyncUtil.insertEvent(context, node);
            if (eventId != 0) {
                // Stores the device event id with the node id and start date so that unSyncEvent
                // can later find and delete it.
                Event event = new Event(eventId, node.getId(), node.getStartDate());
                eventDao.insertItem(event);
                // Redraws the list so the icon switches to the synced drawable.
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
        // Acts only when eventDao has a record. The record is removed only after CalendarSyncUtil
        // reports the device event deleted, so a failed deletion leaves the node shown as synced.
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
}
