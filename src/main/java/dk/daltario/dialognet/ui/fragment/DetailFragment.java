/*
 * Base for node detail screens that list the comments of currentNode, add new ones and let an
 * author edit or delete their own. populateComments fetches comment nodes through the node DAO on
 * a background job and inflates one row per comment with addComment. Tapping a row opens the popup
 * built once by initPopupWindow, but only for users who are not common users and only over
 * comments they own. The popup stores the tapped comment in currentComment, which the edit and
 * delete buttons read. Delete copies it to selectedNode and asks for confirmation, and onConfirmOk
 * removes it through the activity.
 */
package dk.daltario.dialognet.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.cuncurrency.AsyncJob;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.dialog.SubscribeDialog;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.List;

public class DetailFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Node waiting for delete confirmation: the popup's delete button sets it, onConfirmOk reads
     * it, and subclasses save it across recreation.
     */
    protected Node selectedNode;
    protected View addCommentView;
    /**
     * Must be assigned by the subclass before initPopupWindow or addComment is called.
     */
    protected LayoutInflater inflater;
    /**
     * The comment whose popup was last shown; edit and delete act on it, so it only has a meaning
     * after showPopupView has shown the popup.
     */
    protected Node currentComment;
    protected PopupWindow popupWindow;
    /**
     * Set to true by onConfirmOk when the deleted node is not a comment; nothing here resets it.
     */
    protected boolean remove = false;
    /**
     * Appends rows without clearing the container, so callers that refresh must remove the old
     * views first. An empty result leaves both the container and the title untouched.
     */
    protected void populateComments(final ViewGroup commentContainer, final TextView commentTitle) {
        getNodeDao().executeAsync(new AsyncJob.AsyncAction<List<Node>>() {
            @Override
            public List<Node> doAsync() {
                // currentNode is read on the background thread when the job runs, not when
                // populateComments is called.
                return getNodeDao().getCommentNodes(currentNode.getId());
            }
        }, new AsyncJob.AsyncResultAction<List<Node>>() {
            @Override
            public void onResult(List<Node> comments) {
                if (!comments.isEmpty()) {
                    for (Node comment : comments) {
                        commentContainer.addView(addComment(comment, commentTitle));
                    }
                }
            }
        });
    }

    /**
     * Each call makes the title visible, so the title appears as soon as one comment exists. The
     * row is tagged with its node so the click handler can get it back.
     */
    protected View addComment(Node node, TextView commentTitle) {
        commentTitle.setVisibility(View.VISIBLE);
        final View commentView = inflater.inflate(R.layout.comment_list_item, null);
        commentView.setTag(node);
        commentView.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                View internalView = view.findViewById(R.id.comment_icon);
                // Common users get no popup at all; ownership is checked afterwards in
                // showPopupView.
                if (!User.getCurrent().isCommonUser()) {
                    showPopupView(commentView, internalView, (Node) view.getTag());
                }
            }
        });
        // The icon tint defaults to gray and is replaced by the style color unless that color is
        // null or one of two excluded values.
        int color = UiUtils.getColor(activity, R.color.gray);
        if (style.getColor() != null && !style.getColor().equals("#00000000") && !style.getColor().equals("#F4F0ED")) {
            color = Color.parseColor(style.getColor());
        }

        ImageView icon = ((ImageView) commentView.findViewById(R.id.comment_icon));
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        icon.setBackgroundResource(R.drawable.ic_person);
        TextView message = (TextView) commentView.findViewById(R.id.comment_text);
        message.setText(node.getPlainText());
        TextView time = (TextView) commentView.findViewById(R.id.comment_time);
        // The pattern gives, for example, "Mar 05, 14:05" in an English locale; the month
        // abbreviation follows the locale.
        time.setText(String.valueOf(DateUtils.timeInMillisToString(node.getCreateDate().getTime(), "MMM dd, HH:mm")));
        TextView author = (TextView) commentView.findViewById(R.id.comment_author);
        // An empty owner gives an empty author line; otherwise the owner string is shown
        // unchanged.
        author.setText(node.getOwner().isEmpty() ? "" : "" + node.getOwner());
        return commentView;
    }

    protected void showPopupView(View parent, View internalView, Node node) {
        // Only the comment's owner sees the popup; ownerId is a string, so the user's numeric id
        // is converted before comparing.
        if (node.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            int[] locationOnScreen = new int[2];
            try {
                internalView.getLocationOnScreen(locationOnScreen);
                Rect location = new Rect();
                location.left = locationOnScreen[0];
                location.top = locationOnScreen[1];
                // Places the popup 20 dp left of and 100 dp above the icon's position on screen;
                // 100 dp is the popup height. For example, an icon at (300, 800) px at density 2
                // puts the popup at (260, 600).
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location.left - UiUtils.dpToPx(20), location.top - UiUtils.dpToPx(100));
                // Set only after the popup is shown; a NullPointerException while placing it skips
                // both steps and is swallowed.
                currentComment = node;
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * fragment receives the edit screen's result, and it must implement ConfirmDialogListener
     * because the delete handler casts it to that type.
     */
    protected PopupWindow initPopupWindow(final Fragment fragment) {
        final PopupWindow popupWindow = new PopupWindow(getActivity());
        View popup = inflater.inflate(R.layout.view_comment_edit_popup, null);
        Button editButton = (Button) popup.findViewById(R.id.comment_popup_edit);
        editButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(getActivity(), AddNewMessageActivity.class);
                intent.putExtra("node_style", style);
                // The edit screen gets the comment as editable_node and the comment's own id as
                // parent_id, with type docComment.
                intent.putExtra("parent_id", currentComment.getId());
                intent.putExtra("type", "docComment");
                intent.putExtra("editable_node", currentComment);
                fragment.startActivityForResult(intent, AddNewMessageActivity.REQUEST_CODE);
            }
        });
        Button deleteButton = (Button) popup.findViewById(R.id.comment_popup_delete);
        deleteButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                // Has to be set before the dialog opens, because onConfirmOk reads selectedNode
                // and subclasses save it while the dialog is showing.
                selectedNode = currentComment;

                ConfirmDialogFragment
                        .newInstanse(getResources().getString(R.string.confirm_delete), style, (ConfirmDialogFragment.ConfirmDialogListener) fragment)
                        .show(getChildFragmentManager(), "ConfirmDialogFragment");
                popupWindow.dismiss();
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        // Fixed at 400 x 100 dp; the height matches the upward offset used in showPopupView.
        popupWindow.setWidth(UiUtils.dpToPx(400));
        popupWindow.setHeight(UiUtils.dpToPx(100));
        popupWindow.setContentView(popup);
        return popupWindow;
    }

    /**
     * Empty text shows a toast and sends nothing. Common users must first give a name in the
     * subscribe dialog, and everyone else sends under their user name.
     */
    protected void checkComment(final TextView textView) {
        if (TextUtils.isEmpty(textView.getText().toString())) {
            Toast.makeText(getActivity(), R.string.empty_text_error, Toast.LENGTH_SHORT).show();
        } else if (User.getCurrent().isCommonUser()) {
            showSubscribeDialog(textView);
        } else {
            sendComment(User.getCurrent().getUserName(), textView);
        }
    }

    protected void showSubscribeDialog(final TextView textView) {
        SubscribeDialog subscribeDialog = new SubscribeDialog(getActivity(), style.getColor(), getString(R.string.add_note), new SubscribeDialog.SubscribeClickListener() {
            @Override
            public void subscribe(String userName) {
                // A blank name silently cancels sending, and the typed text stays in the field.
                if (!TextUtils.isEmpty(userName)) {
                    sendComment(userName, textView);
                }
            }
        });
        subscribeDialog.show();
    }

    /**
     * Builds a visible docComment node under currentNode and clears the input before handing the
     * node to the activity.
     */
    protected void sendComment(String userName, TextView textView) {
        Node node = new Node();
        node.setParentId(currentNode.getId());
        node.setText(textView.getText().toString());
        node.setName("comment");
        node.setOwner(userName);
        node.setHide(false);
        node.setType("docComment");
        textView.setText("");
        activity.addNode(node);
    }

    @Override
    public void onConfirmOk() {
        // Ownership is checked again at confirm time; a non-owner gets an error toast and nothing
        // is removed.
        if (selectedNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            activity.removeNode(selectedNode);
            // Deleting a comment leaves remove unchanged; deleting any other node type sets it to
            // true.
            if (!selectedNode.getType().equals("docComment")) {
                remove = true;
            }
        } else {
            Toast.makeText(activity, getResources().getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfirmCancel() {
        // Do nothing
    }
}
