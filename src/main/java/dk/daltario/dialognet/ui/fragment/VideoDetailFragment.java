/*
 * Shows one video node's title, date, HTML text and favorite state, opens the video player when
 * the cover is tapped, and toggles the node as a favorite. onCreateView binds views, fills them
 * from currentNode, then marks the node as old. initViews must run before populateViews because
 * populateViews writes to the fields initViews sets. A favorite change updates the current user
 * and then saves the node through the DAO.
 */
package dk.daltario.dialognet.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.VideoActivity;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;

public class VideoDetailFragment extends BaseFragment {

    private TextView titleTextView;
    private TextView timeTextView;
    private ImageView coverImage;
    private ScrollView scrollView;
    private TextView messageTextView;
    private ImageView favoriteImage;
    private View favoriteView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_video_detail, null);
        init(getArguments(), inflater);
        initViews(parentView);
        populateViews();
        markNoteAsOld(currentNode);
        return parentView;
    }

    private void initViews(View view){
        scrollView = (ScrollView) view.findViewById(R.id.node_scroll);
        scrollView.requestDisallowInterceptTouchEvent(true);
        coverImage = (ImageView) view.findViewById(R.id.node_cover_image);
        coverImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VideoActivity.class);
                intent.putExtra("videoNode", currentNode);
                startActivity(intent);
            }
        });
        titleTextView = (TextView) view.findViewById(R.id.node_title);
        timeTextView = (TextView) view.findViewById(R.id.node_owner_time);
        messageTextView = (TextView) view.findViewById(R.id.node_message);
        // Links inside the HTML text become clickable through a movement method that catches
        // failures.
        messageTextView.setMovementMethod(new CustomLinkMovementMethod());
        favoriteView = view.findViewById(R.id.node_favorite_view);
        favoriteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeFavorite();
            }
        });
        favoriteImage = (ImageView) view.findViewById(R.id.node_favorite_image);
    }
    
    private void populateViews(){
        // The title falls back to the name when empty or null. The date uses the start date, else
        // the update date, in "dd.MM.yyyy" form. Empty text shows "".
        titleTextView.setText(TextUtils.isEmpty(currentNode.getTitle()) ? currentNode.getName() : currentNode.getTitle());
        timeTextView.setText(DateUtils.convertDate((currentNode.getStartDate() == null) ? currentNode.getUpdateDate() : currentNode.getStartDate(), "dd.MM.yyyy"));
        messageTextView.setText(TextUtils.isEmpty(currentNode.getText()) ? "" : Html.fromHtml(currentNode.getText()));
        
        // Only the "remove" icon is set here; otherwise the icon the layout defines stays.
        if(User.getCurrent().isFavorite(currentNode)){
            favoriteImage.setImageResource(R.drawable.ic_favorite_remove);
        }
    }
    
    /**
     * Reads the current state, then flips the icon and the user's favorites together, so the icon
     * always shows what the next tap will do.
     */
    private void changeFavorite(){
        if(User.getCurrent().isFavorite(currentNode)){
            favoriteImage.setImageResource(R.drawable.ic_favorite_add);
            User.getCurrent().removeFromFavorites(currentNode);
        } else {
            favoriteImage.setImageResource(R.drawable.ic_favorite_remove);
            User.getCurrent().addToFavorites(currentNode);
        }

        // The node is saved after either branch.
        getNodeDao().updateNode(currentNode);
    }

    @Override
    public void dataUpdated() {
        // super.dataUpdated is not called here; the override only hides the soft keyboard.
        UiUtils.hideSoftKeyboard(getActivity());
    }

    // Shows a message instead of crashing when a link cannot be opened
    private class CustomLinkMovementMethod extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            boolean result;
            try {
                // Any exception from the default link handling becomes a short toast, and
                // returning true marks the touch as handled.
                result = super.onTouchEvent(widget, buffer, event);
            } catch (Exception e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_not_available), Toast.LENGTH_SHORT).show();
                result = true;
            }

            return result;
        }
    }
}
