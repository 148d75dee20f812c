/*
 * Shows one photo per ViewPager page and switches the hosting activity between a normal and a
 * full-screen viewing mode. instantiateItem builds each page: a detail layout, a PhotoView that
 * Picasso fills from a link, and a description bar pinned to the bottom whose edit and delete
 * buttons report the page position to the listener. Tapping a photo flips the isFullScreen flag,
 * which all pages share, tells the listener, and calls changeFullscreenMode to change the window,
 * title bar, overlay and rotation lock. detailLayout and additionalView are overwritten by each
 * instantiateItem, so changeFullscreenMode acts on the most recently built page. The context must
 * be both a SlideMenuActivity and a BaseActivity, because changeFullscreenMode casts it to each.
 */
package dk.daltario.dialognet.ui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.BaseActivity;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;
import dk.daltario.dialognet.utils.Utils;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Image links, one per page; getCount uses this size, and nodeItems is read at the same
     * position, so it must be at least as long.
     */
    private List<String> items;
    private List<Node> nodeItems;
    /**
     * Holds only the views of the last page built; earlier pages keep theirs in their own layouts.
     */
    private RelativeLayout detailLayout;
    private LinearLayout additionalView;
    private OnPhotoGridListener listener;
    private ViewGroup actionButtonsView;
    /**
     * When true, the description bar is not made visible again on leaving full-screen.
     */
    private boolean isHideEditableMenu;
    /**
     * Shared by every page: the constructor seeds it, and a tap on any photo flips it.
     */
    private boolean isFullScreen = false;

    public interface OnPhotoGridListener {
        void onEditSelected(int position);

        void onDeleteSelected(int position);

        void onStateChanged(int position, boolean isFullScreen);
    }

    public PhotoViewPagerAdapter(Context context, List<String> items, List<Node> nodeItems, boolean hideActionButton,
                                 boolean isFullScreen, OnPhotoGridListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.nodeItems = nodeItems;
        this.isHideEditableMenu = hideActionButton;
        this.isFullScreen = isFullScreen;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View instantiateItem(final ViewGroup container, final int position) {
        final LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the XML root's layout params are not applied;
        // container.addView below supplies MATCH_PARENT sizing instead.
        LinearLayout linLayout = (LinearLayout) inflater.inflate(R.layout.fragment_photo_detail, null);

        detailLayout = (RelativeLayout) linLayout.findViewById(R.id.photo_detail_view);
        final ProgressBar progressBar = (ProgressBar) detailLayout.findViewById(R.id.photo_detail_progress_bar);
        final TextView noConnectionTextView = (TextView) detailLayout.findViewById(R.id.photo_detail_error_text_view);
        // Offline, the spinner is swapped for the error text, but the image load below is still
        // started.
        if (!Utils.isNetworkAvailable()) {
            progressBar.setVisibility(View.GONE);
            noConnectionTextView.setVisibility(View.VISIBLE);
        }

        additionalView = (LinearLayout) inflater.inflate(R.layout.view_photo_description, null);
        actionButtonsView = (ViewGroup) additionalView.findViewById(R.id.photo_description_detail_view);

        final PhotoView photoView = new PhotoView(container.getContext());

        // Only the part before the first comma is used as the link, e.g. "a.jpg,b.jpg" becomes
        // "a.jpg".
        String link = items.get(position);
        if (link.contains(",")) {
            link = link.substring(0, link.indexOf(","));
        }

        if (!isHideEditableMenu) {
        }

        if (nodeItems.get(position).getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
        }

        // The current flag is applied to the whole activity each time a page is built, including
        // neighbouring pages the pager creates ahead of time.
        if (isFullScreen) {
            changeFullscreenMode(true);
            detailLayout.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        } else {
            // This white is replaced right away by the gray that changeFullscreenMode(false) sets.
            detailLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            changeFullscreenMode(false);
        }

        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, final float x, final float y) {

                // The shared flag is flipped first, so the listener and changeFullscreenMode both
                // see the new state.
                isFullScreen = !isFullScreen;

                if (isFullScreen) {
                    listener.onStateChanged(position, true);
                    changeFullscreenMode(true);
                } else {
                    listener.onStateChanged(position, false);
                    changeFullscreenMode(false);
                }
            }
        });

        TextView descriptionTextView = (TextView) additionalView.findViewById(R.id.photo_description_text);
        descriptionTextView.setText(nodeItems.get(position).getNodeName());

        Button editButton = (Button) additionalView.findViewById(R.id.photo_description_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEditSelected(position);
            }
        });

        Button deleteButton = (Button) additionalView.findViewById(R.id.photo_description_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteSelected(position);
            }
        });

        // Picasso loads asynchronously, so the PhotoView is added to the layout before the image
        // arrives.
        Picasso.with(context).load(Utils.getImageLink(link)).into(photoView);
        detailLayout.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the description bar to the bottom of the RelativeLayout, where it lies over the
        // photo.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        detailLayout.addView(additionalView, params);

        container.addView(linLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The returned layout is the key object, which isViewFromObject matches by identity and
        // destroyItem removes.
        return linLayout;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void changeFullscreenMode(boolean isFullscreenMode) {
        // Entering full-screen sets the window flag, hides the title bar and the overlay, makes
        // the background black and unlocks rotation; leaving reverses each step, with a gray
        // background.
        if (isFullscreenMode) {
            ((SlideMenuActivity) context).hideTitleBar();

            ((BaseActivity) context).getWindow().setFlags(WindowManager.
                    LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            additionalView.setVisibility(View.GONE);
            detailLayout.setBackgroundColor(context.getResources().getColor(android.R.color.black));

            ((SlideMenuActivity) context).setUnlockRotating(true);
            ((BaseActivity) context).declareScreenOrientation();
        } else {
            ((SlideMenuActivity) context).showTitleBar();

            ((BaseActivity) context).getWindow().clearFlags(WindowManager.
                    LayoutParams.FLAG_FULLSCREEN);
            detailLayout.setBackgroundColor(context.getResources().getColor(R.color.gray));

            // The overlay is only brought back when the editable menu is not hidden.
            if (!isHideEditableMenu) {
                additionalView.setVisibility(View.VISIBLE);
            }

            ((SlideMenuActivity) context).setUnlockRotating(false);
            ((SlideMenuActivity) context).declareScreenOrientation();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the layout returned by instantiateItem for this position.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
