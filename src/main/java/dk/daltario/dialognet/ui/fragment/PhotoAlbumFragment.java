/*
 * Lists the child nodes of the current node as photo albums and lets the user open, rename, delete
 * or create them. refreshData loads the children through the node DAO, sorts them and rebuilds the
 * adapter, and dataUpdated calls it again. Rename and delete requests arrive from the adapter's
 * swipe callbacks and open dialogs in the child fragment manager. selectedNode records which node
 * the pending dialog acts on, with null meaning a new album. That node is saved across recreation,
 * and the dialogs' listeners are attached again afterwards. The create button shows only when the
 * current user may create media.
 */
package dk.daltario.dialognet.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.adapter.PhotoAlbumAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.dialog.RenameDialogFragment;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumFragment extends BaseFragment implements RenameDialogFragment.RenameDialogListener, ItemAdapter.OnSwipeViewListener, ConfirmDialogFragment.ConfirmDialogListener
{
    private PhotoAlbumAdapter     photoAlbumAdapter;
    private List<Node>            items       = new ArrayList<>();
    private ListView              listView;
    private ViewGroup             bottomView;

    private Button bottomButton;

    private static final String SELECTED_NODE = "selectedNode";

    /**
     * The node the open rename or delete dialog applies to. It is null while a new album is being
     * named.
     */
    private Node      selectedNode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View parent = inflater.inflate(R.layout.list_fragment, null);
        init(getArguments(), inflater);

        listView = (ListView) parent.findViewById(R.id.list);
        // listView must already be assigned, since refreshData sets the adapter on it.
        refreshData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A "docVideo" item is only marked as old and opens nothing. An album opens in
                // the photo grid; every other type opens in the fragment the activity picks for
                // its node.
                if(items.get(position).getType().equals("docVideo")){
                    markNoteAsOld(items.get(position));
                }
                else{
                    BaseFragment fragment = activity.getFragmentByNode(items.get(position), getFragmentStyle());
                    // For a "docMedia" item, the fragment the activity built is swapped for a
                    // PhotoFragment that keeps the same arguments.
                    if(items.get(position).getType().equals("docMedia")){
                        Bundle args = fragment.getArguments();
                        fragment = new PhotoFragment();
                        fragment.setArguments(args);
                    }
                    if(items.get(position).getType().equals("docImage")){
                        Bundle args = fragment.getArguments();
                        // For a "docImage" item, "allowSwipe" is added to the arguments before the
                        // fragment is opened.
                        args.putBoolean("allowSwipe",true);
                        fragment.setArguments(args);
                    }
                    activity.itemSelected(fragment);
                }
            }
        });

        listView.setAdapter(photoAlbumAdapter);

        initBottomView(parent);
        manageBottomView();

        if (savedInstanceState != null)
        {
            // Dialogs shown through the child fragment manager are restored with it, but their
            // listener is not, so it is set again here. The tags match those used when showing
            // them.
            RenameDialogFragment renameDialogFragment = (RenameDialogFragment) getChildFragmentManager().findFragmentByTag("RenameDialogFragment");
            if (renameDialogFragment != null)
            {
                renameDialogFragment.setListener(this);
            }

            ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialog != null)
            {
                confirmDialog.setListener(this);
            }

            // Restoring the node lets a restored dialog's OK act on the same node as before.
            selectedNode = (Node) savedInstanceState.getSerializable(SELECTED_NODE);
        }

        return parent;
    }

    private void createNewAlbumDialog()
    {
        // Passing a null node puts onChangeOk into create mode.
        showNameDialog(getString(R.string.new_album), "", null);
    }

    private void showNameDialog(String title, String text, Node node)
    {
        selectedNode = node;
        RenameDialogFragment.newInstanse(title, text, this).show(getChildFragmentManager(), "RenameDialogFragment");
    }

    @Override
    public void onRenameClicked(Node node){
        // The rename dialog takes the node's current name as its title, with empty input text.
        showNameDialog(node.getName(), "", node);
    }

    @Override
    public void onDeleteClicked(Node node){
        selectedNode = node;
        ConfirmDialogFragment.newInstanse(getString(R.string.confirm_delete), this).show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onConfirmOk(){
        // selectedNode was set in onDeleteClicked, or restored from the saved state.
        activity.removeNode(selectedNode);
    }

    @Override
    public void onConfirmCancel(){}

    @Override
    public void onChangeOk(String name){
        // With no selected node, a "docMedia" child of the current node is created, using the
        // typed name as both title and node name. For example, typing "Summer" adds a node named
        // "Summer". Otherwise the selected node is renamed and passed to editNode.
        if (selectedNode == null) {
            Node node = new Node();
            node.setParentId(currentNode.getId());
            node.setType("docMedia");
            node.setTitle(name);
            node.setNodeName(name);
            activity.addNode(node);
        } else {
            selectedNode.setTitle(name);
            selectedNode.setNodeName(name);
            activity.editNode(selectedNode);
        }
    }

    @Override
    public void onChangeCancel(){}

    private void refreshData()
    {

        try
        {
            // The list is replaced on each refresh. A NullPointerException in any step is caught
            // and ignored, so the steps before it stay applied.
            items = (activity.getNodeDao().getChildNodesWithRelatives(currentNode));
            NodeUtils.sortNodes(currentNode, items);

            photoAlbumAdapter = new PhotoAlbumAdapter(getActivity(), items, this, style);

            listView.setAdapter(photoAlbumAdapter);
            manageBottomView();
        }
        catch (NullPointerException e)
        {   }
    }

    /**
     * init bottom view
     */
    private void initBottomView(View parent)
    {
        bottomView = (ViewGroup) parent.findViewById(R.id.list_bottom_view);
        // The button takes the style's color, or the default application color when the style has
        // none.
        bottomButton = new ButtonShapeClass(getActivity(), getResources().getString(R.string.new_album), TextUtils.isEmpty(style.getColor()) ? getResources().getColor(R.color.default_application_color) : Color.parseColor(style.getColor()));

        bottomButton.setOnClickListener(new DialogNetClickListener()
        {
            @Override
            public void onViewClick(View view)
            {
                createNewAlbumDialog();
            }
        });

        bottomButton.setTextSize(18f);
        // Padding is 40 dp left and right and 5 dp top and bottom.
        bottomButton.setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(5), UiUtils.dpToPx(40), UiUtils.dpToPx(5));

        bottomView.addView(bottomButton);
    }

    private void manageBottomView()
    {
        // Checked again on every refresh, so the button follows the user's current permission.
        if (User.getCurrent().isCanCreateMedia())
        {
            bottomView.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void dataUpdated()
    {
        refreshData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The node is stored as a Serializable, and null is stored when no dialog target is set.
        outState.putSerializable(SELECTED_NODE, selectedNode);
    }

}
