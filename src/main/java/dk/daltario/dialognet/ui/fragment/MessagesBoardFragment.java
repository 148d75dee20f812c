/*
 * Lists the child message nodes of currentNode, loaded through the DAO and sorted by
 * NodeUtils.createTimeComparator, and opens the matching fragment when a row is tapped. The bottom
 * button and the row rename action both start AddNewMessageActivity, and a successful result
 * reloads the list through initList. A row delete stores selectedNode and asks for confirmation;
 * onConfirmOk removes the node only when the current user owns it. dataUpdated reloads the list
 * and re-checks whether the add button is shown.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.cuncurrency.AsyncJob;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesBoardFragment extends BaseFragment implements ItemAdapter.OnSwipeViewListener,
		ConfirmDialogFragment.ConfirmDialogListener {
	private List<Node> items = new ArrayList<Node>();

	private Node selectedNode;
	private ListView listView;
	private Button bottomButton;
	private ViewGroup bottomView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_messages, null);
		// The comparator is assigned before init, and initList sorts with it.
		nodeComparator = NodeUtils.createTimeComparator;
		super.init(getArguments(), inflater);
		if (savedInstanceState != null) {
			ConfirmDialogFragment dialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag(
					"ConfirmDialogFragment");
			if (dialog != null) {
				dialog.setListener(this);
			}
			// The pending delete target is restored, so a confirmation after recreation still
			// knows which node to remove.
			selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
		}
		listView = (ListView) parent.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// items is replaced together with the adapter in onResult, so a tapped position
				// indexes the same list the adapter shows.
				BaseFragment fragment = activity.getFragmentByNode(items.get(position), getFragmentStyle());
				activity.itemSelected(fragment);
			}
		});
		initBottomView(parent);
		manageBottomView();
		initList();
		if (UiUtils.isTabletDevice(getActivity())) {
			initParentList(parent, currentNode);
		}
		return parent;
	}

	protected void initBottomView(View parent) {
		bottomView = (ViewGroup) parent.findViewById(R.id.list_bottom_view);
		// The button color comes from Color.parseColor on the style color, so the style must carry
		// a parsable color string here.
		bottomButton = new ButtonShapeClass(getActivity(), getResources().getString(R.string.add), Color.parseColor(style.getColor()));
		bottomButton.setOnClickListener(new DialogNetClickListener(){
			@Override
			public void onViewClick(View view) {
				Intent intent = new Intent(getActivity(), AddNewMessageActivity.class);
				intent.putExtra("node_style", style);
				intent.putExtra("parent_id", currentNode.getId());
				intent.putExtra("type", currentNode.getType());
				startActivityForResult(intent, AddNewMessageActivity.REQUEST_CODE);
			}	
		});
		bottomButton.setTextSize(18);
		// Padding is 40 dp horizontally and 5 dp vertically, converted to pixels.
		bottomButton.setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(5),UiUtils.dpToPx(40), UiUtils.dpToPx(5));
		bottomView.addView(bottomButton);		
	}
	
	private void initList() {
		// doAsync fetches the children with relatives and sorts them. onResult then swaps in the
		// new list and builds a fresh ItemAdapter, so each reload replaces the previous adapter
		// rather than updating it.
		getNodeDao().executeAsync(new AsyncJob.AsyncAction<List<Node>>() {
			@Override
			public List<Node> doAsync() {
				List<Node> nodes = getNodeDao().getChildNodesWithRelatives(currentNode);
				Collections.sort(nodes, nodeComparator);
				return nodes;
			}
		}, new AsyncJob.AsyncResultAction<List<Node>>() {
			@Override
			public void onResult(List<Node> nodes) {
				items = nodes;
				ItemAdapter itemAdapter = new ItemAdapter(activity, items, style, MessagesBoardFragment.this);
				listView.setAdapter(itemAdapter);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AddNewMessageActivity.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Any successful add or edit reloads the whole list; a cancelled activity leaves
				// it unchanged.
				initList();
			}
		}
	}

	@Override
	public void onRenameClicked(Node node) {
		Intent intent = new Intent(getActivity(), AddNewMessageActivity.class);
		intent.putExtra("node_style", style);
		// parent_id stays the board's id, while editable_node is the swiped row being edited.
		intent.putExtra("parent_id", currentNode.getId());
		intent.putExtra("type", node.getType());
		intent.putExtra("editable_node", node);
		startActivityForResult(intent, AddNewMessageActivity.REQUEST_CODE);
	}

	@Override
	public void onDeleteClicked(Node node) {
		// Stored for onConfirmOk and for onSaveInstanceState while the dialog is open.
		selectedNode = node;
		ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), style, this).show(
				getChildFragmentManager(), "ConfirmDialogFragment");
	}

	@Override
	public void onConfirmOk() {
		// Only the owner may delete, checked by comparing with the string form of the current
		// user's id; anyone else gets a short toast and nothing is removed.
		if (selectedNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
			activity.removeNode(selectedNode);
		} else
			Toast.makeText(activity, getResources().getString(R.string.error_no_permission_to_delete),
					Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConfirmCancel() {
	}
	
	@Override
	public void dataUpdated() {
		super.dataUpdated();
		initList();
		manageBottomView();
	}
	private void manageBottomView(){
		// The add button is shown only when the board is not read-only and the user may create
		// messages; this is re-checked on every dataUpdated.
		if (!currentNode.isReadOnly() && User.getCurrent().isCanCreateMessage())
			bottomView.setVisibility(View.VISIBLE);
		else
			bottomView.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedNode", selectedNode);
	}
}
