/*
 * Builds one row for each meal plan node of a single day. Each row shows the upper-cased title,
 * the HTML-rendered text, the start time as HH:mm and an optional image. On tablets the title and
 * time get white text on colored backgrounds; on phones only the title text is colored.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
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
import dk.daltario.dialognet.utils.ValidationUtils;

import java.util.List;

/**
 * MealPlan list html adapter
 */
public class MealPlanListAdapter extends NodeAdapter {
    /**
     * This must not be null, because getView reads style.getColor() for every non-null node.
     */
    private NodeStyle style;

    public MealPlanListAdapter(Context context, List<Node> events, NodeStyle style) {
        super(context, events);

        this.style = style;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated each call, and the passed view parameter is never reused.
        View convertView = inflater.inflate(R.layout.view_meal_plan_list_item, null);

        final Node node = items.get(position);

        TextView itemName = (TextView) convertView.findViewById(R.id.week_item_title);
        TextView itemTime = (TextView) convertView.findViewById(R.id.week_item_time);
        TextView itemDescription = (TextView) convertView.findViewById(R.id.week_item_description);
        ImageView itemImage = (ImageView) convertView.findViewById(R.id.week_item_image);

        if (node != null) {
            // The name is used when the title is empty, and both are upper-cased. getTitle and
            // getName must not be null here.
            String title = node.getTitle().isEmpty() ? node.getName().toUpperCase() : node.getTitle().toUpperCase();
            itemName.setText(title);
            itemDescription.setText(Html.fromHtml(node.getText()));
            itemTime.setText(DateUtils.convertDate(node.getStartDate(), "HH:mm"));

            // A node without an image hides the ImageView; otherwise the full image link is
            // loaded, not a thumbnail.
            if (!node.getImage().isEmpty()) {
                Picasso.with(context).load(Utils.getImageLink(node.getImage())).into(itemImage);
            } else {
                itemImage.setVisibility(View.GONE);
            }

            if (UiUtils.isTabletDevice(context)) {
                itemName.setTextColor(context.getResources().getColor(android.R.color.white));
                // validateColor guards parseColor, so an invalid style color falls back to
                // NodeStyle.default_application_color instead of throwing.
                itemName.setBackgroundColor(
                        ValidationUtils.validateColor(style.getColor()) ? Color.parseColor(style.getColor()) : NodeStyle.default_application_color);
                itemTime.setTextColor(context.getResources().getColor(android.R.color.white));
                itemTime.setBackgroundColor(context.getResources().getColor(R.color.gray));
            } else {
                itemName.setTextColor(
                        ValidationUtils.validateColor(style.getColor()) ?	Color.parseColor(style.getColor()) : NodeStyle.default_application_color);
            }
        }

        return convertView;
    }
}
