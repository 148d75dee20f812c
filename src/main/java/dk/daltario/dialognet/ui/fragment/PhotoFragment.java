/*
 * Shows the media of the current node either as a grid with add-photo and add-video buttons, or as
 * a swipeable pager of photos. onCreateView picks the mode from the node type and the arguments.
 * It then fills items for the grid, or the paired lists photoStringItems and photoNodeItems for
 * the pager, and builds the adapter. Adding, renaming and deleting run through child dialogs: a
 * picked file goes into path, the rename dialog supplies the title, and addMedia creates or edits
 * the node. For a delete, selectedPosition and isMoveBack are stored before confirmation and read
 * in onConfirmOk; both, with path and the fullscreen flag, are kept across recreation.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;
import dk.daltario.dialognet.ui.adapter.PhotoGridAdapter;
import dk.daltario.dialognet.ui.adapter.PhotoViewPagerAdapter;
import dk.daltario.dialognet.ui.dialog.AddDialogFragment;
import dk.daltario.dialognet.ui.dialog.AddPhotoDialogFragment;
import dk.daltario.dialognet.ui.dialog.AddVideoDialogFragment;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.dialog.RenameMediaDialogFragment;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.ui.view.HackyViewPager;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The same instance listens to every dialog it opens, so confirm, photo, video and rename results
 * all come back here.
 */
public class PhotoFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmDialogListener, AddPhotoDialogFragment.AddPhotoListener, AddVideoDialogFragment.AddVideoListener, RenameMediaDialogFragment.RenameMediaListener {
    public static final String TAG = "photo_fragment";
    public static final String DETAIL_VIEW = "detailView";
    public static final String SELECTED_NUMBER = "selectedNumber";
    public static final String ALLOW_SWIPE = "allowSwipe";
    /**
     * Written only in onSaveInstanceState and read only when the pager mode is restored.
     */
    private static final String FULLSCREEN = "fullscreen";

    /**
     * Set true only by checkType for docMedia nodes; manageBottomView shows the add buttons only
     * when this flag and the user's create-media permission both hold.
     */
    boolean isBottomBarVisible = false;
    boolean isDetailView = false;
    /**
     * Read from the arguments only in pager mode; when false the pager shows just the current
     * node.
     */
    boolean allowSwipe;

    private ViewGroup addMediaView;
    private GridView gridView;
    /**
     * Backs the grid and its callbacks; in swipe mode it holds the sibling nodes fetched from the
     * parent. onConfirmOk deletes from this list when isMoveBack is false.
     */
    private List<Node> items = new ArrayList<>();
    private ViewPager mViewPager;
    private boolean isMoveBack = false;
    /**
     * Paired with photoNodeItems: index i of each list is the same pager page, so pager callbacks
     * use one position for both. For a multi-link album every node entry is currentNode.
     */
    private List<String> photoStringItems = new ArrayList<>();
    private List<Node> photoNodeItems = new ArrayList<>();
    /**
     * Starting page, first read from SELECTED_NUMBER and then replaced by the matching sibling's
     * index when swiping through siblings.
     */
    private int position = 0;
    /**
     * True when the pages are links split from one node's source; a delete then removes the link
     * string instead of a node.
     */
    private boolean isExpandedPhoto = false;
    private boolean hideActionButton = false;
    private boolean isFullscreen = false;
    /**
     * The add dialog last shown or restored; onActivityResult forwards picker results to it.
     */
    private AddDialogFragment dialog;
    /**
     * File of the media being added or renamed; it is set before the rename dialog opens, and
     * addMedia does nothing while it is null.
     */
    private String path;
    private String mediaTitle;
    /**
     * Index of the item awaiting delete confirmation, or the page last passed to updateAdapter.
     */
    private int selectedPosition;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init(getArguments(), inflater);
        // True selects the pager layout, false the grid layout.
        isDetailView = checkType();

