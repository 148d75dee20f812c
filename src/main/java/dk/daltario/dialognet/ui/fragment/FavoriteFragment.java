/*
 * Lists the current user's favorite nodes and lets the user open, edit or delete them. Favorites
 * are node ids held on User.getCurrent(); getNodes turns them into nodes through the node DAO.
 * initList runs getNodes on a background job and, on the result, replaces items and the adapter
 * together. The list reloads on resume, on dataUpdated and after a successful add or edit result.
 * Rename and delete arrive through ItemAdapter's swipe callbacks. Delete keeps the node in
 * selectedNode, which is saved across recreation, and onConfirmOk removes it only if the current
 * user owns it.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.cuncurrency.AsyncJob;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseFragment implements AdapterView.OnItemClickListener, ItemAdapter.OnSwipeViewListener, ConfirmDialogFragment.ConfirmDialogListener {

    public static final String TAG = "FavoriteFragment";
    private ListView list;
    private List<Node> items = new ArrayList<Node>();
    /**
     * Node waiting for delete confirmation, set in onDeleteClicked and read in onConfirmOk.
     */
    private Node selectedNode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_simple_list, null);
        init(getArguments(), inflater);
        setColor("#797572");
        list = (ListView) parent.findViewById(R.id.list);
        // Fills items synchronously, so it holds the favorites before the asynchronous initList
        // result arrives.
        items = getNodes();
        list.setEmptyView(createEmptyView(parent));
        list.setOnItemClickListener(this);
        if (savedInstanceState != null) {
            // Makes a confirm dialog that survived recreation call this fragment again, so
            // onConfirmOk still sees the restored selectedNode.
            ConfirmDialogFragment confirmDialog =
                    (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialog != null) {
                confirmDialog.setListener(this);
            }
            selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
        }
        // On tablets the parent list is built from the user's home location node, which is read
        // synchronously from the DAO.
        if (UiUtils.isTabletDevice(getActivity())) {
            Node homeNode = getNodeDao().getNodeById(User.getCurrent().getHomeLocationId());
            initParentList(parent, homeNode, true, null);
        }
        initList();
        return parent;
    }

    private void initList() {
        getNodeDao().executeAsync(new AsyncJob.AsyncAction<List<Node>>() {
            @Override
            public List<Node> doAsync() {
                return FavoriteFragment.this.getNodes();
            }
        }, new AsyncJob.AsyncResultAction<List<Node>>() {
            @Override
            public void onResult(List<Node> nodes) {
                // items is replaced rather than merged, and the same list goes to the adapter, so
                // a position in onItemClick points to the row that was tapped.
                items = nodes;
                ItemAdapter adapter =
                        new ItemAdapter(activity, items, style, FavoriteFragment.this);
                list.setAdapter(adapter);
            }
        });
    }

    /**
     * Adds a new text view to the layout's empty container on each call; onCreateView calls it
     * once per view creation.
     */
    private View createEmptyView(View parent) {
        ViewGroup emptyView = (ViewGroup) parent.findViewById(R.id.empty_list);
        TextView emptyMessageTextView = new TextView(getActivity());
        emptyMessageTextView.setText(getString(R.string.no_favorites));
        emptyMessageTextView.setTextSize(18);
        emptyView.addView(emptyMessageTextView);
        return emptyView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AddNewItemActivity.REQUEST_CODE:
            // Both add and edit screens share the reload path, and only RESULT_OK reloads.
            case AddNewMessageActivity.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    initList();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void dataUpdated() {
        super.dataUpdated();
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
        initList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedNode", selectedNode);
    }

    /**
     * With no favorites this returns a new empty list without querying the DAO; otherwise the DAO
     * resolves all ids in one call.
     */
    protected List<Node> getNodes() {
        List<Long> ids = User.getCurrent().getFavorites();
        return ids.isEmpty() ? new ArrayList<Node>() : getNodeDao().getNodes(ids);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items, which is the list initList gave the adapter.
        BaseFragment fragmentByNode = activity.getFragmentByNode(items.get(position), getFragmentStyle());
        Bundle args = fragmentByNode.getArguments();
        // Writes "type" into the target fragment's existing arguments, marking that it was opened
        // from favorites.
        args.putString("type", "favorite");
        fragmentByNode.setArguments(args);
        activity.itemSelected(fragmentByNode);
    }

    @Override
    public void onRenameClicked(Node node) {
        Intent intent;
        int requestCode;
        // Message types ("docMessage" or "message_type") open AddNewMessageActivity and every
        // other type opens AddNewItemActivity. The request code chosen here decides which
        // onActivityResult case handles the result.
        if (node.getType().equals("docMessage") || node.getType().equals("message_type")) {
            intent = new Intent(getActivity(), AddNewMessageActivity.class);
            requestCode = AddNewMessageActivity.REQUEST_CODE;
        } else {
            intent = new Intent(getActivity(), AddNewItemActivity.class);
            requestCode = AddNewItemActivity.REQUEST_CODE;
        }
        // "node" carries this fragment's currentNode, while editable_node carries the favorite
        // being edited.
        intent.putExtra("node", currentNode);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("editable_node", node);
        intent.putExtra("parent_id", node.getParentId());
        intent.putExtra("type", node.getType());
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDeleteClicked(Node node) {
        selectedNode = node;
        // The tag lets onCreateView find the dialog after recreation and attach this listener
        // again.
        ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), this)
                .show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onConfirmOk() {
        // Only the owner may delete; ownerId is compared as a string with the user's id.
        if (selectedNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            activity.removeNode(selectedNode);
        } else {
            Toast.makeText(activity, getResources().getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfirmCancel() {
        // Do nothing
    }
}
