/*
 * Shows album nodes in swipeable rows, each with a cover image, a title, an owner marker, a new
 * badge and a short description that counts the node's media. getView reuses a ViewHolder and
 * picks the cover through getImageUrl according to the node's type. Each bind also starts a
 * MediaTypeTask, which builds the description in the background and writes it in onPostExecute.
 * The rename and delete buttons forward the row's node to the OnSwipeViewListener. The context
 * must be a BaseActivity, because child nodes are read through its node DAO.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.BaseActivity;
import dk.daltario.dialognet.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumAdapter extends BaseAdapter {
  private NodeStyle style;
  private Context context;
  private List<Node> items;
  /**
   * Receives onRenameClicked and onDeleteClicked, each with the Node at the clicked row's
   * position.
   */
  private ItemAdapter.OnSwipeViewListener listener;

  public PhotoAlbumAdapter(Context context, List<Node> items, ItemAdapter.OnSwipeViewListener listener, NodeStyle style) {
    this.context = context;
    this.items = items;
    this.listener = listener;
    this.style = style;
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
    // The id is the position rather than a node id, so ids follow list order and shift when items
    // are inserted or removed.
    return i;
  }

  @Override
  public View getView(final int position, View view, ViewGroup viewGroup) {
    ViewHolder holder;

    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.view_photo_album_swipe_list_item, viewGroup, false);

      holder = new ViewHolder();

      holder.photoImage = (ImageView) view.findViewById(R.id.photo_image);
      holder.photoImageMask = (ImageView) view.findViewById(R.id.photo_image_mask);
      holder.photoImageNew = (ImageView) view.findViewById(R.id.photo_image_new_badge);
      holder.photoTitle = (TextView) view.findViewById(R.id.photo_title);
      holder.photoDescriptions = (TextView) view.findViewById(R.id.photo_text);

      holder.ownView = view.findViewById(R.id.photo_own);

      holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_container);

      holder.photoRenameButton = (Button) view.findViewById(R.id.rename_button);
      holder.photoDeleteButton = (Button) view.findViewById(R.id.delete_button);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // getImageUrl returns "" rather than null when a node has no image, source or icon.
    String imageUrl = getImageUrl(items.get(position));

    // An image node with any link shows its cover without the video mask.
    if (imageUrl != null && !imageUrl.isEmpty() && items.get(position).getType().equals("docImage")) {

      holder.photoImage.setVisibility(View.VISIBLE);
      holder.photoImageMask.setVisibility(View.GONE);

      // several images are stored as a comma separated list, the first one is the cover
      if (imageUrl.contains(",")) {
        // With "a.jpg,b.jpg" the cover is "a.jpg"; with ",b.jpg" the first entry is empty, so the
        // placeholder is shown instead.
        String url = imageUrl.substring(0, imageUrl.indexOf(","));

        if (!url.isEmpty()) {
          Picasso.with(context)
                  .load(Utils.getImageLink(url))
                  .error(R.drawable.empty_image)
                  .placeholder(R.drawable.empty_image)
                  .into(holder.photoImage);
        } else {
          holder.photoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_image));
        }
      } else {
        Picasso.with(context)
                .load(Utils.getImageLink(Utils.getImageLink(imageUrl)))
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(holder.photoImage);
      }
    } else if (items.get(position).getType().equals("docVideo")) {
      // A video uses only its image field as a thumbnail, and the mask is shown over it only when
      // such a thumbnail exists.
      holder.photoImage.setVisibility(View.VISIBLE);

      if (items.get(position).getImage() != null && !items.get(position).getImage().isEmpty()) {
        Picasso.with(context)
                .load(Utils.getImageLink(items.get(position).getImage()))
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(holder.photoImage);

        holder.photoImageMask.setVisibility(View.VISIBLE);
      } else {
        holder.photoImageMask.setVisibility(View.GONE);
        holder.photoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.video_background_round_shape));
      }
    } else if (items.get(position).getType().equals("docMedia")) {

      holder.photoImage.setVisibility(View.VISIBLE);
      holder.photoImageMask.setVisibility(View.GONE);

      String previousImagesImageUrl = "";

      List<Node> nodes = new ArrayList<Node>();

      if (nodes.size() > 0) {
        previousImagesImageUrl = getImageUrl(nodes.get(0));
      }

      if (imageUrl != null && !imageUrl.isEmpty()) {
        Picasso.with(context)
                .load(Utils.getImageLink(imageUrl))
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(holder.photoImage);
      } else if (!previousImagesImageUrl.isEmpty()) {
        Picasso.with(context)
                .load(Utils.getImageLink(previousImagesImageUrl))
                .error(R.drawable.empty_image)
                .placeholder(R.drawable.empty_image)
                .into(holder.photoImage);
      } else {
        holder.photoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_image));
      }
    } else {
      // Any other type, or an image node without a link, gets the placeholder.
      holder.photoImageMask.setVisibility(View.GONE);
      holder.photoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_image));
    }

    holder.photoTitle.setText(items.get(position).getName());

    // The owner marker compares the owner id string with the string form of the current user's id.
    if (items.get(position).getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
      holder.ownView.setVisibility(View.VISIBLE);
    } else {
      holder.ownView.setVisibility(View.GONE);
    }

    // The new badge shows when the node itself is new; failing that, a docMedia node shows it when
    // any child is new, and a docImage node when its link holds a comma.
    if (items.get(position).isNew()) {
      holder.photoImageNew.setVisibility(View.VISIBLE);
    } else {
      if (items.get(position).getType().equals("docMedia")) {
        // Child nodes are queried through the activity's DAO during each bind; an empty result
        // hides the badge.
        List<Node> childrenNodes = ((BaseActivity) context).getNodeDao().getChildNodes(items.get(position).getId());

        if (childrenNodes.size() == 0) {
          holder.photoImageNew.setVisibility(View.GONE);
        } else {
          boolean hasNewChild = false;
          for (Node node : childrenNodes) {
            if (node.isNew()) {
              hasNewChild = true;
              break;
            }
          }

          holder.photoImageNew.setVisibility(hasNewChild ? View.VISIBLE : View.GONE);
        }
      } else if (items.get(position).getType().equals("docImage")) {
        // For example, "a.jpg,b.jpg" shows the badge, while "a.jpg" or an empty link hides it.
        holder.photoImageNew.setVisibility(imageUrl == null || imageUrl.isEmpty() || !imageUrl.contains(",") ? View.GONE : View.VISIBLE);
      } else {
        holder.photoImageNew.setVisibility(View.GONE);
      }
    }

    // The description is written only when the task completes, after the row is already on screen;
    // the arguments must be passed in the order TextView, then Node.
    new MediaTypeTask().execute(holder.photoDescriptions, items.get(position));

    // Listeners are replaced on each bind, and the captured position is read when the click
    // happens.
    holder.photoRenameButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onRenameClicked(items.get(position));
      }
    });

    holder.photoDeleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onDeleteClicked(items.get(position));
      }
    });

    return view;
  }

  static class ViewHolder {
    ImageView photoImage;
    ImageView photoImageMask;
    ImageView photoImageNew;
    TextView photoTitle;
    TextView photoDescriptions;

    View ownView;

    SwipeLayout swipeLayout;

    Button photoRenameButton;
    Button photoDeleteButton;
  }

  /**
   * Builds the description from the node's type and, for media nodes, from counts of child image
   * and video nodes.
   */
  public class MediaTypeTask extends AsyncTask<Object, Void, String> {
    private TextView view;

    @Override
    protected String doInBackground(Object... params) {
      // Any exception below is swallowed, leaving the text "" or whatever was built before it was
      // thrown.
      String text = "";

      try {
        view = (TextView) params[0];
        Node node = (Node) params[1];

        if (node.getType().equals("docImage")) {
          // A source with a comma shows the number of entries that getItemsArray returns, followed
          // by the photos string; a source without one shows the singular photo string.
          if (node.getSource().contains(",")) {
            List<String> images = Utils.getItemsArray(node.getSource());
            text = images.size() + " " + context.getResources().getString(R.string.photos);
          } else {
            text = context.getResources().getString(R.string.photo);
          }

        } else if (node.getType().equals("docVideo")) {
          text = context.getResources().getString(R.string.video);
        } else {
          // Types other than docImage and docVideo are counted by their children. For example, 2
          // image children and 1 video child give "2 " + photos + ", 1 " + video, while children
          // of other types are ignored and no matching children give "".
          List<Node> childrenNodes = ((BaseActivity) context).getNodeDao().getChildNodes(node.getId());

          String imagesText = "";
          String videoText = "";

          int images = 0;
          int videos = 0;

          for (Node item : childrenNodes) {
            if (item.getType().equals("docImage")) {
              images++;
            } else if (item.getType().equals("docVideo")) {
              videos++;
            }
          }

          if (images != 0) {
            if (images == 1) {
              imagesText = "1 " + context.getResources().getString(R.string.photo);
            } else {
              imagesText = images + " " + context.getResources().getString(R.string.photos);
            }
          }

          if (videos != 0) {
            if (videos == 1) {
              videoText = "1 " + context.getResources().getString(R.string.video);
            } else {
              videoText = videos + " " + context.getResources().getString(R.string.videos);
            }
          }

          // The comma joins the two parts only when both are present, so one part alone appears
          // with no separator.
          if (!imagesText.isEmpty() && !videoText.isEmpty()) {
            text = imagesText + ", " + videoText;
          } else {
            text = imagesText + videoText;
          }

        }
      } catch (Exception ex) {

      }

      return text;
    }

    @Override
    protected void onPostExecute(String text) {
      // A null view, left when params[0] was null, is caught here, so nothing is written.
      try {
        view.setText(text);
      } catch (NullPointerException ex) {

      }
    }
  }

  /**
   * Picks the first non-empty field in the order image, source, icon, and returns "" when all
   * three are empty.
   */
  private String getImageUrl(Node node) {
    String imageUrl = "";

    if (!TextUtils.isEmpty(node.getImage())) {
      imageUrl = node.getImage();
    } else if (!TextUtils.isEmpty(node.getSource())) {
      imageUrl = node.getSource();
    } else if (!TextUtils.isEmpty(node.getIcon())) {
      imageUrl = node.getIcon();
    }

    return imageUrl;
  }
}
