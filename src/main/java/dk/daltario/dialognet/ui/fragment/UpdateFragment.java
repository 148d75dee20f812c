/*
 * Shows the nodes the local store reports as new, sorted by time, and lets the user open, edit or
 * delete them. initList reloads the list on resume, after data updates, after an edit returns OK
 * and after mark-all-read. Each reload replaces items and builds a fresh adapter, so items matches
 * what the list shows. For non-common users, the host's new-items view becomes a mark-all-read
 * button, shown between onStart and onStop. Deletion goes through a confirmation dialog, and
 * selectedNode carries the chosen node across it, including through instance-state saving.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Context;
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
import dk.daltario.dialognet.data.storage.NodeDao;
import dk.daltario.dialognet.data.storage.Preferences;
import dk.daltario.dialognet.server.RequestApi;
import dk.daltario.dialognet.server.response.ActionResponse;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateFragment extends BaseFragment implements AdapterView.OnItemClickListener, ItemAdapter.OnSwipeViewListener, ConfirmDialogFragment.ConfirmDialogListener {

    public static final String TAG = "UpdateFragment";
    private ListView list;
    private List<Node> items = new ArrayList<>();
    private SlideMenuActivity activity;
    private Node selectedNode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a SlideMenuActivity, whose
        // getNewItemsView, getFragmentByNode, itemSelected and removeNode this fragment relies on.
        activity = (SlideMenuActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_simple_list, null);
        // The comparator is set before any initList call because the background sort reads this
        // field.
        nodeComparator = NodeUtils.createTimeComparator;
        init(getArguments(), inflater);
        setColor("#797572");

        list = (ListView) parentView.findViewById(R.id.list);
        list.setEmptyView(createEmptyView(parentView));
        list.setOnItemClickListener(this);

        if(savedInstanceState != null) {
            // After recreation the restored dialog has no listener; attaching it here lets
            // onConfirmOk reach this instance, and selectedNode is restored to match.
            ConfirmDialogFragment dialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if(dialog != null){
                dialog.setListener(this);
            }
            selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
        }

        if(UiUtils.isTabletDevice(getActivity())){

            // On tablets the parent list starts at the current user's home location.
            Node parent = getNodeDao().getNodeById(User.getCurrent().getHomeLocationId());
            initParentList(parentView, parent, true, null);
        }
        
        if(!User.getCurrent().isCommonUser()) {
            activity.getNewItemsView().setBackgroundResource(R.drawable.icon_mark_as_read);
            activity.getNewItemsView().setOnClickListener(new DialogNetClickListener() {

                @Override
                public void onViewClick(View v) {

                    // Flags the items currently shown, then reloads from the store so the list
                    // reflects the saved flags.
                    markAllAsOld(items, getNodeDao());
                    initList();
                }
            });
        }

        return parentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!User.getCurrent().isCommonUser()) {
            activity.getNewItemsView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(!User.getCurrent().isCommonUser()) {
            activity.getNewItemsView().setVisibility(View.GONE);
        }
    }

    /**
     * Clears the new flag on each item, sends their ids to the server and saves the items locally.
     * For ids 5, 7 and 9 the string is "5,7,9"; an empty list gives "".
     */
    private void markAllAsOld(List<Node> items, NodeDao dao){

        try {
            String ids = "";
            for (int i = 0; i < items.size(); i++) {
                Node node = items.get(i);
                node.setNew(false);
                ids += node.getId();
                // A comma goes only between ids, never after the last one.
                if (i < items.size() -1) {
                    ids += ",";
                }
            }
            final String finalIds = ids;

            RequestApi.markRead(finalIds, new Callback<ActionResponse>() {
                @Override
                public void success(ActionResponse actionResponse, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    Preferences preferences = Preferences.getInstance();
                    // On failure the joined ids are stored under "read_items", replacing any value
                    // stored there before.
                    preferences.set("read_items", finalIds);
                }
            });

            // This runs outside the callback, so the local flags are saved whatever the server
            // answers.
            dao.updateNodes(items);
        } catch(NullPointerException e){

        }
    }

    private View createEmptyView(View parentView) {
        ViewGroup emptyView = (ViewGroup) parentView.findViewById(R.id.empty_list);
        TextView textView = new TextView(getActivity());
        textView.setText(getString(R.string.no_news));
        textView.setTextSize(18);
        emptyView.addView(textView);

        return emptyView;
    }

    private void initList(){
        // Loads and sorts new items in the background, then on the result swaps in both items and
        // a new adapter. onItemClick indexes items by list position, so the two must change
        // together.
        getNodeDao().executeAsync(new AsyncJob.AsyncAction<List<Node>>() {

            @Override
            public List<Node> doAsync() {

                List<Node> result = getNodeDao().getNewItems();
                Collections.sort(result, BaseFragment.nodeComparator);
                return result;
            }
        }, new AsyncJob.AsyncResultAction<List<Node>>() {

            @Override
            public void onResult(List<Node> result) {

                items = result;
                ItemAdapter adapter = new ItemAdapter(activity, items, style, UpdateFragment.this);
                list.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The target fragment must already carry arguments, since "type" is added to the bundle it
        // returns.
        BaseFragment fragment = activity.getFragmentByNode(items.get(position), getFragmentStyle());
        Bundle args = fragment.getArguments();
        args.putString("type", "notification");
        fragment.setArguments(args);
        activity.itemSelected(fragment);
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        initList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when an edit started by onRenameClicked, under either request code,
        // finished with RESULT_OK.
        if ((requestCode == AddNewItemActivity.REQUEST_CODE || requestCode == AddNewMessageActivity.REQUEST_CODE)
                && Activity.RESULT_OK == resultCode) {
            initList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initList();
    }

    @Override
    public void onRenameClicked(Node node) {
        Intent intent;
        int requestCode;

        // "docMessage" and "message_type" nodes open the message editor; every other type opens
        // the item editor, each with the request code that onActivityResult checks.
        if(node.getType().equals("docMessage") 
                || node.getType().equals("message_type")){
            intent = new Intent(getActivity(), AddNewMessageActivity.class);
            requestCode = AddNewMessageActivity.REQUEST_CODE;
        } else {
            intent = new Intent(getActivity(), AddNewItemActivity.class);
            requestCode = AddNewItemActivity.REQUEST_CODE;
        }

        // currentNode comes from BaseFragment, while the node being edited travels separately
        // under "editable_node".
        intent.putExtra("node", currentNode);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("editable_node", node);
        intent.putExtra("parent_id", node.getParentId());
        intent.putExtra("type", node.getType());
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDeleteClicked(Node node) {
        // Kept so onConfirmOk knows which node to remove; it is also written to the saved state.
        selectedNode = node;
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), style, this);
        dialog.show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onConfirmOk() {
        //only the owner may remove the node
        if(selectedNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))){
            // Ownership is compared as text, so an owner id of "42" matches a user id of 42; the
            // removal itself is left to the activity.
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
