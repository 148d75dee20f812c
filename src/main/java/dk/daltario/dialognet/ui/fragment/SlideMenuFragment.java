/*
 * Builds the app's slide-out navigation menu with a logout link, a search field and a list of
 * rows. The rows are, in order, a Home row, one row per child of the current user's home location,
 * then Updates, Subscriptions, Favorites and, for some task-planner roles, Task Planner. Each row
 * except Home carries a Node in its view tag, and the shared onClick reads that tag to decide
 * whether to show a fragment in the host activity or to start another activity. Per-row unread
 * badges are filled in later by background tasks, while the Updates count is read synchronously
 * while the menu is built.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.entity.taskplanner.TaskUserEntity;
import dk.daltario.dialognet.ui.activity.BaseActivity;
import dk.daltario.dialognet.ui.activity.HomeActivity;
import dk.daltario.dialognet.ui.activity.SearchActivity;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;
import dk.daltario.dialognet.ui.activity.TaskPlannerActivity;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;

import java.util.List;

public class SlideMenuFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "SlideMenuFragment";

    /**
     * Set only when the host is a SlideMenuActivity; the logout handler, the row builders and the
     * click handlers all call through it.
     */
    private SlideMenuActivity activity;

    private ViewGroup itemsContainer;

    private TaskUserEntity taskUserEntity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SlideMenuActivity) {
            this.activity = (SlideMenuActivity) activity;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_slide_menu, null);


        itemsContainer = (ViewGroup) root.findViewById(R.id.slide_menu_view_container);
        // Loaded once per view creation and read later by setBottomItems, so it must be assigned
        // before setMenuItems runs below.
        taskUserEntity = TaskUserEntity.loadTaskPlannerUser(User.getCurrent().getId());
        TextView logoutTextView = (TextView) root.findViewById(R.id.slide_logout);
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.logout();
            }
        });

        final EditText searchEditText = (EditText) root.findViewById(R.id.search_edit_text);
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        // The soft keyboard's Search action opens the search screen with whatever text is in the
        // field, empty included; any other action is left to default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    openSearchScreen(searchEditText.getText().toString());
                    res = true;
                } else {
                    res = false;
                }
                return res;
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The key's press and release both arrive here; only the release opens the
                    // search.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        openSearchScreen(searchEditText.getText().toString());
                    }
                    // Enter is consumed on both press and release so the field gets no default
                    // Enter handling, even though only the release starts the search.
                    res = true;
                } else {
                    res = false;
                }
                return res;
            }
        });

        setMenuItems(inflater);

        return root;
    }


    /**
     * Does nothing without a current user or when the home location id is 0, leaving only logout
     * and search. The order of calls fixes the row order: top item, then child nodes in the order
     * the DAO returns them, then the bottom items.
     */
    private void setMenuItems(final LayoutInflater inflater) {
        View viewItem;
        TextView slideText;
        ImageView slideIcon;
        TextView slideBadge;

        if (User.getCurrent() != null) {
            long homeId = User.getCurrent().getHomeLocationId();
            if (homeId != 0) {
                List<Node> items = activity.getNodeDao().getChildNodes(homeId);
                setTopItems(inflater);

                for (Node item : items) {
                    viewItem = inflater.inflate(R.layout.view_slide_menu_list_item, null, false);
                    viewItem.setOnClickListener(this);

                    slideText = (TextView) viewItem.findViewById(R.id.slide_row_text);
                    slideIcon = (ImageView) viewItem.findViewById(R.id.slide_row_image);
                    slideBadge = (TextView) viewItem.findViewById(R.id.slide_badge);
                    slideText.setText(item.getName());
                    // The image is fetched asynchronously by Picasso into this row's ImageView,
                    // and only for nodes whose additional icon is set.
                    if (item.getAdditionalIcon() != null) {
                        Picasso.with(getActivity()).load(
                                Utils.getImageLink(item.getIcon())).into(
                                slideIcon);
                    }

                    // The tag is what onClick casts back to a Node, so every row wired to this
                    // fragment's listener needs one.
                    viewItem.setTag(item);
                    if (!item.isHideBadge()) {
                        // Arguments must stay in this order, badge view then node, because
                        // SlideBadgeTask reads them by index; one task runs per visible-badge
                        // node.
                        new SlideBadgeTask().execute(slideBadge, item);
                    }
                    itemsContainer.addView(viewItem);
                }
                setBottomItems(inflater);
            }
        }
    }

    /**
     * The Home row has its own listener and no tag because the shared onClick would cast a missing
     * tag to Node.
     */
    private void setTopItems(final LayoutInflater inflater) {
        View viewItem;
        TextView slideText;
        ImageView slideIcon;

        viewItem = inflater.inflate(R.layout.view_slide_menu_list_item, null, false);
        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the menu, finishes the current screen and brings HomeActivity forward,
                // with CLEAR_TOP dropping any activities above an existing HomeActivity.
                activity.showContent();
                activity.finish();
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("need_update", true);
                intent.putExtra("send_statistics", false);
                startActivity(intent);
            }
        });
        slideText = (TextView) viewItem.findViewById(R.id.slide_row_text);
        slideText.setText(getString(R.string.home));
        slideIcon = (ImageView) viewItem.findViewById(R.id.slide_row_image);
        slideIcon.setImageResource(R.drawable.ic_home_button);

        itemsContainer.addView(viewItem);
    }

    private void setBottomItems(LayoutInflater inflater) {
        View viewItem;
        TextView slideText;
        ImageView slideIcon;
        viewItem = inflater.inflate(R.layout.view_slide_menu_list_item, null, false);
        viewItem.setOnClickListener(this);

        slideText = (TextView) viewItem.findViewById(R.id.slide_row_text);
        slideText.setText(getString(R.string.updates));
        slideIcon = (ImageView) viewItem.findViewById(R.id.slide_row_image);
        slideIcon.setImageResource(R.drawable.ic_slide_notifications);

        TextView updateBadge = (TextView) viewItem.findViewById(R.id.slide_badge);
        List<Node> newItems = activity.getNodeDao().getNewItems();
        // The badge counts new items synchronously: for example 3 new items shows a visible "3",
        // while none hides it with INVISIBLE, which keeps the row's layout width unchanged.
        if (newItems.size() > 0) {
            updateBadge.setText(String.valueOf(newItems.size()));
            updateBadge.setVisibility(View.VISIBLE);
        } else {
            updateBadge.setText("");
            updateBadge.setVisibility(View.INVISIBLE);
        }

        // Menu-only rows get synthetic nodes whose type string tells onClick and the activity
        // which screen to open.
        viewItem.setTag(BaseActivity.addTypeNode("notification"));
        itemsContainer.addView(viewItem);

        viewItem = inflater.inflate(R.layout.view_slide_menu_list_item, null, false);
        viewItem.setOnClickListener(this);
        slideText = (TextView) viewItem.findViewById(R.id.slide_row_text);
        slideText.setText(getString(R.string.subscriptions));
        slideIcon = (ImageView) viewItem.findViewById(R.id.slide_row_image);
        slideIcon.setImageResource(R.drawable.ic_slide_subscribe);
        viewItem.setTag(BaseActivity.addTypeNode("subscription"));
        // The subscription row is always built but added to the menu only for users who are not
        // common users.
        if (!User.getCurrent().isCommonUser()) {
            itemsContainer.addView(viewItem);
        }

        viewItem = inflater.inflate(R.layout.view_slide_menu_list_item, null, false);
        viewItem.setOnClickListener(this);
        slideText = (TextView) viewItem.findViewById(R.id.slide_row_text);
        slideText.setText(getString(R.string.favorites));
        slideIcon = (ImageView) viewItem.findViewById(R.id.slide_row_image);
        slideIcon.setImageResource(R.drawable.ic_slide_favorites);
        viewItem.setTag(BaseActivity.addTypeNode("favorite"));
        itemsContainer.addView(viewItem);

        // The Task Planner row appears only for Employee or Admin task users; a missing task user
        // or role hides it.
        if (taskUserEntity != null
                && taskUserEntity.getTaskUserRole() != null
                && (taskUserEntity.getTaskUserRole() == TaskUserRole.Employee
                || taskUserEntity.getTaskUserRole() == TaskUserRole.Admin)) {

            viewItem = inflater.inflate(R.layout.view_slide_menu_list_item, null, false);
            viewItem.setOnClickListener(this);
            slideText = (TextView) viewItem.findViewById(R.id.slide_row_text);
            slideText.setText(getString(R.string.task_planner_title));
            slideIcon = (ImageView) viewItem.findViewById(R.id.slide_row_image);
            slideIcon.setImageResource(R.drawable.task_planner_icon);
            viewItem.setTag(BaseActivity.addTypeNode("task_planner"));
            itemsContainer.addView(viewItem);
        }
    }

    @Override
    public void onClick(View view) {
        // Every row reaching here must carry a Node tag (see the Home row for the exception).
        Node node = (Node) view.getTag();
        // Micro-site nodes need a connection: offline, a toast is shown and the menu closes
        // without navigating.
        if (node.getType().equals("docMicroSite") && !Utils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.cannot_connect_to_internet), Toast.LENGTH_LONG).show();
            activity.showContent();
            return;
        }

        // Inside TaskPlannerActivity this row just closes the menu; elsewhere the tag node is
        // filled with a fixed id of -10 and the task planner title, and it is sent along with a
        // freshly loaded task user.
        if ("task_planner".equals(node.getType())) {
            if (!(activity instanceof TaskPlannerActivity)) {
                activity.showContent();
                node.setId(-10L);
                node.setTitle(getString(R.string.task_planner_title));
                node.setName(getString(R.string.task_planner_title));
                node.setType("task_planner");
                Intent intent = new Intent(activity, TaskPlannerActivity.class);
                intent.putExtra("node", node);
                intent.putExtra("TaskUserEntity", TaskUserEntity.loadTaskPlannerUser(User.getCurrent().getId()));
                startActivity(intent);
            } else {
                activity.showContent();
            }
        } else {
            // Outside the task planner, the node's fragment is shown in place; from the task
            // planner, a SlideMenuActivity is started with the node instead.
            if (!(activity instanceof TaskPlannerActivity)) {
                activity.itemSelected(activity.getFragmentByNode(node), true, false);
            } else {
                activity.showContent();
                Intent intent = new Intent(activity, SlideMenuActivity.class);
                intent.putExtra("node", node);
                startActivity(intent);
            }
        }
    }

    /**
     * Counts new items under one node off the main thread and shows that count on the row's badge.
     */
    public class SlideBadgeTask extends AsyncTask<Object, Void, Long> {

        private TextView view;

        @Override
        protected Long doInBackground(Object... params) {
            // The view is kept in a field because onPostExecute only receives the count.
            view = (TextView) params[0];
            Node node = (Node) params[1];
            return activity.getNodeDao().getNewItemsCount(node);
        }

        @Override
        protected void onPostExecute(Long result) {
            // A count of 0 leaves the badge as the layout left it; otherwise, for example, 5 shows
            // "5" and makes it visible.
            if (result != 0) {
                view.setVisibility(View.VISIBLE);
                view.setText(result.toString());
            }
        }
    }

    /**
     * Hands the raw query to SearchActivity under the "search_text" extra.
     */
    private void openSearchScreen(String text) {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("search_text", text);
        startActivity(intent);
    }
}