        View parent;
        if (isDetailView) {
            allowSwipe = getArguments().getBoolean(ALLOW_SWIPE);
            position = getArguments().getInt(SELECTED_NUMBER, 0);
            parent = inflater.inflate(R.layout.view_photo_pager, null);
            // Fullscreen is restored before showDetailedView so that the first adapter is built in
            // the saved mode.
            if (savedInstanceState != null && savedInstanceState.getBoolean(FULLSCREEN)) {
                isFullscreen = true;
            }
            showDetailedView(parent);
        } else {
            parent = inflater.inflate(R.layout.fragment_photo_grid, null);
            showGridView(parent);
            // Must follow showGridView, which assigns the gridView that refreshGrid attaches its
            // adapter to.
            refreshGrid();
            ((SlideMenuActivity) getActivity()).showTitleBar();
        }

        if (savedInstanceState != null) {
            // Re-attach listeners to dialogs restored by the fragment manager
            AddPhotoDialogFragment addPhotoDialogFragment = (AddPhotoDialogFragment) getChildFragmentManager().findFragmentByTag("AddPhotoDialogFragment");
            if (addPhotoDialogFragment != null) {
                dialog = addPhotoDialogFragment;
                addPhotoDialogFragment.setListener(this);
                addPhotoDialogFragment.setData(getActivity(), style);
            }
            AddVideoDialogFragment addVideoDialogFragment = (AddVideoDialogFragment) getChildFragmentManager().findFragmentByTag("AddVideoDialogFragment");
            if (addVideoDialogFragment != null) {
                dialog = addVideoDialogFragment;
                addVideoDialogFragment.setData(getActivity(), style, this);
            }

            ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialog != null) {
                confirmDialog.setListener(this);
            }
            RenameMediaDialogFragment renameMediaDialog = (RenameMediaDialogFragment) getChildFragmentManager().findFragmentByTag("RenameMediaDialogFragment");
            if (renameMediaDialog != null) {
                renameMediaDialog.setListener(this);
                renameMediaDialog.setContext(getActivity());
            }

