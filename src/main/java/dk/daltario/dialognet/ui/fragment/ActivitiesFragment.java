/*
 * onCreateView reads the arguments and attaches the toggle and detail child fragments, or
 * reconnects them after recreation. It then sets up the add bar and the empty view, and builds the
 * list with updateList. updateList expands the events of currentNode over two years, keeps the
 * occurrences from currentDate on, sorts them and hands them, with their distinct days, to a
 * CalendarStickyAdapter. A tap opens the tapped node on phones, and on tablets a detail-mode copy
 * of this fragment. The edit, delete and toggle callbacks go through the host activity, and a
 * successful add or edit result rebuilds the list. currentDate and selectedNode survive recreation
 * through the saved state.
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
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.adapter.CalendarStickyAdapter;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.RepeatednessUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * List view of the events under currentNode (a calendar or an event folder): every event and
 * repeat occurrence from the chosen date on, through the end of the following year, with a header
 * per day. The toggle switches to the month and day views; "show_toggle" false hides it. With a
 * "node_detail" argument it runs in detail mode: it shows that node's NodeDetailFragment beside the
 * list and has no add button.
 */
public class ActivitiesFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        ItemAdapter.OnSwipeViewListener, ToggleFragment.ToggleListener, ConfirmDialogFragment.ConfirmDialogListener {

    private View parent;
    private StickyListHeadersListView list;
    /**
     * Replaced by each updateList; onItemClick indexes into it, so it must always match what the
     * adapter shows.
     */
    private List<Node> items = new ArrayList<Node>();
    private ViewGroup bottomView;

    /** Midnight of the chosen date; the list starts there. */
    private Date currentDate;

    private ToggleFragment toggleFragment;
    /**
     * The "node_detail" argument; it is null outside detail mode and is passed on to the month and
     * day views.
     */
    private Node detailNode;
    private NodeDetailFragment detailFragment;
    /**
     * Set by onDeleteClicked and read by onConfirmOk; it is saved so that a recreated fragment can
     * finish a pending confirmation.
     */
    private Node selectedNode = null;
    private boolean isDetail = false;
    /**
     * True only when the root layout carries the tag "720dp"; it is passed on to the toggle.
     */
    private boolean isLarge = false;
    private boolean showToggle = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the root's own layout params in the XML are not applied.
        parent = inflater.inflate(R.layout.fragment_activities, null);
        // Runs before anything below uses style or currentNode.
        init(getArguments(), inflater);

        // Only whether the argument is present decides detail mode; its value is read later.
        isDetail = getArguments().get("node_detail") != null;
        showToggle = getArguments().getBoolean("show_toggle", true);

        // The start is today's midnight by default; a "preSelectedDate" argument overrides it, and
        // a saved date overrides both further down.
        currentDate = DateUtils.setTimeToMidnight(new Date());
        if (getArguments().get("preSelectedDate") != null) {
            currentDate = DateUtils.setTimeToMidnight((Date) getArguments().get("preSelectedDate"));
        }

        // Only the tag's text decides; a layout without the tag leaves isLarge false.
        if (parent.findViewById(R.id.calendar_root).getTag() != null && parent.findViewById(R.id.calendar_root).getTag().equals("720dp")) {
            isLarge = true;
        }

        parent.findViewById(R.id.calendar_toggle_fragment).setVisibility(showToggle ? View.VISIBLE : View.GONE);
        parent.findViewById(R.id.detail_fragment).setVisibility(isDetail ? View.VISIBLE : View.GONE);

