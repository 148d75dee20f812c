/*
 * Builds one list row per Node, styling it by the node's type string. The types checked are
 * docMessage, message_type, docCategory, docArticle, docPdf and docEvent. getView resets each
 * row's views to defaults, then starts CheckNewItems with those same views. When the node's child
 * count is still unknown, it also starts CountChildTask, whose onCountChildFinished callback ends
 * in fillChildren just like the direct path. The rename and delete buttons of the swipe view pass
 * the row's node to OnSwipeViewListener. The view fields are overwritten on every getView call, so
 * after a call they hold only the latest row's views.
 */
package dk.daltario.dialognet.ui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.helper.CheckNewItems;
import dk.daltario.dialognet.ui.helper.CountChildTask;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;

import java.util.List;

public class ItemAdapter extends NodeAdapter implements CountChildTask.CountChildListener {
	/**
     * The listener called when rename or delete is clicked in the swipe view.
     */
	private OnSwipeViewListener listener;

	private Context context;
	private SwipeLayout swipeLayout;
	private TextView title;
	private TextView text;
	private ImageView notification;
	private ImageView importance;
	private ImageView category;
	private TextView child;
	private View rootView;
	private View ownView;
	private Button photoRenameButton;
	private Button photoDeleteButton;
	private ImageView coloredCorner;
	private ImageView icon;
	private ImageView iconMask;
	/**
	 * The style comes from the constructor and tints the category icon and the child count text.
	 * When it is null, both use the default application color.
	 */
	private NodeStyle style;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so rows are never
		// recycled.
		View view = inflater.inflate(R.layout.view_node_list_item, null);
		rootView = view.findViewById(R.id.node_root_view);
		swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_container);
		coloredCorner = (ImageView) view.findViewById(R.id.node_color_corner);
		icon = (ImageView) view.findViewById(R.id.node_image);
		iconMask = (ImageView) view.findViewById(R.id.node_image_mask);
		title = (TextView) view.findViewById(R.id.node_title);
		text = (TextView) view.findViewById(R.id.node_text);
		ownView = view.findViewById(R.id.node_own);
		notification = (ImageView) view.findViewById(R.id.node_notification);
		importance = (ImageView) view.findViewById(R.id.node_impotrant);
		category = (ImageView) view.findViewById(R.id.node_category);
		child = (TextView) view.findViewById(R.id.node_comments);
		photoRenameButton = (Button) view.findViewById(R.id.rename_button);
		photoDeleteButton = (Button) view.findViewById(R.id.delete_button);
		final Node node = items.get(position);
		
		// The corner is hidden by default and shown only for docMessage and message_type nodes.
		coloredCorner.setVisibility(View.GONE);
		
		if (node.getType().equals("docMessage") || node.getType().equals("message_type")){
			coloredCorner.setVisibility(View.VISIBLE);
			
			// The row falls back to grey unless the node's color is exactly one of the three
			// listed strings. For example, "#f8db54" is used as given, while "#123456" or an empty
			// color gives "#888888".
			int color = Color.parseColor("#888888");
			if (!TextUtils.isEmpty(node.getColor()) && (node.getColor().equals("#fb6b4f") 
					|| node.getColor().equals("#f8db54") || node.getColor().equals("#b6d043"))) {
				color = Color.parseColor(node.getColor());
			}
			
			// The corner drawable is tinted with a MULTIPLY filter. If getDrawable returns null,
			// the corner stays visible but gets no background.
			Drawable drawable = UiUtils.getDrawable(context, R.drawable.colored_corner);
			if (drawable != null) {
			    drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			    UiUtils.setBackground(coloredCorner, drawable);
			}
		}
		
		// The mask is shown only when a remote image is loaded into the icon.
		iconMask.setVisibility(View.GONE);
		
		if (node.getType().equals("docMessage")) {
			icon.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(node.getImage())) {
				icon.setVisibility(View.VISIBLE);
				iconMask.setVisibility(View.VISIBLE);
				// Picasso shows empty_image while the thumbnail loads and also when loading fails.
				String link = Utils.getThumbLink(node.getImage(), 200);
				Picasso.with(context).load(link).error(R.drawable.empty_image).placeholder(R.drawable.empty_image).into(icon);
			} else {
				icon.setImageResource(R.drawable.empty_image);
				icon.setVisibility(View.VISIBLE);
			}
		}
		
		UiUtils.setBackground(iconMask, null);
		
		// The notification, title style, mask and background are reset before CheckNewItems runs
		// in the background with these same views. Because the reset comes first, every row starts
		// from the same defaults.
		notification.setVisibility(View.INVISIBLE);
		title.setTypeface(null, Typeface.NORMAL);
		iconMask.setBackgroundResource(R.drawable.ic_square_mask_bg);
		rootView.setBackgroundColor(UiUtils.getColor(context, R.color.background));
		new CheckNewItems(context,notification, iconMask, title, rootView, node).execute();
		
		if (node.isImportant()) {
			importance.setVisibility(View.VISIBLE);
		} else {
			importance.setVisibility(View.GONE);
		}
		
		// The count and category icon start hidden, and fillChildren shows them only for a nonzero
		// count.
		category.setVisibility(View.GONE);
		child.setVisibility(View.GONE);
		UiUtils.setBackground(category, null);
		
		if (node.getType().equals("docMessage")) {
			child.setBackgroundResource(R.drawable.ic_comments);
		} else if (node.getType().equals("docCategory")) {
			
			if (style != null) {
				// Color.parseColor throws IllegalArgumentException if the style's color string is
				// not a valid color.
				category.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
				child.setTextColor(Color.parseColor(style.getColor()));
			} else {
				category.setColorFilter(UiUtils.getColor(context, R.color.default_application_color), PorterDuff.Mode.MULTIPLY);
				child.setTextColor(UiUtils.getColor(context, R.color.default_application_color));				
			}
			category.setBackgroundResource(R.drawable.ic_category);
		}
		
		// A docMessage title is shown as plain text, while other types parse the title as HTML. In
		// both cases the name is used when the title is empty.
		if (node.getType().equals("docMessage")) {
			title.setText((!TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName()));
		} else if (!TextUtils.isEmpty(node.getTitle())) {
			title.setText(Html.fromHtml(node.getTitle()));
		} else {
			title.setText(Html.fromHtml(node.getName()));
		}
		
		if (node.getType().equals("docArticle")) {
			text.setText(DateUtils.convertDate(node.getCreateDate(), "dd MMMM"));
		} else if (node.getType().equals("docCategory")) {
			text.setText("");
		} else if (node.getType().equals("docPdf")) {
			text.setText(DateUtils.convertDate(node.getCreateDate(), "dd MMMM"));
		} else {
			String eventText;
			
			// For events, isHideStartTime true selects "dd MMMM, HH:mm" and false selects "dd
			// MMMM". An end date is appended after " - ", and a non-empty owner is prefixed,
			// giving for example "Owner, 05 May - 07 May".
			if (node.getType().equals("docEvent")) {
				if (node.isHideStartTime()) {
					eventText = DateUtils.convertDate(node.getStartDate(), "dd MMMM, HH:mm");
				} else {
					eventText = DateUtils.convertDate(node.getStartDate(), "dd MMMM");
				}
				
				if (node.getEndDate() != null) {
					if (node.isHideStartTime()) {
						eventText += " - " + DateUtils.convertDate(node.getEndDate(), "dd MMMM, HH:mm");
					} else {
						eventText += " - " + DateUtils.convertDate(node.getEndDate(), "dd MMMM");
					}
				}
			} else {
				eventText = DateUtils.convertDate(node.getCreateDate(), "dd MMMM");
			}
			
			if (!node.getOwner().isEmpty()) {
				eventText = node.getOwner() + ", " + eventText;
			}
			
			text.setText(eventText);
		}
		
		// Swipe actions and the own marker appear only when the node's owner id equals the current
		// user's id and that user is not a common user.
		if (node.getOwnerId().equals(String.valueOf(User.getCurrent().getId())) && !User.getCurrent().isCommonUser()) {
			ownView.setVisibility(View.VISIBLE);
			swipeLayout.setSwipeEnabled(true);
		} else {
			ownView.setVisibility(View.INVISIBLE);
			swipeLayout.setSwipeEnabled(false);
		}

		// Both click listeners capture this row's final node, so each button acts on its own row
		// even though the fields are reused.
		photoRenameButton.setOnClickListener(new DialogNetClickListener() {
			@Override
			public void onViewClick(View v) {
				if (listener != null) {
					listener.onRenameClicked(node);
				}
			}
		});

		photoDeleteButton.setOnClickListener(new DialogNetClickListener() {
			@Override
			public void onViewClick(View v) {
				if (listener != null) {
					listener.onDeleteClicked(node);
				}
			}
		});
		
		// A child count of -1 means the node has not been counted yet, so the count is fetched in
		// the background instead.
		if (node.getChildCount() != -1) {
			fillChildren(node.getChildCount(), child, category, node);
		} else {
			new CountChildTask(context, this, child, category, node).execute();
		}

		return view;
	}

	public ItemAdapter(Context context, List<Node> items, NodeStyle style, OnSwipeViewListener listener) {
		super(context, items);
		this.context = context;
		this.listener = listener;
		this.style = style;
	}

	public interface OnSwipeViewListener {
		public void onRenameClicked(Node node);

		public void onDeleteClicked(Node node);
	}

	@Override
	public void onCountChildFinished(Node node, Long childCount, TextView child, ImageView category) {
		fillChildren(childCount, child, category, node);
	}
	
	/**
	 * A count of 0 hides both the text and the icon. A nonzero count is written, but the text is
	 * shown only for docCategory and docMessage, and the icon only for docCategory. A null
	 * childCount makes the comparison with 0 throw NullPointerException when unboxing; the catch
	 * swallows it and leaves the row as it was.
	 */
	private void fillChildren(Long childCount, TextView child, ImageView category, Node node){
		try {
			if (childCount == 0){
				child.setText("");
				child.setVisibility(View.GONE);
				category.setVisibility(View.GONE);
			} else {
				child.setText(String.valueOf(childCount));
				
				if (node.getType().equals("docCategory") || node.getType().equals("docMessage")) {
					child.setVisibility(View.VISIBLE);
				}
				if (node.getType().equals("docCategory")) {
					category.setVisibility(View.VISIBLE);
				}
			}
		} catch (NullPointerException e) {
		}
	}
}
