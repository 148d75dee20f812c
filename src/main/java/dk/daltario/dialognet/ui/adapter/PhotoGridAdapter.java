/*
 * Renders nodes as square grid cells, sized from the screen width and the GridView's column count.
 * Each cell holds a thumbnail, a video mask, a new badge and a title overlay. getView inflates a
 * fresh cell on every call and sizes its parts from getItemSize. It then picks the image and
 * overlay by node type and by how many links the node's source holds. For the current user's own
 * nodes, a tap on the overlay expands it to reveal edit and delete buttons, which report the
 * cell's position to OnPhotoGridListener. The parent must be a GridView and the context a
 * BaseActivity.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.BaseActivity;
import dk.daltario.dialognet.utils.Utils;

import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
  private Context context;
  private List<Node> items;
  private OnPhotoGridListener listener;
  private LayoutInflater inflater;

  public PhotoGridAdapter(Context c, List<Node> items, OnPhotoGridListener listener) {
    context = c;
    this.items = items;
    this.listener = listener;
    this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(final int position, View view, ViewGroup viewGroup) {
    // A new view is inflated on every call and the passed-in view is not reused, so no state
    // carries over between cells.
    view = inflater.inflate(R.layout.view_photo_grid_item, null);

    final int imageSize = getItemSize((GridView) viewGroup);

    ImageView imageMask = (ImageView) view.findViewById(R.id.photo_grid_item_image);

    ViewGroup.LayoutParams imageMaskLayoutParams = imageMask.getLayoutParams();

    // With imageSize 350, the image is 350 square, the video mask 175, the new badge 87, and the
    // overlay and title 87 high.
    imageMask.getLayoutParams().width = imageSize;
    imageMaskLayoutParams.height = imageSize;

    ImageView imageVideoMask = (ImageView) view.findViewById(R.id.photo_grid_item_image_mask);

    // Both variables refer to the same LayoutParams object, so width and height are set on one
    // object.
    ViewGroup.LayoutParams imageVideoMaskLayoutParamsHeight = imageVideoMask.getLayoutParams();
    ViewGroup.LayoutParams imageVideoMaskLayoutParamsWidth = imageVideoMask.getLayoutParams();

    imageVideoMaskLayoutParamsWidth.width = imageSize / 2;
    imageVideoMaskLayoutParamsHeight.height = imageSize / 2;

    ImageView imageNewMask = (ImageView) view.findViewById(R.id.photo_grid_item_image_new);

    ViewGroup.LayoutParams imageNewMaskLayoutParamsHeight = imageNewMask.getLayoutParams();
    ViewGroup.LayoutParams imageNewMaskLayoutParamsWidth = imageNewMask.getLayoutParams();

    imageNewMaskLayoutParamsWidth.width = imageSize / 4;
    imageNewMaskLayoutParamsHeight.height = imageSize / 4;

    final ViewGroup overlay = (ViewGroup) view.findViewById(R.id.photo_grid_item_overlay);

    overlay.getLayoutParams().height = imageSize / 4;
    // The tag records the overlay's state: "0" is collapsed and "1" is expanded.
    overlay.setTag("0");

    final ViewGroup actionButtons = (ViewGroup) overlay.findViewById(R.id.phot_grid_item_actions);

    final ImageView actionButton = (ImageView) overlay.findViewById(R.id.photo_grid_item_detail_image);

    // the owner can expand the overlay to reveal the edit and delete actions
    if (items.get(position).getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
      overlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Tapping switches between a quarter and a half of imageSize and toggles the buttons;
          // requestLayout on both views makes the new height take effect.
          if (overlay.getTag() != null && overlay.getTag().equals("1")) {
            overlay.setTag("0");

            overlay.getLayoutParams().height = imageSize / 4;
            actionButtons.setVisibility(View.GONE);
          } else {
            overlay.setTag("1");

            overlay.getLayoutParams().height = imageSize / 2;
            actionButtons.setVisibility(View.VISIBLE);
          }

          actionButtons.requestLayout();
          overlay.requestLayout();
        }
      });

      // Only owners see the detail image and get the click listener, so other users cannot expand
      // the overlay.
      actionButton.setVisibility(View.VISIBLE);
    }

    TextView text = (TextView) overlay.findViewById(R.id.photo_grid_item_title);
    text.getLayoutParams().height = imageSize / 4;
    text.setText(items.get(position).getNodeName());

    Button editButton = (Button) overlay.findViewById(R.id.photo_grid_item_edit);
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reports the adapter position, not the node, so the listener must look the node up in the
        // same list.
        listener.onEditSelected(position);
      }
    });

    Button deleteButton = (Button) overlay.findViewById(R.id.photo_grid_item_delete);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onDeleteSelected(position);
      }
    });

    String sourceUrl = "";

    // A non-empty additional source takes priority over the plain source.
    if (TextUtils.isEmpty(items.get(position).getAdditionalSource())) {
      sourceUrl = items.get(position).getSource();
    } else {
      sourceUrl = items.get(position).getAdditionalSource();
    }

    List<String> images = Utils.getItemsArray(sourceUrl);

    // A video shows its image field with the video mask; a docMedia node shows the placeholder;
    // any other type depends on how many links were found.
    if (items.get(position).getType().equals("docVideo")) {
      overlay.setVisibility(View.VISIBLE);
      imageVideoMask.setVisibility(View.VISIBLE);

      if (items.get(position).getImage() != null && !items.get(position).getImage().isEmpty()) {
        Picasso.with(context)
                .load(Utils.getImageLink(items.get(position).getImage()))
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(imageMask);
      } else {
        imageMask.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_image));
      }
    } else if (items.get(position).getType().equals("docMedia")) {
      imageVideoMask.setVisibility(View.GONE);
      overlay.setVisibility(View.VISIBLE);

      imageMask.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_image));
    } else if (images.size() > 0) {
      imageVideoMask.setVisibility(View.GONE);

      // One link loads its thumbnail with the overlay shown. With several links, if a node sits at
      // positions 3, 4 and 5 and indexOf returns 3, then position 5 loads link 2.
      if (images.size() == 1) {
        Picasso.with(context)
                .load(Utils.getThumbLink(images.get(0), imageSize))
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(imageMask);

        overlay.setVisibility(View.VISIBLE);
      } else {
        // An album's grid holds its node once per link, so a cell takes the link at its place
        // among that node's cells; a node in a single cell takes its first link.
        Picasso.with(context)
                .load(Utils.getThumbLink(images.get(position - items.indexOf(items.get(position))), imageSize))
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(imageMask);

        // Cells that hold one of several links hide the overlay, so only the picture shows.
        overlay.setVisibility(View.GONE);
      }
    } else {
      overlay.setVisibility(View.GONE);
      imageVideoMask.setVisibility(View.GONE);
      imageMask.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_image));
    }

    // The badge is set only for nodes with at most one link; with more, it keeps the freshly
    // inflated layout's visibility.
    if (images.size() <= 1) {
      if (items.get(position).isNew()) {
        imageNewMask.setVisibility(View.VISIBLE);
      } else {
        imageNewMask.setVisibility(View.GONE);
      }
    }

    return view;
  }

  /**
   * The parent must be a GridView and the context a BaseActivity. Before Honeycomb, two columns
   * are assumed.
   */
  private int getItemSize(GridView viewGroup) {
    int columnsNumber = 2;

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      columnsNumber = viewGroup.getNumColumns();
    }

    Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
    // For example, a 1080-pixel-wide display with 3 columns gives 1080 / 3 - 10 = 350; with the
    // 2-column default it gives 530.
    return (display.getWidth() / columnsNumber) - 10;
  }

  /**
   * Both callbacks receive the adapter position of the cell whose button was pressed.
   */
  public interface OnPhotoGridListener {
    void onEditSelected(int position);
    void onDeleteSelected(int position);
  }
}
