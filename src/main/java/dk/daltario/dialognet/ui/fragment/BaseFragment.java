/*
 * Gives the app's content fragments shared behaviour on a SlideMenuActivity host. init reads the
 * node and its optional style from the arguments bundle, then pushes title and colour to the host.
 * initParentList fills a side list from the DAO, either with favourites, subscriptions or new
 * items, or with the children of a parent node. A click on that list asks the host for the next
 * fragment and passes the style on to it. The DAO getters log failures and return null, and the
 * mode switches and markNoteAsOld use the host without a null check.
 */
package dk.daltario.dialognet.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.data.storage.EventDao;
import dk.daltario.dialognet.data.storage.NodeDao;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;
import dk.daltario.dialognet.ui.adapter.ParentAdapter;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaseFragment extends Fragment {

    protected NodeStyle style;
    protected LayoutInflater inflater;
    protected String parentType;

    protected ListView parentList;
    protected ParentAdapter parentAdapter;
    protected List<Node> parentItems = new ArrayList<Node>();
    protected String title;
    protected String color;
    protected SlideMenuActivity activity;

    protected static Comparator<Node> nodeComparator;
    protected Node currentNode;
    public static final String TAG = "BaseFragment";

    /**
     * activity stays null unless the context is a SlideMenuActivity, which is why the title, color
     * and menu setters check for null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SlideMenuActivity) {
            // Any other host leaves activity null.
            activity = (SlideMenuActivity) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs after super.onDetach, so the support library has finished its own detach work
        // before its child manager field is cleared.
        resetChildFragmentManager();
    }

    /**
     * The bundle must hold a non-null "node", because currentNode is dereferenced at once.
     * "node_style" may be absent.
     */
    protected void init(Bundle bundle, LayoutInflater inflater) {
        setCurrentNode((Node)bundle.getSerializable("node"));
        setFragmentStyle((NodeStyle) bundle.getSerializable("node_style"));
        this.inflater = inflater;

        // An empty or null title falls back to the node's name. For example, title "" with name
        // "Budget" gives "Budget".
        String nodeTitle = TextUtils.isEmpty(currentNode.getTitle()) ? currentNode.getName() : currentNode.getTitle();
        // With a style, colour and parent type come from the style, but the title still comes from
        // the node.
        if (getFragmentStyle() != null) {
            setTitle(nodeTitle);
            setColor(getFragmentStyle().getColor());
            setParentType(getFragmentStyle().getParentType());
        }
        else {
            // Without a style, one is built from the node and stored. getFragmentStyle is then
            // non-null later, so the click handler can pass it on to the next fragment.
            setFragmentStyle(new NodeStyle(nodeTitle, currentNode.getColor(),currentNode.getType()));
            setTitle(nodeTitle);
            setColor(currentNode.getColor());
            setParentType(currentNode.getType());
        }
    }

    public void setFragmentStyle(NodeStyle style) {
        this.style = style;
    }

    public NodeStyle getFragmentStyle() {
        return this.style;
    }

    public Node getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(Node currentNode) {
        this.currentNode = currentNode;
    }

    protected void setTitle(String title) {
        this.title = title;
        // Empty titles are kept in the field but not shown on the host.
        if (activity != null && !TextUtils.isEmpty(title)) {
            activity.setTitle(title);
        }
    }

    private void resetChildFragmentManager() {
        // Clears the support library's private child fragment manager via reflection after detaching
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Any reflection failure, such as the field not existing, ends up in the catch below.
            // It is logged and detach carries on.
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            Log.e(TAG, "Error after detaching.");
        }
    }

    /**
     * Marks a node as old unless the current user is a common user.
     * @param node Node to be marked as old
     */
    public void markNoteAsOld(Node node) {
        // Common users leave nodes unchanged. For other users, activity must be set or this call
        // throws.
        if(!User.getCurrent().isCommonUser()) {
            activity.markNodeAsOld(node);
        }
    }

    public void markChildAsOld(Node node){
        /* Marks all child nodes as no longer new */
        try {
            // If getNodeDao returned null, the NullPointerException is caught and no child is
            // updated. If the DAO fails partway through, the children updated before the failure
            // keep isNew false.
            List<Node> nodeList = getNodeDao().getChildNodes(node.getId());
            for(Node n : nodeList){
                n.setNew(false);
                getNodeDao().updateNode(n);
            }
        }
        catch(NullPointerException npe){
            // Node dao or child nodes unavailable
        }
    }

    protected void setColor(String color) {
        this.color = color;
        if (activity != null && !TextUtils.isEmpty(color)) {
            // The value is tried as given first. Only if that check fails is it retried as bare
            // hex without a leading '#'.
            if(ValidationUtils.validateColor(color)) {
                activity.setColor(Color.parseColor(color));
            } else {
                if(ValidationUtils.validateColor(color, "([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})")) {
                    // For example, "FF0000" matches six hex digits and is sent to the host as
                    // "#FF0000".
                    activity.setColor(Color.parseColor("#" + color));
                } else {
                    // Anything else, such as "red1", sets fully transparent black.
                    activity.setColor(Color.parseColor("#00000000"));
                }
            }
        }
    }

    protected void setParentType(String parentType) {
        this.parentType = parentType;
    }

    protected void setTitleTextColor(String color) {
        if (activity != null) {
            activity.setTitleTextColor(color);
        }
    }

    protected void setCustomMenuButton(int src) {
        if (activity != null) {
            activity.setCustomMenuButton(src);
        }
    }

    /**
     * The app's one helper, as the activities use it.
     */
    protected DatabaseHelper getHelper() {
        return DatabaseHelper.getInstance();
    }

    /**
     * Returns null when the helper throws. Callers such as markChildAsOld and initParentList rely
     * on that or on their own catch.
     */
    protected NodeDao getNodeDao() {
        DatabaseHelper databaseHelper = getHelper();
        NodeDao nodeDao = null;
        try {
            nodeDao = databaseHelper.getNodeDao();
        } catch (Exception e) {
            Log.e(TAG, "Can't retrieve node dao:", e);
        }
        return nodeDao;
    }

    protected EventDao getEventDao() {
        EventDao eventDao = null;
        try {
            eventDao = this.getHelper().getEventDao();
        } catch (Exception e) {
            Log.e(TAG, "Can't retrieve event dao:", e);
        }
        return eventDao;
    }


    /**
     * Empty hook that subclasses override to refresh after data changes.
     */
    public void dataUpdated() {
        /* noop; for override */
    }

    /**
     * The shorter overloads all end in the six-argument form below. isTop defaults to false, and
     * parentType, directParentNode and comparator default to null.
     */
    protected void initParentList(View rootView, Node node, String parentType) { initParentList(rootView, node, false, parentType, null, null); }
    protected void initParentList(View rootView, Node node, String parentType, Comparator<Node> comparator){
        initParentList(rootView, node,false, parentType, null, comparator);
    }

    protected void initParentList(View rootView, Node node){
        initParentList(rootView, node, false, null);
    }
    protected void initParentList(View rootView, Node node, Comparator<Node> comparator) { initParentList(rootView, node, false, comparator); }
    protected void initParentList(View rootView, Node node, final Node directParentNode) { initParentList(rootView, node, false, null, directParentNode, null); }

    protected void initParentList(View rootView, final Node node, final boolean isTop, Comparator<Node> comparator) { initParentList(rootView, node, isTop, null, null, comparator); }
    /**
     * The list view must exist in rootView under parent_container. parentType chooses a special
     * list, and when it is null the list is the children of a parent node.
     */
    protected void initParentList(View rootView, final Node node, final boolean isTop, final String parentType, final Node directParentNode, Comparator<Node> comparator) {
        parentList = (ListView) rootView.findViewById(R.id.parent_container);
        // The side list is gone in the layouts, so phones and the views that fill none give it no room.
        parentList.setVisibility(View.VISIBLE);

        parentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Node parentNode;
                // The parent node is looked up again at click time, in the same order of
                // precedence as the loading code below. isTop uses the node itself, then
                // directParentNode, then the node's own parent.
                if (isTop) {
                    parentNode = getNodeDao().getNodeById(node.getId());
                } else if (directParentNode != null) {
                    parentNode = getNodeDao().getNodeById(directParentNode.getId());
                } else {
                    parentNode = getNodeDao().getNodeById(node.getParentId());
                }

                if(parentNode != null && "docHome".equals(parentNode.getType())) {
                    // Under a docHome parent, the next fragment gets no style, so it builds its
                    // own from its node in init.
                    BaseFragment nextFragment = activity.getFragmentByNode(parentItems.get(position), null);
                    activity.itemSelected(nextFragment, true, false);
                } else {
                    if (parentType != null) {
                        BaseFragment nextFragment = activity.getFragmentByNode(parentItems.get(position), getFragmentStyle());
                        Bundle args = nextFragment.getArguments();
                        // Tells the next fragment which special list it came from.
                        args.putString("type", parentType);
                        nextFragment.setArguments(args);
                        activity.itemSelected(nextFragment, false, false, false);
                    } else {
                        BaseFragment nextFragment = activity.getFragmentByNode(parentItems.get(position), getFragmentStyle());
                        if (directParentNode != null) {
                            Bundle args = nextFragment.getArguments();
                            // Carries the explicit parent forward so the next fragment can build
                            // the same side list.
                            args.putSerializable("parent", directParentNode);
                            nextFragment.setArguments(args);
                        }
                        activity.itemSelected(nextFragment, false, false, false);
                    }
                }
            }
        });

        Node parent = null;
        if (parentType != null) {
            if (parentType.equals("favorite")) {
                List<Long> favorites = User.getCurrent().getFavorites();

                // An empty favourites list skips the DAO query and gives an empty list.
                if (favorites.isEmpty()) {
                    parentItems = new ArrayList<Node>();
                } else {
                    parentItems = getNodeDao().getNodes(favorites);
                }
            } else if (parentType.equals("subscription")) {
                List<Node> mySubscriptions = getNodeDao().getMySubscriptions();
                // The existing list is cleared in place. Each subscription contributes the node
                // its parent id points to, not the subscription itself.
                parentItems.clear();
                for (Node subscription : mySubscriptions) {
                    parentItems.add(getNodeDao().getNodeById(subscription.getParentId()));
                }
            } else if (parentType.equals("notification")) {
                parentItems = getNodeDao().getNewItems();
                if (comparator != null) {
                    Collections.sort(parentItems, comparator);
                } else {
                    // With no caller comparator, notifications are sorted newest first by the sort
                    // at the bottom.
                    comparator = NodeUtils.dateDescComparator;
                }
            }
        }
        else {
            if (isTop) {
                parent = getNodeDao().getNodeById(node.getId());
            } else if (directParentNode != null) {
                parent = getNodeDao().getNodeById(directParentNode.getId());
            } else {
                parent = getNodeDao().getNodeById(node.getParentId());
            }

            parentItems = getNodeDao().getChildNodesWithRelatives(parent);
            // A sort option on the parent overrides any comparator the caller passed.
            if (!TextUtils.isEmpty(parent.getSortOption())) {
                comparator = NodeUtils.getSortComparator(parent);
            }

            if (comparator != null) {
                Collections.sort(parentItems, comparator);
            } else {
                Collections.sort(parentItems, NodeUtils.sortComparator);
            }
        }

        // The favourites, subscription and notification branches are only sorted here. With no
        // comparator, NodeUtils.sortComparator is used.
        if (parentItems != null) {
            if (comparator != null) {
                Collections.sort(parentItems, comparator);
            } else {
                Collections.sort(parentItems, NodeUtils.sortComparator);
            }

            /* overlay flag: top-level list or parent of type docHome */
            boolean isShowOverlay = isTop || parent!=null && parent.getType().equals("docHome");
            parentAdapter = new ParentAdapter(getActivity(), parentItems, style, node, isShowOverlay);
            parentList.setAdapter(parentAdapter);
        }
    }

    /**
     * Reverses showFullscreenMode step by step. Both use activity without a null check, so they
     * need a SlideMenuActivity host.
     */
    protected void showNormalMode() {
        activity.showTitleBar();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setUnlockRotating(false);
        activity.declareScreenOrientation();
    }

    protected void showFullscreenMode() {
        activity.hideTitleBar();
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setUnlockRotating(true);
        activity.declareScreenOrientation();
    }

    /**
     * Empty hook that subclasses override to react to state changes.
     */
    public void changeState(String state) { }


    /**
     * Forwards an onActivityResult callback to the child fragments.
     * This method will check if fragment has children
     *    - if yes - then call onActivityResult on child fragments
     *    - if no  - it will just do nothing
     */
    public static void callOnActivityResultOnChildFragments(Fragment parent, int requestCode, int resultCode, Intent data) {
        FragmentManager childFragmentManager = parent.getChildFragmentManager();
        if (childFragmentManager != null) {
            List<Fragment> childFragments = childFragmentManager.getFragments();
            if (childFragments != null) {
                for (Fragment childFragment : childFragments) {
                    // Null slots in the child list are skipped, and so are children that are
                    // detached or being removed. Only live children receive the result.
                    if (childFragment != null && !childFragment.isDetached() && !childFragment.isRemoving()) {
                        childFragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }
}
