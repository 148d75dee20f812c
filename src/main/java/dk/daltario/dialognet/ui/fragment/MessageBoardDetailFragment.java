/*
 * Shows one message-board node in detail: title, HTML body, owner and creation time, an importance
 * marker, comments, a favorite toggle, and edit, delete and add-comment controls gated by the
 * current user. onCreateView takes currentNode from the arguments or from saved state. It binds
 * the views in initViews, fills them in populateViews, then marks the node and its children as
 * old. Edits go to AddNewMessageActivity and come back through onActivityResult, which reloads the
 * node from the DAO. A delete first sets selectedNode, then opens a ConfirmDialogFragment.
 * dataUpdated either leaves the screen when remove is set or repopulates it, and on tablets it
 * rebuilds the parent list too.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.dialog.SubscribeDialog;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;

public class MessageBoardDetailFragment extends DetailFragment implements View.OnClickListener {
	private TextView title;
	private TextView message;
	private TextView additionalText;
	private ImageView importantImage;
	private TextView commentTitle;
	private ViewGroup commentContainer;
	private ImageView favoriteImage;
	private EditText commentText;

	private View parent;

	private String parentNodeType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		parent = inflater.inflate(R.layout.fragment_message_board_detail, null);
		super.init(getArguments(), inflater);
		// With saved state, the two nodes and the remove flag written in onSaveInstanceState
		// replace what init took from the arguments; the keys must match on both sides.
		if (savedInstanceState != null) {
			ConfirmDialogFragment dialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag(
					"ConfirmDialogFragment");
			if (dialog != null) {
				// A confirmation dialog that the child fragment manager recreated is pointed at
				// this new fragment instance, so its answer still reaches a live listener.
				dialog.setListener(this);
			}
			selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
			currentNode = (Node) savedInstanceState.getSerializable("currentNode");
			remove = savedInstanceState.getBoolean("remove");
		}
		setTitle(currentNode.getTitle());
		initViews(parent);
		populateViews();
		currentNode.setChildCount(-1L);
		markNoteAsOld(currentNode);
		markChildAsOld(currentNode);
		// The optional type argument only chooses which initParentList overload updateParentView
		// calls.
		if (getArguments().getString("type") != null)
			parentNodeType = getArguments().getString("type");
		updateParentView();
		return parent;
	}

	private void updateParentView() {
		if (UiUtils.isTabletDevice(getActivity())) {
			if (parentNodeType != null) {
				initParentList(parent, currentNode, parentNodeType, nodeComparator);
			} else {
				initParentList(parent, currentNode, nodeComparator);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (SubscribeDialog.SHOW) {
			showSubscribeDialog(commentText);
		}
		if (parentAdapter != null) {
			parentAdapter.notifyDataSetChanged();
		}
	}

	private void initViews(View parent) {
		title = (TextView) parent.findViewById(R.id.message_detail_title);
		message = (TextView) parent.findViewById(R.id.message_detail_text);
		additionalText = (TextView) parent.findViewById(R.id.message_detail_additional_text);
		importantImage = (ImageView) parent.findViewById(R.id.message_detail_important);
		commentTitle = (TextView) parent.findViewById(R.id.message_detail_comment_title);
		commentContainer = (ViewGroup) parent.findViewById(R.id.message_detail_comment_list);
		addCommentView = parent.findViewById(R.id.message_detail_add_note_view);
		View favoriteView = parent.findViewById(R.id.message_detail_favorite_view);
		favoriteView.setOnClickListener(this);
		favoriteImage = (ImageView) parent.findViewById(R.id.message_detail_favorite_image);
		commentText = (EditText) parent.findViewById(R.id.message_detail_edit_text);
		Button addNote = (Button) parent.findViewById(R.id.message_detail_add_note);
		addNote.setOnClickListener(this);
		View editDeleteView = parent.findViewById(R.id.edit_delete_detail_view);

		// Edit and delete appear when the node's owner id equals the current user's id as a
		// string. The common-user check below runs later and hides them again, so it overrides
		// ownership.
		if (currentNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId())))
			editDeleteView.setVisibility(View.VISIBLE);

		Button editButton = (Button) parent.findViewById(R.id.node_detail_edit);
		editButton.setOnClickListener(new DialogNetClickListener() {
			@Override
			public void onViewClick(View view) {
				editItem();
			}
		});
		Button deleteButton = (Button) parent.findViewById(R.id.node_detail_delete);
		deleteButton.setOnClickListener(new DialogNetClickListener() {
			@Override
			public void onViewClick(View view) {
				deleteItem();
			}
		});
		if (User.getCurrent().isCommonUser()) {
			editDeleteView.setVisibility(View.GONE);
		}

		// The style color is applied only when it is set and is not one of the two listed values;
		// otherwise the layout's own colors stay.
		if (style.getColor() != null && !style.getColor().equals("#00000000") && !style.getColor().equals("#F4F0ED")) {
			addNote.setTextColor(Color.parseColor(style.getColor()));
			commentTitle.setTextColor(Color.parseColor(style.getColor()));
			title.setTextColor(Color.parseColor(style.getColor()));
		}
	}

	private void editItem() {
		Intent intent = new Intent(getActivity(), AddNewMessageActivity.class);
		intent.putExtra("node_style", style);
		intent.putExtra("parent_id", currentNode.getId());
		intent.putExtra("type", currentNode.getType());
		intent.putExtra("editable_node", currentNode);
		startActivityForResult(intent, AddNewMessageActivity.REQUEST_CODE);
	}

	private void deleteItem() {
		// selectedNode is saved in onSaveInstanceState, so the pending delete target survives
		// recreation while the dialog is open.
		selectedNode = currentNode;
		ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), style, this).show(
				getChildFragmentManager(), "ConfirmDialogFragment");

	}

	private void manageBottomView() {
		if (User.getCurrent().isCanCreateComment())
			addCommentView.setVisibility(View.VISIBLE);
		else
			addCommentView.setVisibility(View.GONE);
	}

	private void populateViews() {
		// An empty title leaves the title view in whatever visibility it already had.
		if (!TextUtils.isEmpty(currentNode.getTitle())) {
			title.setVisibility(View.VISIBLE);
			title.setText(currentNode.getTitle());
		}
		message.setText(Html.fromHtml(currentNode.getText()));

		// The text becomes the owner name, a comma, then the time in the "MMM dd, HH:mm" pattern;
		// with no owner, only the time is shown.
		String time = DateUtils.timeInMillisToString(currentNode.getCreateDate().getTime(), "MMM dd, HH:mm");
		String owner = currentNode.getOwner();
		TextView additionalText = this.additionalText;
		if (!TextUtils.isEmpty(owner)) {
			time = owner + ", " + time;
		}
		additionalText.setText(time);

		if (commentContainer != null) {
			// Clearing the container before populateComments keeps repeated refreshes from
			// stacking duplicate comment views.
			commentContainer.removeAllViews();
		}
		populateComments(commentContainer, commentTitle);
		// The popup window is rebuilt on every populate, including refreshes after edits and data
		// updates.
		popupWindow = initPopupWindow(this);
		// When the node is already a favorite, the icon offers removal; otherwise it offers
		// adding.
		if (User.getCurrent().isFavorite(currentNode)) {
			favoriteImage.setImageResource(R.drawable.ic_favorite_remove);
		} else
			favoriteImage.setImageResource(R.drawable.ic_favorite_add);

		manageImportance();
		manageBottomView();
	}

	private void manageImportance() {
		if (currentNode.isImportant())
			importantImage.setVisibility(View.VISIBLE);
		else
			importantImage.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AddNewMessageActivity.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The edit activity stored the change, so the node is reloaded by id rather than
				// reused. The screen, parent list and title then refresh from that fresh copy.
				currentNode = getNodeDao().getNodeById(currentNode.getId());
				updateScreen();
				updateParentView();
				setTitle(currentNode.getTitle());
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.message_detail_favorite_view:
			changeFavorite();
			break;

		case R.id.message_detail_add_note:
			checkComment(commentText);
			break;
		}
	}

	private void changeFavorite() {
		// The icon and the favorites membership flip together. The node is then written through
		// the DAO so the change persists.
		if (User.getCurrent().isFavorite(currentNode)) {
			favoriteImage.setImageResource(R.drawable.ic_favorite_add);
			User.getCurrent().removeFromFavorites(currentNode);
		} else {
			favoriteImage.setImageResource(R.drawable.ic_favorite_remove);
			User.getCurrent().addToFavorites(currentNode);
		}
		getNodeDao().updateNode(currentNode);
	}

	@Override
	public void dataUpdated() {
		// remove is also restored from saved state, so a delete confirmed around a recreation
		// still closes the screen here instead of repopulating it.
		if (remove)
			activity.moveBack();
		else {
			updateScreen();
			updateParentView();
		}

	}

	private void updateScreen() {
		populateViews();
		UiUtils.hideSoftKeyboard(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedNode", selectedNode);
		outState.putSerializable("currentNode", currentNode);
		outState.putBoolean("remove", remove);
	}
}