        if (savedInstanceState != null) {
            // The child fragments come back by themselves; their listener, context and colours
            // are fields, so they are set again.
            if (showToggle) {
                // The toggle was added under this tag on first creation with the same
                // "show_toggle" argument, so the restored child is found here.
                toggleFragment = (ToggleFragment) getChildFragmentManager().findFragmentByTag(ToggleFragment.TAG);
                toggleFragment.setData(Color.parseColor(style.getColor()), getString(R.string.month),
                        getString(R.string.day_view), getString(R.string.list_view), isLarge);
                toggleFragment.setListener(this);
                toggleFragment.setContext(getActivity());
            }
            ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialog != null) {
                confirmDialog.setListener(this);
            }
            // The node that was waiting for delete confirmation; null when no delete was pending.
            selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
            // The saved date wins over the argument, so recreation keeps a date picked with the
            // today button.
            if (savedInstanceState.getSerializable("currentDate") != null) {
                currentDate = (Date) savedInstanceState.getSerializable("currentDate");
            }
            if (isDetail) {
                detailNode = (Node) getArguments().get("node_detail");
                detailFragment = (NodeDetailFragment) getChildFragmentManager().findFragmentByTag("detailFragment");
                // Reconnects the restored detail page; on first creation the "node_calendar"
                // argument marks it instead.
                detailFragment.setNodeAsCalendar();
            }
        } else {
            if (showToggle) {
                toggleFragment = ToggleFragment.newInstance(getActivity(), Color.parseColor(style.getColor()),
                        getString(R.string.month), getString(R.string.day_view),
                        getString(R.string.list_view), this, isLarge);
                // Added under ToggleFragment.TAG, the tag that the restore branch looks for.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.calendar_toggle_fragment, toggleFragment, ToggleFragment.TAG)
                        .commit();
            }
            if (isDetail) {
                // The list holds docEvent nodes only, whose page is a NodeDetailFragment.
                detailNode = (Node) getArguments().get("node_detail");
                detailFragment = (NodeDetailFragment) activity.getFragmentByNode(detailNode, getFragmentStyle());
                // The new page's own arguments are extended in place with "node_calendar", not
                // replaced.
                Bundle bundle = detailFragment.getArguments();
                bundle.putBoolean("node_calendar", true);
                detailFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.detail_fragment, detailFragment, "detailFragment")
                        .commit();
            }
        }

        // Must run before the toggle builds its view, which reports the selected segment to this
        // listener; RIGHT (this list) does nothing.
        if (showToggle) {
            toggleFragment.preselectButton(ToggleFragment.RIGHT);
        }

        // The add button is built once and its visibility is set next; dataUpdated re-runs only
        // the visibility step.
        initBottomView(parent);
        manageBottomView();

        list = (StickyListHeadersListView) parent.findViewById(R.id.sticky_list);
        list.setOnItemClickListener(this);
        // The list shows this view whenever the adapter is empty, for example when no occurrence
        // falls on or after currentDate.
        list.setEmptyView(createEmptyView(parent));

        // On tablets outside detail mode a parent list is set up too, using the "parent" argument
        // as its parent when one is given.
        if (UiUtils.isTabletDevice(getActivity()) && !isDetail) {
            if (getArguments().getSerializable("parent") != null) {
                initParentList(parent, currentNode, (Node) getArguments().getSerializable("parent"));
            } else {
                initParentList(parent, currentNode);
            }
        }

        // Runs last, once list exists, because updateList sets its adapter.
        updateList();
        return parent;
    }

    /**
     * Adds the add button, which opens AddNewItemActivity for a new event under currentNode.
     */
    private void initBottomView(View parent) {
        bottomView = (ViewGroup) parent.findViewById(R.id.list_bottom_view);
        // A null listener still makes the bar clickable, so taps on it do not fall through.
        bottomView.setOnClickListener(null);
        // Coloured with the style's colour, the same colour the toggle gets.
        Button addButton = new ButtonShapeClass(getActivity(), getString(R.string.add), Color.parseColor(style.getColor()));
        // DialogNetClickListener drops a second tap within 2000 ms, so a double tap opens a single
        // AddNewItemActivity.
        addButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View v) {
                Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
                intent.putExtra("node_style", getFragmentStyle());
                intent.putExtra("node", currentNode);
                // The result comes back to onActivityResult with REQUEST_CODE, which rebuilds the
                // list on RESULT_OK.
                startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
            }
        });
        addButton.setTextSize(18);
        addButton.setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(5), UiUtils.dpToPx(40), UiUtils.dpToPx(5));
        bottomView.addView(addButton);
    }

    /**
     * The add button shows outside detail mode, on a writable node, for a user who may create
     * events.
     */
    private void manageBottomView() {
        // Also re-run from dataUpdated, so new node or user data can show or hide the bar.
        if (isDetail || currentNode.isReadOnly() || !User.getCurrent().isCanCreateEvent()) {
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    private View createEmptyView(View parent) {
        ViewGroup emptyView = (ViewGroup) parent.findViewById(R.id.empty_list);
        TextView warningTextView = new TextView(getActivity());
        warningTextView.setText(getString(R.string.no_events));
        emptyView.addView(warningTextView);
        // As with the bar, a null listener makes taps on the empty message stop here.
        emptyView.setOnClickListener(null);
        return emptyView;
    }

    /**
     * Rebuilds the list: the events of currentNode expanded into their occurrences in the chosen
     * date's year and the next, those from the chosen date on, ordered by start, with one header
     * per day.
     */
    private void updateList() {
        // These are the stored events under currentNode; repeats are expanded into occurrences
        // below.
        List<Node> events = getNodeDao().getEvents(currentNode);
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(currentDate);
        // The offset is counted from the current year. For example, a chosen date one year after
        // this one gives 1, so the chosen year and the next are generated, and a date late in
        // December still lists the whole next year.
        int yearOffset = chosen.get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR);

        // Node equality (id and start) drops an occurrence produced twice.
        Set<Node> occurrences = new HashSet<Node>();
        occurrences.addAll(RepeatednessUtils.generateRepeatableEventsForYear(yearOffset, events));
        occurrences.addAll(RepeatednessUtils.generateRepeatableEventsForYear(yearOffset + 1, events));

        items = new ArrayList<Node>();
        for (Node occurrence : occurrences) {
            // currentDate is a midnight, so every occurrence on the chosen day itself is kept;
            // only earlier days drop out.
            if (!occurrence.getStartDate().before(currentDate)) {
                items.add(occurrence);
            }
        }
        // The days are collected next in this order, so the headers follow whatever order the
        // comparator gives.
        Collections.sort(items, NodeUtils.timeOnlyComparator);

        // LinkedHashSet drops repeated days but keeps the order in which they are first seen.
        Set<Date> days = new LinkedHashSet<Date>();
        for (Node item : items) {
            days.add(DateUtils.setTimeToMidnight(item.getStartDate()));
        }

        // This fragment is passed in as the swipe listener for rename and delete, along with the
        // detail flag.
        CalendarStickyAdapter adapter = new CalendarStickyAdapter(activity, style, items, getEventDao(), style, this, isDetail);
        // One header date for each distinct day, in list order.
        adapter.setHeaders(new ArrayList<Date>(days));
        list.setAdapter(adapter);
    }

    @Override
    public void dataUpdated() {
        // After new data arrives this refreshes, in order, the bar, the detail page and the list.
        super.dataUpdated();
        manageBottomView();
        if (detailFragment != null) {
            detailFragment.dataUpdated();
        }
        updateList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from add and edit; the detail page's edit on a tablet also returns
        // here, so it is passed on to the children.
        if (requestCode == AddNewItemActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            updateList();
            callOnActivityResultOnChildFragments(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On tablets the tapped event opens in a new list in detail mode, beside the list.
        if (UiUtils.isTabletDevice(getActivity())) {
            // Tablet path: a new instance of this fragment in detail mode shows the tapped
            // occurrence beside the list, keeping the same node, style, date and toggle setting.
            ActivitiesFragment fragment = new ActivitiesFragment();
            Bundle args = new Bundle();
            args.putSerializable("node", currentNode);
            args.putSerializable("node_style", getFragmentStyle());
            args.putSerializable("node_detail", items.get(position));
            args.putSerializable("preSelectedDate", currentDate);
            args.putBoolean("show_toggle", showToggle);
            fragment.setArguments(args);

            if (isDetail) {
                activity.itemSelected(fragment, false, false, false);
            } else {
                activity.itemSelected(fragment, false, false, true);
            }
        } else {
            // Phone path: the host builds the page that fits the tapped node.
            BaseFragment baseFragment = activity.getFragmentByNode(items.get(position), getFragmentStyle());
            // Coming back, the list opens on the same date.
            getArguments().putSerializable("preSelectedDate", currentDate);
            activity.itemSelected(baseFragment);
        }
    }

    @Override
    public void onRenameClicked(Node node) {
        Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("node", currentNode);
        // The same request as the add button, plus the node to edit and its type, so both share
        // one result path.
        intent.putExtra("editable_node", node);
        intent.putExtra("type", node.getType());
        startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
    }

    @Override
    public void onDeleteClicked(Node node) {
        // The dialog callback receives no node, so it is kept here and in the saved state.
        selectedNode = node;
        // Shown under the tag that onCreateView searches for, so that a recreated fragment sets
        // itself as the listener again.
        ConfirmDialogFragment.newInstanse(getString(R.string.confirm_delete), style, this)
                .show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onConfirmOk() {
        // Only the owner may delete.
        if (selectedNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            // Reached only when the owner id text equals the user's id written as text; for
            // example, owner "42" matches user id 42.
            activity.removeNode(selectedNode);
        } else {
            Toast.makeText(activity, getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling leaves selectedNode as it is; the next delete overwrites it.
     */
    @Override
    public void onConfirmCancel() {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Put in as Serializable, so Node must stay serializable for the state to be saved.
        outState.putSerializable("selectedNode", selectedNode);
        outState.putSerializable("currentDate", currentDate);
    }

    @Override
    public void onToggleLeftButtonClicked() {
        // The month view gets the same node, style, detail node and date, so switching views keeps
        // them.
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.setArguments(createToggleArguments());
        if (isDetail) {
            activity.itemSelected(calendarFragment, false, false, false);
        } else {
            activity.itemSelected(calendarFragment, true, false);
        }
    }

    @Override
    public void onToggleMiddleButtonClicked() {
        TodayFragment todayFragment = new TodayFragment();
        todayFragment.setArguments(createToggleArguments());
        if (isDetail) {
            activity.itemSelected(todayFragment, false, false, false);
        } else {
            activity.itemSelected(todayFragment, true, false);
        }
    }

    @Override
    public void onToggleRightButtonClicked() {
        // We are already here
    }

    @Override
    public void onToggleTodayButtonClicked() {
        // Goes back to today's midnight and rebuilds the list; the toggle is left as it is.
        currentDate = DateUtils.setTimeToMidnight(new Date());
        updateList();
    }

    /**
     * Arguments for the month and day views: node, style, detail node and the chosen date.
     */
    private Bundle createToggleArguments() {
        Bundle args = new Bundle();
        args.putSerializable("node", currentNode);
        args.putSerializable("node_style", getFragmentStyle());
        // Null outside detail mode; this fragment itself treats a missing "node_detail" as not
        // being in detail mode.
        args.putSerializable("node_detail", detailNode);
        args.putSerializable("preSelectedDate", currentDate);
        return args;
    }
}
