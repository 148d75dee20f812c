/*
 * Renders a list of nodes as rows, styling each one by its type string, by whether its id matches
 * the current node given at construction, and by the isTop flag. getView reuses a ViewHolder per
 * row and resets each part on every call. It adds a colored corner for message types and loads a
 * thumbnail through Picasso unless the type is docMessage. It then picks the mask and background,
 * and sets the importance marker, the title and a subtitle of owner and dates chosen by type. The
 * items, context and inflater are inherited from NodeAdapter.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;

import java.util.List;

public class ParentAdapter extends NodeAdapter {

  private NodeStyle style;
  /**
   * The row whose id equals this node's id gets a white background and ic_square_mask; the
   * comparison calls getId().equals, so this node and its id must be non-null.
   */
  private Node currentNode;
  /**
   * When true, every row shows its icon whole with FIT_CENTER, has no mask, and its subtitle is
   * made invisible.
   */
  private boolean isTop;

  public ParentAdapter(Context context, List<Node> items, NodeStyle style, Node currentNode, boolean isTop) {
    super(context, items);
    this.style = style;
    this.currentNode = currentNode;
    this.isTop = isTop;
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    ViewHolder holder;
    // A view is inflated with a null parent only when none is passed in; otherwise the holder
    // stored in the tag at first inflation is reused, so every part set below must be reset on
    // each call because a recycled row still carries the previous node's state.
    if (view == null) {
      view = inflater.inflate(R.layout.view_parent_node_list_item, null);
      holder = new ViewHolder();
      holder.rootView = view.findViewById(R.id.node_root_view);
      holder.coloredCorner = (ImageView) view.findViewById(R.id.node_color_corner);
      holder.icon = (ImageView) view.findViewById(R.id.node_image);
      holder.iconMask = (ImageView) view.findViewById(R.id.node_image_mask);
      holder.title = (TextView) view.findViewById(R.id.node_title);
      holder.text = (TextView) view.findViewById(R.id.node_text);
      holder.notification = (ImageView) view.findViewById(R.id.node_notification);
      holder.importance = (ImageView) view.findViewById(R.id.node_impotrant);
      holder.category = (ImageView) view.findViewById(R.id.node_category);
      holder.child = (TextView) view.findViewById(R.id.node_comments);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // Hidden first so that a recycled row which showed a message corner does not keep it for a
    // node of another type.
    holder.coloredCorner.setVisibility(View.GONE);
    if (items.get(position).getType().equals("docMessage") ||
        items.get(position).getType().equals("message_type")) {
      holder.coloredCorner.setVisibility(View.VISIBLE);

      // only a few known colors are accepted, anything else falls back to grey
      int color = Color.parseColor("#888888");
      if (!TextUtils.isEmpty(items.get(position).getColor()) &&
          (items.get(position).getColor().equals("#fb6b4f") ||
              items.get(position).getColor().equals("#f8db54") ||
              items.get(position).getColor().equals("#b6d043"))) {
        // The check is case-sensitive: "#fb6b4f" is parsed and used, while "#FB6B4F" keeps the
        // grey default.
        color = Color.parseColor(items.get(position).getColor());
      }

      // MULTIPLY tints the corner drawable with color. If the drawable is null, the view keeps
      // whatever background it already had.
      Drawable d = UiUtils.getDrawable(context, R.drawable.colored_corner);
      if (d != null) {
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        UiUtils.setBackground(holder.coloredCorner, d);
      }
    }

    holder.iconMask.setVisibility(View.GONE);
    // A load still pending for the node this row showed before must not land on it.
    Picasso.with(context).cancelRequest(holder.icon);
    // docMessage rows hide the icon entirely; every other type shows either a loaded thumbnail or
    // the empty_image placeholder.
    if (items.get(position).getType().equals("docMessage")) {
      holder.icon.setVisibility(View.GONE);
    } else {
      if (!TextUtils.isEmpty(items.get(position).getImage()) ||
          !TextUtils.isEmpty(items.get(position).getIcon())) {
        holder.icon.setVisibility(View.VISIBLE);

        // When both are set, the image wins over the icon; the chosen link is passed to
        // getThumbLink together with 200.
        String imageUrl = Utils.getThumbLink(!TextUtils.isEmpty(items.get(position).getImage()) ?
                items.get(position).getImage() : items.get(position).getIcon(), 200);

        Picasso.with(context)
                .load(imageUrl)
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(holder.icon);

        // The mask is shown only when a remote image was requested; the placeholder branch leaves
        // it hidden from the reset above.
        holder.iconMask.setVisibility(View.VISIBLE);
      } else {
        holder.icon.setImageResource(R.drawable.empty_image);
        holder.icon.setVisibility(View.VISIBLE);
      }
    }

    // Cleared first, then one of two mask resources is set below, depending on whether this row is
    // the current node.
    holder.iconMask.setBackgroundDrawable(null);
    holder.notification.setVisibility(View.INVISIBLE);

    if (currentNode.getId().equals(items.get(position).getId())) {
      holder.iconMask.setBackgroundResource(R.drawable.ic_square_mask);
      holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.white));
    } else {
      holder.iconMask.setBackgroundResource(R.drawable.ic_square_mask_parent);
      holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.parent_list_view_color));
    }

    // top-level parents show the whole icon without mask and text
    if (isTop) {
      holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      holder.iconMask.setVisibility(View.GONE);
      holder.text.setVisibility(View.INVISIBLE);
    } else {
      holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    if (items.get(position).isImportant()) {
      holder.importance.setVisibility(View.VISIBLE);
    } else {
      holder.importance.setVisibility(View.GONE);
    }

    if (items.get(position).getType().equals("docMessage")) {
      // docMessage titles are set as plain text, while other types are parsed as HTML; in both
      // cases an empty title falls back to the name.
      holder.title.setText((!TextUtils.isEmpty(items.get(position).getTitle())) ? items.get(position).getTitle() : items.get(position).getName());
    } else {
      if (!TextUtils.isEmpty(items.get(position).getTitle())) {
        holder.title.setText(Html.fromHtml(items.get(position).getTitle()));
      } else {
        holder.title.setText(Html.fromHtml(items.get(position).getName()));
      }
    }

    // The subtitle depends on the type: docArticle and docPdf show the creation date alone,
    // docCategory is blank, and every other type shows the owner followed by a date.
    if (items.get(position).getType().equals("docArticle")) {
      String date;
      date = DateUtils.convertDate(items.get(position).getCreateDate(), "dd MMMM");
      holder.text.setText(date);
    } else if (items.get(position).getType().equals("docCategory")) {
      holder.text.setText("");
    } else if (items.get(position).getType().equals("docPdf")) {
      holder.text.setText(DateUtils.convertDate(items.get(position).getCreateDate(), "dd MMMM"));
    } else {
      String date;

      if (items.get(position).getType().equals("docEvent")) {
        // When isHideStartTime is true, the pattern includes ", HH:mm" for both ends; an end date,
        // when present, is appended after " - ".
        if (items.get(position).isHideStartTime()) {
          date = DateUtils.convertDate(items.get(position).getStartDate(), "dd MMMM, HH:mm");
        } else {
          date = DateUtils.convertDate(items.get(position).getStartDate(), "dd MMMM");
        }
        if (items.get(position).getEndDate() != null) {
          if (items.get(position).isHideStartTime()) {
            date += " - " + DateUtils.convertDate(items.get(position).getEndDate(), "dd MMMM, HH:mm");
          } else {
            date += " - " + DateUtils.convertDate(items.get(position).getEndDate(), "dd MMMM");
          }
        }

      } else {
        date = DateUtils.convertDate(items.get(position).getCreateDate(), "dd MMMM");
      }
      // An empty owner gives the date alone, and otherwise "owner, date"; getOwner must not return
      // null.
      holder.text.setText(items.get(position).getOwner().isEmpty() ? date : items.get(position).getOwner() + ", " + date);
    }

    return view;
  }

  /**
   * Caches the row's child views so that findViewById runs only once per inflated row.
   */
  class ViewHolder {
    View rootView;
    ImageView coloredCorner;

    ImageView icon;
    ImageView iconMask;
    TextView title;
    TextView text;
    ImageView notification;
    ImageView category;
    TextView child;
    ImageView importance;
  }
}
