/*
 * Shows the comments of currentNode and lets the user add a new one. onCreateView first restores
 * selectedNode and currentNode and reattaches a confirm dialog that survived recreation. It then
 * wires the add button and the edit popup, and asks DetailFragment.populateComments to load the
 * comments in the background. A refresh comes from dataUpdated or from a successful
 * AddNewMessageActivity result; it clears the container and hides the title before loading again,
 * because populateComments only appends rows. onSaveInstanceState writes both nodes under the same
 * keys onCreateView reads.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.utils.UiUtils;

public class CommentFragment extends DetailFragment implements View.OnClickListener {

    private TextView commentTitle;
    private View parent;
    private ViewGroup commentContainer;
    private EditText commentText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the shared field before initPopupWindow and addComment run, since both inflate
        // their views with it.
        this.inflater = inflater;
        parent = inflater.inflate(R.layout.fragment_comment, null);
        init(getArguments(), inflater);
        if (savedInstanceState != null) {
            // Makes a confirm dialog that the child fragment manager restored report to this
            // fragment again, so a delete confirmed after rotation still reaches onConfirmOk.
            ConfirmDialogFragment confirmDialogFragment = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialogFragment != null) {
                confirmDialogFragment.setListener(this);
            }
            // Read after init, so the saved nodes are the ones used from here on.
            selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
            currentNode = (Node) savedInstanceState.getSerializable("currentNode");
        }
        setTitle(getString(R.string.comments));
        commentTitle = (TextView) parent.findViewById(R.id.message_detail_comment_title);
        commentContainer = (ViewGroup) parent.findViewById(R.id.message_detail_comment_list);
        commentText = (EditText) parent.findViewById(R.id.message_detail_edit_text);
        addCommentView = parent.findViewById(R.id.message_detail_add_note_view);
        Button addNote = (Button) parent.findViewById(R.id.message_detail_add_note);
        addNote.setOnClickListener(this);
        // Passing this makes edit results return to this fragment's onActivityResult and delete
        // confirmations go to its onConfirmOk.
        popupWindow = initPopupWindow(this);
        // Runs asynchronously; the title keeps its layout visibility until addComment shows it for
        // the first comment.
        populateComments(commentContainer, commentTitle);
        // The button takes the style color unless that color is null or one of two excluded
        // values, the same test addComment uses for comment icons.
        if (style.getColor() != null && !style.getColor().equals("#00000000") && !style.getColor().equals("#F4F0ED")) {
            addNote.setTextColor(Color.parseColor(style.getColor()));
        }
        manageComment();
        return parent;
    }

    /**
     * Only ever makes the add area visible and never hides it; it shows when the user may create
     * comments and currentNode accepts them.
     */
    private void manageComment() {
        if (User.getCurrent().isCanCreateComment() && currentNode.isCommentable()) {
            addCommentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_detail_add_note:
                // checkComment rejects empty text and decides between sending directly and asking
                // for a name first.
                checkComment(commentText);
                break;
			default: break;
        }
    }

    @Override
    public void dataUpdated() {
        updateScreen();
    }

    private void updateScreen() {
        // Required because populateComments appends rows; without it every comment would appear
        // twice after a refresh.
        commentContainer.removeAllViews();
        // Made visible again by addComment only if at least one comment arrives.
        commentTitle.setVisibility(View.INVISIBLE);
        populateComments(commentContainer, commentTitle);
        manageComment();
        UiUtils.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AddNewMessageActivity.REQUEST_CODE:
                // Only RESULT_OK from the edit screen triggers a refresh; a cancelled edit leaves
                // the list as it is.
                if (Activity.RESULT_OK == resultCode) {
                    updateScreen();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones read back in onCreateView.
        outState.putSerializable("selectedNode", selectedNode);
        outState.putSerializable("currentNode", currentNode);
    }
}