            // These are written in onSaveInstanceState. Restoring them lets a rename or delete
            // confirmed after recreation still target the same file, index and list.
            path = savedInstanceState.getString("path");
            selectedPosition = savedInstanceState.getInt("selectedPosition");
            isMoveBack = savedInstanceState.getBoolean("isMoveBack");
        }

        // Marks the node the fragment was opened on; in the pager each newly selected page gets
        // the same call.
        markNoteAsOld(currentNode);
        return parent;
    }

    /**
     * Decides the mode. A docMedia node gives the grid with the bottom bar enabled. An album node
     * gives the pager only if DETAIL_VIEW is true (default false). Any other node gives the pager.
     * Example: a docImage opened from the grid is not docMedia, so it takes the pager unless it is
     * an album without the flag.
     */
    private boolean checkType() {
        boolean result = false;
        if (currentNode.getType().equals("docMedia")) {
            isBottomBarVisible = true;
        } else {
            result = Utils.isNodeAlbum(currentNode) ? getArguments().getBoolean(DETAIL_VIEW, false) : true;
        }
        return result;
    }

    private void showDetailedView(View parent) {
        mViewPager = (HackyViewPager) parent.findViewById(R.id.view_pager);

        String detail;
        // The additional source wins when it is non-empty; otherwise the plain source is used.
        if (TextUtils.isEmpty(currentNode.getAdditionalSource())) {
            detail = currentNode.getSource();
        } else {
            detail = currentNode.getAdditionalSource();
        }

        if (allowSwipe) {
            // A comma means the source lists several photos. Each link becomes a page, and each
            // page is backed by currentNode, so titles and read-marking refer to that one node.
            if (detail.contains(",")) {
                photoStringItems = Utils.getItemsArray(detail);

                for (String photo : photoStringItems) {
                    photoNodeItems.add(currentNode);
                }

                isExpandedPhoto = true;
                // Passed to the adapter to hide the per-page action buttons for split links.
                hideActionButton = true;
            } else {
                // A single photo swipes through its image siblings under the same parent instead.
                items = activity.getNodeDao().getChildNodes(currentNode.getParentId());
                photoStringItems.clear();
                for (Node n : items) {
                    String source;
                    if (TextUtils.isEmpty(n.getAdditionalSource())) {
                        source = n.getSource();
                    } else {
                        source = n.getAdditionalSource();
                    }
                    // Keeps only image siblings whose chosen source is non-empty and holds a
                    // single link, so video and album siblings get no page.
                    if (n.getType().equals("docImage") && !source.isEmpty() && !source.contains(",")) {
                        photoStringItems.add(n.getSource());
                        photoNodeItems.add(n);

                        // The start page becomes this node's index in the filtered list. Example:
                        // siblings [image A, video, image B] with B current give pages [A, B], so
                        // position is 1, whatever grid index came in SELECTED_NUMBER.
                        if (currentNode.getId().equals(n.getId())) {
                            position = photoStringItems.size() - 1;
                        }
                    }
                }

                isExpandedPhoto = false;
            }
        } else if (currentNode.getSource() != null) {
            // Without swipe the pager holds the current node alone, and nothing at all if its
            // source is null.
            photoStringItems.add(currentNode.getSource());
            photoNodeItems.add(currentNode);
        }

        // The pager is hidden when no page was collected.
        if (!photoNodeItems.isEmpty()) {
            updateAdapter(position, isFullscreen);
        } else {
            mViewPager.setVisibility(View.GONE);
        }

        if (photoStringItems.size() != 0) {
        }

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Looks up photoNodeItems by page index, which relies on its pairing with the
                // adapter's pages.
                setTitle(photoNodeItems.get(position).getTitle());
                markNoteAsOld(photoNodeItems.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds a new adapter on each call (at start, after a fullscreen toggle, dataUpdated or
     * changeState) and then jumps to pos. selectedPosition is set first, so it always names the
     * last page shown.
     */
    private void updateAdapter(int pos, boolean isFullscreen) {
        selectedPosition = pos;
        if (mViewPager != null) {
            mViewPager.setAdapter(new PhotoViewPagerAdapter(getActivity(), photoStringItems, photoNodeItems, hideActionButton, isFullscreen, new PhotoViewPagerAdapter.OnPhotoGridListener() {
                @Override
                public void onDeleteSelected(int position) {
                    selectedPosition = position;
                    // isMoveBack true tells onConfirmOk to delete from the pager lists and to move
                    // back to the previous screen.
                    isMoveBack = true;
                    showConfirmDialog();
                }

                @Override
                public void onEditSelected(int position) {
                    // Only the owner may rename: the node's owner id string is compared with the
                    // current user's id turned into a string.
                    if (photoNodeItems.get(position).getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
                        // Picks source, then additional source, then an empty string, so path is
                        // never null here and the rename can reach addMedia.
                        path = !TextUtils.isEmpty(photoNodeItems.get(position).getSource()) ? photoNodeItems.get(position).getSource() : !TextUtils.isEmpty(photoNodeItems.get(position).getAdditionalSource()) ? photoNodeItems.get(position).getAdditionalSource() : "";
                        showRenameDialog(photoNodeItems.get(position), photoNodeItems.get(position).getType().equals("docVideo"));
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_no_permission_to_rename), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onStateChanged(int position, boolean state) {
                    // The fullscreen state is stored on the fragment so that saved state and later
                    // rebuilds keep it.
                    PhotoFragment.this.isFullscreen = state;
                    updateAdapter(position, state);
                }
            }));

            mViewPager.setCurrentItem(pos);
        }
    }

    private void showGridView(View parent) {
        gridView = (GridView) parent.findViewById(R.id.photo_grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Videos open no new screen here; they are only marked as read.
                if (items.get(position).getType().equals("docVideo")) {
                    markNoteAsOld(items.get(position));
                } else {
                    BaseFragment fragment = activity.getFragmentByNode(items.get(position), getFragmentStyle());
                    // Image fragments are told to open in the swipe pager at the tapped grid
                    // index.
                    if (items.get(position).getType().equals("docImage")) {
                        Bundle args = fragment.getArguments();
                        args.putBoolean(DETAIL_VIEW, true);
                        args.putBoolean(ALLOW_SWIPE, true);
                        args.putInt(SELECTED_NUMBER, position);
                        fragment.setArguments(args);
                    }
                    activity.itemSelected(fragment);
                }
            }
        });

        addMediaView = (ViewGroup) parent.findViewById(R.id.list_bottom_view);
        // Needs addMediaView, which is assigned just above.
        manageBottomView();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, unlike the padding below, which is converted from dp.
        layoutParams.setMargins(10, 0, 10, 0);

        // The style colour is a string that Color.parseColor turns into an int.
        Button addPhotoButton = new ButtonShapeClass(getActivity(), getResources().getString(R.string.add_photo), Color.parseColor(style.getColor()), R.drawable.btn_add_photo);
        addPhotoButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                showImageDialog();
            }
        });
        addPhotoButton.setTextSize(16);
        addPhotoButton.setPadding(UiUtils.dpToPx(30), UiUtils.dpToPx(5), UiUtils.dpToPx(20), UiUtils.dpToPx(5));
        addMediaView.addView(addPhotoButton, layoutParams);


        Button addVideoButton = new ButtonShapeClass(getActivity(), getResources().getString(R.string.add_video), Color.parseColor(style.getColor()), R.drawable.btn_add_video);
        addVideoButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                showVideoDialog();
            }
        });
        addVideoButton.setTextSize(16);
        addVideoButton.setPadding(UiUtils.dpToPx(30), UiUtils.dpToPx(5), UiUtils.dpToPx(20), UiUtils.dpToPx(5));
        addMediaView.addView(addVideoButton, layoutParams);
    }

    private void showImageDialog() {
        dialog = AddPhotoDialogFragment.newInstanse(getActivity(), style, this);
        // The tag must match the one looked up in onCreateView, so the dialog's listener is
        // reattached after recreation.
        dialog.show(getChildFragmentManager(), "AddPhotoDialogFragment");
    }

    private void showVideoDialog() {
        dialog = AddVideoDialogFragment.newInstance(getActivity(), style, this);
        dialog.show(getChildFragmentManager(), "AddVideoDialogFragment");
    }

    private void showRenameDialog(Node node, boolean isVideo) {
        // One dialog serves two cases: naming new media (node null) and renaming an existing node.
        RenameMediaDialogFragment renameMediaDialogFragment = RenameMediaDialogFragment.newInstanse(getActivity(), isVideo, style, path, node, this);
        renameMediaDialogFragment.show(getChildFragmentManager(), "RenameMediaDialogFragment");
    }

    @Override
    public void dataUpdated() {
        if (isDetailView) {
            updateAdapter(position, isFullscreen);
        } else {
            refreshGrid();
        }
        manageBottomView();
    }

    private void manageBottomView() {
        if (User.getCurrent().isCanCreateMedia() && isBottomBarVisible) {
            addMediaView.setVisibility(View.VISIBLE);
        } else if (addMediaView != null) {
            addMediaView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills items by node type. docMedia gives its child nodes from the DAO. An album gives one
     * copy of currentNode per link. Any other node gives currentNode alone. NodeUtils then sorts
     * the list, and the adapter callbacks index into that same list.
     */
    private void refreshGrid() {
        try {
            items.clear();
            if (currentNode.getType().equals("docMedia")) {
                // items is replaced by the DAO's list here, so the clear above only empties the
                // previous list.
                items = getNodeDao().getChildNodes(currentNode.getId());
            } else {
                if (Utils.isNodeAlbum(currentNode)) {
                    // An album node shows one grid cell per linked item
                    List<String> links = Utils.getItemsArray(TextUtils.isEmpty(currentNode.getAdditionalSource()) ? currentNode.getSource() : currentNode.getAdditionalSource());
                    for (String link : links) {
                        items.add(currentNode);
                    }
                } else {
                    items.add(currentNode);
                }
            }
            NodeUtils.sortNodes(currentNode, items);
            PhotoGridAdapter adapter = new PhotoGridAdapter(getActivity(), items, new PhotoGridAdapter.OnPhotoGridListener() {
                @Override
                public void onEditSelected(int position) {
                    if (items.get(position).getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
                        path = !TextUtils.isEmpty(items.get(position).getSource()) ? items.get(position).getSource() : !TextUtils.isEmpty(items.get(position).getAdditionalSource()) ? items.get(position).getAdditionalSource() : "";
                        showRenameDialog(items.get(position), items.get(position).getType().equals("docArticle"));
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_no_permission_to_rename), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onDeleteSelected(int position) {
                    selectedPosition = position;
                    // False means onConfirmOk deletes from items and the fragment stays on the
                    // grid.
                    isMoveBack = false;
                    showConfirmDialog();
                }
            });
            gridView.setAdapter(adapter);
        } catch (NullPointerException e) { }
    }

    /**
     * With no oldNode, a new hidden=false child of currentNode is created, typed from isVideo,
     * with path as its image. With an oldNode, only its title and node name change. The progress
     * dialog is shown before either request is made.
     */
    private void addMedia(Node oldNode, boolean isVideo) {
        if (path != null) {
            activity.showProgressDialog(getString(R.string.upload_data));
            if (oldNode == null) {
                Node node = new Node();
                node.setHide(false);
                node.setParentId(currentNode.getId());
                node.setTitle(mediaTitle);
                node.setNodeName(mediaTitle);
                if (isVideo) {
                    node.setType("docVideo");
                } else {
                    node.setType("docImage");
                }
                node.setImage(path);
                activity.addNode(node);
            } else {
                oldNode.setNodeName(mediaTitle);
                oldNode.setTitle(mediaTitle);
                activity.editNode(oldNode);
            }
        }
    }

    private void showConfirmDialog() {
        ConfirmDialogFragment.newInstanse(getString(R.string.confirm_delete), this).show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(currentNode.getTitle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes exactly the keys that onCreateView restores.
        outState.putBoolean(FULLSCREEN, isFullscreen);
        outState.putString("path", path);
        outState.putInt("selectedPosition", selectedPosition);
        outState.putBoolean("isMoveBack", isMoveBack);
    }

    @Override
    public void onMediaRenamed(String name, boolean isVideo, Node node) {
        // mediaTitle must be set before addMedia, which reads it for the title and node name.
        mediaTitle = name;
        addMedia(node, isVideo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are forwarded; the add dialog handles the request code itself.
        if (resultCode == Activity.RESULT_OK) {
            if (dialog != null) {
                dialog.processActivityResult(requestCode, data);
            }
        }
    }

    @Override
    public void onConfirmOk() {
        // isMoveBack, set by whichever adapter asked for the delete, chooses the pager lists or
        // the grid list at selectedPosition.
        if (isMoveBack) {
            if (photoNodeItems.get(selectedPosition).getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
                // Leaves the pager screen before the removal request is made.
                activity.moveBack();
                if (isExpandedPhoto) {
                    // For split links only the link string is removed, and the shared node stays.
                    activity.removeMedia(photoStringItems.get(selectedPosition));
                } else {
                    activity.removeNode(photoNodeItems.get(selectedPosition));
                }
            } else {
                Toast.makeText(activity, getResources().getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Grid deletes check ownership the same way and keep the fragment on screen.
            if (items.get(selectedPosition).getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
                activity.removeNode(items.get(selectedPosition));
            } else {
                Toast.makeText(activity, getResources().getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfirmCancel() {
    }

    @Override
    public void onPhotoSelected(String path) {
        this.path = path;
        try {
            // show throws IllegalStateException once the fragment state is saved; the exception is
            // caught, so path stays set but no rename dialog appears.
            showRenameDialog(null, false);
        } catch (IllegalStateException e) { }
    }

    @Override
    public void onVideoSelected(String path) {
        this.path = path;
        showRenameDialog(null, true);
    }

    @Override
    public void changeState(String state) {
        // The state argument is ignored: the pager always leaves fullscreen and is rebuilt at
        // selectedPosition.
        isFullscreen = false;
        updateAdapter(selectedPosition, isFullscreen);
    }
}
