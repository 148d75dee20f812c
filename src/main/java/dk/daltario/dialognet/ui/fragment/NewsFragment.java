/*
 * Lists the current node's children and lets permitted users add articles or events, rename items
 * and delete them. The SHOW_FOLDERS_EVENTS_KEY argument decides whether plain children or child
 * activities are listed. initList loads and sorts them off the main thread through the DAO, then
 * binds them to an ItemAdapter; it runs again after AddNewItemActivity returns OK and on
 * dataUpdated. The chooser and confirm dialogs live in the child fragment manager under fixed
 * tags. After recreation they get this fragment as their listener again, and selectedNode is
 * restored, so a pending delete still knows its node. A CheckNewChild task marks the current node
 * as old when it has no new children.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.dialog.ChooserListDialogFragment;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, ItemAdapter.OnSwipeViewListener, ChooserListDialogFragment.ChooserDialogListener, ConfirmDialogFragment.ConfirmDialogListener {
    private ListView list;

    private List<Node> items = new ArrayList<Node>();
    private ItemAdapter adapter;
    private ViewGroup bottomView;
    private Button bottomButton;
    /**
     * Comes from the "parent" argument and is read only on tablets, where it is passed to
     * initParentList.
     */
    private Node directParent;

    /**
     * Node waiting for delete confirmation; onDeleteClicked sets it, onConfirmOk reads it, and it
     * is saved across recreation.
     */
    private Node selectedNode = null;
    public static final String SHOW_FOLDERS_EVENTS_KEY = "show_folder_events";
    private boolean showFolderEvents = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_news, null);
        init(getArguments(), inflater);
        initBottomView(parent);
        list = (ListView) parent.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        if (UiUtils.isTabletDevice(getActivity())) {
            if (getArguments().getSerializable("parent") != null) {
                directParent = (Node) getArguments().getSerializable("parent");
                initParentList(parent, currentNode, directParent);
            } else {
                initParentList(parent, currentNode);
            }
        }
        // When the argument is absent, showFolderEvents stays false, so ordinary children are
        // listed.
        if (getArguments().containsKey(SHOW_FOLDERS_EVENTS_KEY)) {
            showFolderEvents = getArguments().getBoolean(SHOW_FOLDERS_EVENTS_KEY, false);
        }
        manageBottomView();

        initList();
        // Dialogs that the fragment manager recreated are pointed back at this instance, so their
        // callbacks reach the new fragment.
        if (savedInstanceState != null) {
            ChooserListDialogFragment chooserDialog = (ChooserListDialogFragment) getChildFragmentManager().findFragmentByTag("ChooserListDialogFragment");
            if (chooserDialog != null) {
                chooserDialog.setListener(this);
            }
            ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialog != null) {
                confirmDialog.setListener(this);
            }
            // The saved value is read back so onConfirmOk can still act on the node after a
            // rotation while the confirm dialog is open.
            selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
        }
        new CheckNewChild(currentNode).execute();
        return parent;
    }

    protected void initBottomView(View parent) {
        bottomView = (ViewGroup) parent.findViewById(R.id.list_bottom_view);
        bottomView.setVisibility(View.GONE);
        // The button color is the style's color string parsed by Color.parseColor, or the default
        // application color when that string is empty.
        bottomButton = new ButtonShapeClass(getActivity(), getResources().getString(R.string.add),
                TextUtils.isEmpty(style.getColor()) ? getResources().getColor(
                        R.color.default_application_color) : Color.parseColor(style.getColor()));
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a "docArticle" create type with the article right adds an
                // article, and a "docEvent" create type with the event right adds an event. An
                // empty create type with both rights opens the chooser. Otherwise the article
                // right adds an article, and anything else adds an event. Example: "docEvent"
                // without the event right but with the article right ends in addArticle.
                if ("docArticle".equals(currentNode.getCreateType()) && User.getCurrent().isCanCreateArticle()) {
                    addArticle();
                } else if ("docEvent".equals(currentNode.getCreateType()) && User.getCurrent().isCanCreateEvent()) {
                    addEvent();
                } else if (TextUtils.isEmpty(currentNode.getCreateType()) && User.getCurrent().isCanCreateArticle() && User.getCurrent().isCanCreateEvent()) {
                    // let the user choose between a new article and a new event
                    List<Node> nodes = new ArrayList<Node>();
                    // Order matters: index 0 is the article entry and index 1 is the event entry,
                    // which is how onDialogListSelected reads the position.
                    Node article = new Node();
                    article.setName(getResources().getString(R.string.new_article));
                    nodes.add(article);
                    Node event = new Node();
                    event.setName(getResources().getString(R.string.new_activity));
                    nodes.add(event);
                    ChooserListDialogFragment chooserHomeDialog = ChooserListDialogFragment.newInstanse(
                            getString(R.string.add), "docCategory", new ArrayList<Node>(nodes), style, NewsFragment.this);
                    chooserHomeDialog.show(getChildFragmentManager(), "ChooserListDialogFragment");


                } else if (User.getCurrent().isCanCreateArticle()) {
                    addArticle();
                } else {
                    addEvent();
                }
            }
        });
        bottomButton.setTextSize(18.0f);
        bottomButton.setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(5), UiUtils.dpToPx(40), UiUtils.dpToPx(5));
        bottomView.addView(bottomButton);
    }

    /**
     * addArticle and addEvent differ only in the "type" extra; both results come back to
     * onActivityResult under REQUEST_CODE.
     */
    private void addArticle() {
        Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("node", currentNode);
        intent.putExtra("type", "docArticle");
        startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
    }

    private void addEvent() {
        Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("node", currentNode);
        intent.putExtra("type", "docEvent");
        startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
    }

    /**
     * The add bar shows only when the node is not read-only and the user may create at least one
     * of articles or events.
     */
    private void manageBottomView() {
        if (!currentNode.isReadOnly() &&
                (User.getCurrent().isCanCreateArticle() || User.getCurrent().isCanCreateEvent())) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // The list reloads only for an OK result from the add or edit activity.
        if (resultCode == Activity.RESULT_OK && requestCode == AddNewItemActivity.REQUEST_CODE) {
            initList();
        }
    }

    /**
     * doAsync picks children or activities, and NodeUtils.sortNodes sorts them and returns the
     * comparator kept in nodeComparator. onResult replaces items and builds a new adapter.
     * manageBottomView runs at once, without waiting for the load.
     */
    private void initList() {
        getNodeDao().executeAsync(new AsyncJob.AsyncAction<List<Node>>() {
            @Override
            public List<Node> doAsync() {
                List<Node> result;
                if (!showFolderEvents) {
                    result = getNodeDao().getChildNodesWithRelatives(currentNode);
                } else {
                    result = getNodeDao().getChildActivitiesWithRelatives(currentNode);
                }
                nodeComparator = NodeUtils.sortNodes(currentNode, result);
                return result;
            }
        }, new AsyncJob.AsyncResultAction<List<Node>>() {
            @Override
            public void onResult(List<Node> nodes) {
                items = nodes;
                adapter = new ItemAdapter(activity, items, style, NewsFragment.this);
                list.setAdapter(adapter);
            }
        });
        manageBottomView();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The opened fragment gets currentNode under "parent", the same key onCreateView reads for
        // the tablet parent list.
        BaseFragment fragmentByNode = activity.getFragmentByNode(items.get(position), getFragmentStyle());
        Bundle args = fragmentByNode.getArguments();
        args.putSerializable("parent", currentNode);
        fragmentByNode.setArguments(args);
        activity.itemSelected(fragmentByNode);

    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        initList();

    }

    @Override
    public void onRenameClicked(Node node) {
        Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("node", currentNode);
        // Both the containing node and the node being edited are passed, and the type comes from
        // the edited node.
        intent.putExtra("editable_node", node);
        intent.putExtra("type", node.getType());
        startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);

    }

    @Override
    public void onDeleteClicked(Node node) {
        selectedNode = node;
        ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), style, this).
                show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onConfirmOk() {
        // Only the owner may delete. The owner id string is compared with the user's id turned
        // into a String; for example, owner "42" and user id 42 match, and the node is removed.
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
    public void onDialogListSelected(String type, int pos) {
        // Position 0 is the article entry; any other position adds an event.
        if (pos == 0) {
            addArticle();
        } else {
            addEvent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedNode", selectedNode);
    }

    /**
     * Counts the new children of the given node in the background; onCreateView starts one per
     * view creation.
     */
    class CheckNewChild extends AsyncTask<Void, Void, Long> {

        private Node node;

        private CheckNewChild(Node item) {
            this.node = item;
        }

        @Override
        protected Long doInBackground(Void... params) {
            List<Node> childs = activity.getNodeDao().getNewChildWithRelatives(node);
            long count = childs.size();
            // With no new children left, the node itself is marked as no longer new.
            if (count == 0) {
                markNoteAsOld(node);
            }
            return count;
        }

        @Override
        protected void onPostExecute(Long count) {
            super.onPostExecute(count);
        }
    }
}
