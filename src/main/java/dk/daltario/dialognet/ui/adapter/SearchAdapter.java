/*
 * Binds Node search results to swipeable list rows, using the items, inflater and context
 * inherited from NodeAdapter. getView reuses recycled rows through a ViewHolder kept in the view's
 * tag and resets every visual property on each bind, so nothing from the row's previous node shows
 * through. Each row gets a colored corner for message types, a thumbnail or a placeholder, a
 * title, a type-dependent date line and markers for new, important and owned nodes. The rename and
 * delete buttons revealed by swiping pass the bound node to the OnSwipeViewListener. Swiping is
 * enabled only on the current user's own nodes, and only when that user is not a common user.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;

import java.util.List;

public class SearchAdapter extends NodeAdapter {

    /**
     * May be null; both button handlers check before calling it.
     */
    private OnSwipeViewListener listener;

    public interface OnSwipeViewListener {
        void onRenameClicked(Node node);
        void onDeleteClicked(Node node);
    }

    public SearchAdapter(Context context, List<Node> items, OnSwipeViewListener listener) {
        super(context, items);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Node node = items.get(position);
        ViewHolder holder;

        // A new row is inflated once and its child lookups are cached in a holder stored as the
        // tag; a recycled row reads that holder back instead.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.view_node_list_item, null);
            holder = new ViewHolder();
            holder.rootView = convertView.findViewById(R.id.node_root_view);
            holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_container);
            holder.coloredCorner = (ImageView) convertView.findViewById(R.id.node_color_corner);
            holder.icon = (ImageView) convertView.findViewById(R.id.node_image);
            holder.iconMask = (ImageView) convertView.findViewById(R.id.node_image_mask);
            holder.title = (TextView) convertView.findViewById(R.id.node_title);
            holder.text = (TextView) convertView.findViewById(R.id.node_text);
            holder.ownView = convertView.findViewById(R.id.node_own);
            holder.notification = (ImageView) convertView.findViewById(R.id.node_notification);
            holder.importance = (ImageView) convertView.findViewById(R.id.node_impotrant);
            holder.category = (ImageView) convertView.findViewById(R.id.node_category);
            holder.child = (TextView) convertView.findViewById(R.id.node_comments);
            holder.photoRenameButton = (Button) convertView.findViewById(R.id.rename_button);
            holder.photoDeleteButton = (Button) convertView.findViewById(R.id.delete_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Hidden first because a recycled row may still show the corner from a message row.
        holder.coloredCorner.setVisibility(View.GONE);
        // Message rows default to gray and take the node's own color only when it is one of three
        // accepted values: "#f8db54" is used, while any other value keeps the gray.
        if (node.getType().equals("docMessage") || node.getType().equals("message_type")) {
            holder.coloredCorner.setVisibility(View.VISIBLE);
            int color = Color.parseColor("#888888");
            // FIXME Hardcoded Color values
            if (!TextUtils.isEmpty(node.getColor()) && (node.getColor().equals("#fb6b4f") || node.getColor().equals("#f8db54") ||
                    node.getColor().equals("#b6d043"))) {
                color = Color.parseColor(node.getColor());
            }
            // If no drawable is returned, the corner stays visible with its current background.
            Drawable background = UiUtils.getDrawable(context, R.drawable.colored_corner);
            if (background != null) {
                // MULTIPLY tints the corner drawable with the chosen color while keeping its
                // shape.
                background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                UiUtils.setBackground(holder.coloredCorner, background);
            }
        }

        holder.iconMask.setVisibility(View.GONE);
        // A load still pending for the node this row showed before must not land on it.
        Picasso.with(context).cancelRequest(holder.icon);
        // Message rows show no icon. Nodes with an image get a 200-size thumbnail with a
        // placeholder and the mask on top. All other rows show the static placeholder without the
        // mask.
        if (node.getType().equals("docMessage")) {
            holder.icon.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(node.getImage())) {
            holder.icon.setVisibility(View.VISIBLE);
            String link = Utils.getThumbLink(node.getImage(), 200);
            Picasso.with(context).load(link)
                    .error(R.drawable.empty_image).placeholder(R.drawable.empty_image)
                    .into(holder.icon);
            holder.iconMask.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setImageResource(R.drawable.empty_image);
            holder.icon.setVisibility(View.VISIBLE);
        }

        // Clears the mask background before it is set again below from the node's new state.
        UiUtils.setBackground(holder.iconMask, null);

        // New nodes get a visible notification, a bold title, the filled mask and a white row;
        // others get an invisible notification, a normal title and the default background.
        if (node.isNew()) {
            holder.notification.setVisibility(View.VISIBLE);
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.iconMask.setBackgroundResource(R.drawable.ic_square_mask);
            holder.rootView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        } else {
            holder.notification.setVisibility(View.INVISIBLE);
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.iconMask.setBackgroundResource(R.drawable.ic_square_mask_bg);
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.background));
        }

        if (node.isImportant()) {
            holder.importance.setVisibility(View.VISIBLE);
        } else {
            holder.importance.setVisibility(View.GONE);
        }

        // The category and child-count views are always hidden here, and their backgrounds
        // cleared, on every bind.
        holder.category.setVisibility(View.GONE);
        holder.child.setVisibility(View.GONE);
        UiUtils.setBackground(holder.category, null);

        // Message rows always use the title, even when it is empty; other types use the title if
        // present and otherwise the name. Both go through Html.fromHtml, so markup is rendered.
        if (node.getType().equals("docMessage")) {
            holder.title.setText(Html.fromHtml(node.getTitle()));
        } else if (!TextUtils.isEmpty(node.getTitle())) {
            holder.title.setText(Html.fromHtml(node.getTitle()));
        } else {
            holder.title.setText(Html.fromHtml(node.getName()));
        }

        // Setup the date
        if (node.getType().equals("docArticle")) {
            // Articles and PDFs show only the creation day and month, while categories show
            // nothing.
            holder.text.setText(DateUtils.convertDate(node.getCreateDate(), "dd MMMM"));
        } else if (node.getType().equals("docCategory")) {
            holder.text.setText("");
        } else if (node.getType().equals("docPdf")) {
            holder.text.setText(DateUtils.convertDate(node.getCreateDate(), "dd MMMM"));
        } else if (node.getType().equals("docEvent")) {
            // Events show the start as "dd MMMM, HH:mm" and add " - " plus the end only when an
            // end date exists.
            String date = DateUtils.convertDate(node.getStartDate(), "dd MMMM, HH:mm");
            if (node.getEndDate() != null) {
                date = date + " - " + DateUtils.convertDate(node.getEndDate(), "dd MMMM, HH:mm");
            }
            // An empty owner leaves only the date; otherwise the line reads "owner, date".
            holder.text.setText(node.getOwner().isEmpty() ? date : node.getOwner() + ", " + date);
        } else {
            String date = DateUtils.convertDate(node.getCreateDate(), "dd MMMM");
            holder.text.setText(node.getOwner().isEmpty() ? date : node.getOwner() + ", " + date);
        }

        // Ownership compares the node's owner id string with the current user's id turned into a
        // string.
        if (node.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            holder.ownView.setVisibility(View.VISIBLE);
            if (User.getCurrent().isCommonUser()) {
                holder.swipeLayout.setSwipeEnabled(false);
            } else {
                holder.swipeLayout.setSwipeEnabled(true);
            }
        } else {
            holder.ownView.setVisibility(View.INVISIBLE);
            holder.swipeLayout.setSwipeEnabled(false);
        }

        // A new listener is set on every bind, so the buttons act on the node now shown rather
        // than the node the recycled row held before.
        holder.photoRenameButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null) {
                    listener.onRenameClicked(node);
                }
            }
        });

        holder.photoDeleteButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null) {
                    listener.onDeleteClicked(node);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches one row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        View rootView;
        SwipeLayout swipeLayout;
        ImageView coloredCorner;
        ImageView icon;
        ImageView iconMask;
        ImageView notification;
        TextView title;
        TextView text;
        View ownView;
        ImageView importance;
        ImageView category;
        TextView child;
        Button photoRenameButton;
        Button photoDeleteButton;
    }

}
