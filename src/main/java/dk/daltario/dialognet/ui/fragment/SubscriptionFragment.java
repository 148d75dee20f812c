/*
 * Shows the parent nodes of the current user's subscriptions as a list, newest first according to
 * NodeUtils.timeOnlyComparator. The list is reloaded asynchronously on every resume, on data
 * updates, and after an editor returns OK. Tapping a row opens that node's fragment marked as
 * coming from subscriptions, and swipe actions open an editor or ask to delete. The node picked
 * for deletion survives recreation through saved state so the restored confirm dialog can still
 * act on it.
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
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionFragment extends BaseFragment implements AdapterView.OnItemClickListener, ItemAdapter.OnSwipeViewListener, ConfirmDialogFragment.ConfirmDialogListener {

    public static final String TAG = "SubscriptionFragment";

    private ListView list;

    private SlideMenuActivity activity;

    private List<Node> items = new ArrayList<Node>();

    private Node selectedNode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a SlideMenuActivity; the cast throws otherwise.
        this.activity = (SlideMenuActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_simple_list, null);
        init(getArguments(), inflater);

        setColor("#797572");

        list = (ListView) parent.findViewById(R.id.list);
        list.setEmptyView(createEmptyView(parent));
        list.setOnItemClickListener(this);

        if (savedInstanceState != null) {
            // After recreation the confirm dialog comes back from the child fragment manager, and
            // its listener is set again so its OK/Cancel reach this fragment instance, which also
            // gets its pending node back.
            ConfirmDialogFragment dialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (dialog != null) {
                dialog.setListener(this);
            }
            selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
        }


        // On tablets, the parent list for the user's home location is shown next to the
        // subscriptions.
        if (UiUtils.isTabletDevice(getActivity())) {
            Node node = getNodeDao().getNodeById(User.getCurrent().getHomeLocationId());
            initParentList(parent, node, true, null);
        }

        return parent;
    }

    /**
     * The message is placed in the layout's empty container, which the ListView shows whenever the
     * adapter has no rows.
     */
    private View createEmptyView(View parent) {
        ViewGroup emptyContainer = (ViewGroup) parent.findViewById(R.id.empty_list);
        TextView emptyView = new TextView(getActivity());
        emptyView.setText(getString(R.string.no_news));
        emptyView.setTextSize(18f);

        emptyContainer.addView(emptyView);

        return emptyContainer;
    }

    private void initList() {

        getNodeDao().executeAsync(new AsyncJob.AsyncAction<List<Node>>() {

            @Override
            public List<Node> doAsync() {
                // A new list is filled here and handed to the adapter and onItemClick on the main
                // thread, so list positions index straight into items.
                List<Node> items = new ArrayList<Node>();
                List<Node> subscriptions = getNodeDao().getMySubscriptions();
                for (Node subscription : subscriptions) {
                    // Each row is the subscription's parent node, so two subscriptions with the
                    // same parent give two rows.
                    items.add(getNodeDao().getNodeById(subscription.getParentId()));
                }
                Collections.sort(items, NodeUtils.timeOnlyComparator);

                return items;
            }

        }, new AsyncJob.AsyncResultAction<List<Node>>() {

            @Override
            public void onResult(List<Node> nodes) {
                // Items and adapter are replaced together so onItemClick positions keep matching
                // the rows shown.
                items = nodes;
                ItemAdapter adapter = new ItemAdapter(activity, nodes, style, SubscriptionFragment.this);
                list.setAdapter(adapter);
            }

        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
        // The fragment's existing arguments are reused, so getFragmentByNode must return a
        // fragment that already has an arguments bundle.
        BaseFragment fragment = activity.getFragmentByNode(items.get(position), getFragmentStyle());
        Bundle data = fragment.getArguments();
        data.putString("type", "subscription");
        fragment.setArguments(data);
        activity.itemSelected(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        initList();
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        initList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results from the two editors started in onRenameClicked trigger a reload; a
        // cancelled edit keeps the current list.
        if ((requestCode == AddNewItemActivity.REQUEST_CODE || requestCode == AddNewMessageActivity.REQUEST_CODE) && Activity.RESULT_OK == resultCode) {
            initList();
        }
    }

    @Override
    public void onRenameClicked(Node node) {
        int requestCode = AddNewMessageActivity.REQUEST_CODE;
        Intent intent;
        // Message nodes go to the message editor and all others to the item editor, with the
        // request code matching the editor started.
        if (node.getType().equals("docMessage") || node.getType().equals("message_type")) {
            intent = new Intent(getActivity(), AddNewMessageActivity.class);
            requestCode = AddNewMessageActivity.REQUEST_CODE;
        } else {
            intent = new Intent(getActivity(), AddNewItemActivity.class);
            requestCode = AddNewItemActivity.REQUEST_CODE;
        }

        intent.putExtra("node", currentNode);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("editable_node", node);
        intent.putExtra("parent_id", node.getParentId());
        intent.putExtra("type", node.getType());

        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDeleteClicked(Node node) {
        // Kept in a field (and saved state) because the dialog's confirm callback carries no node.
        selectedNode = node;
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), this);
        confirmDialog.show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onConfirmOk() {
        // Owner ids are strings, so the current user id is compared as text: user 42 may delete a
        // node whose owner is "42", and anyone else gets a no-permission toast.
        if (selectedNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            activity.removeNode(selectedNode);
        } else {
            Toast.makeText(activity, getResources().getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfirmCancel() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedNode", selectedNode);
    }
}
