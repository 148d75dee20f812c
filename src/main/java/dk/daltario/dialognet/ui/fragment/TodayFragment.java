/*
 * Shows one day's events for the current node in a list, with previous and next buttons that move
 * the day by 24 hours and a three-way toggle whose left and right buttons swap this view for the
 * month or list view. onCreateView picks a normal or a detail layout from the "node_detail"
 * argument. It creates the child toggle, detail and confirm fragments, or after recreation finds
 * them again and reattaches them. It then calls updateList, which rebuilds todayList and a new
 * adapter for currentDate. Row taps, the edit and delete callbacks and the add button all read
 * todayList or currentDate, so those two fields must match what the list shows. The shown day and
 * the node waiting for delete confirmation survive recreation through the saved state.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.adapter.CalendarListAdapter;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.RepeatednessUtils;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Listens to its own list rows, swipe actions, toggle, day buttons and delete dialog, so every
 * callback below is driven by one of those views or child fragments.
 */
public class TodayFragment extends BaseFragment implements
        ListView.OnItemClickListener, ItemAdapter.OnSwipeViewListener,
        ToggleFragment.ToggleListener, View.OnClickListener, ConfirmDialogFragment.ConfirmDialogListener {

    protected List<Node> items = new ArrayList<Node>();
    private ListView list;

    /**
     * Day being shown; updateList passes its midnight on, so its time of day does not change which
     * events are listed.
     */
    private Calendar currentDate;

    private Button previousButton;
    private Button nextButton;
    private TextView selectedDateView;

    /**
     * Elapsed realtime of the last accepted add or rename tap. Both actions share it, so an
     * accepted tap on one blocks the other for 2000 ms.
     */
    private long mLastClickTime;
    private Date preSelectedDate;
    private ViewGroup bottomView;
    private View parent;
    private ToggleFragment toggleFragment;
    /**
     * Event shown beside the list in detail mode. It stays null otherwise and is passed on
     * unchanged to the month and list views.
     */
    private Node detailNode;
    private NodeDetailFragment detailFragment;
    /**
     * Events for currentDate in list order; list row positions index straight into it.
     */
    private List<Node> todayList = new ArrayList<Node>();

    private CalendarListAdapter adapter;
    /**
     * Node picked for deletion. It is kept until the confirm dialog answers and is saved across
     * recreation.
     */
    private Node selectedNode = null;
    private boolean isDetail = false;
    /**
     * Set when the inflated layout tags its calendar root "720dp"; it makes the toggle use its
     * white-bar styling.
     */
    private boolean isLarge = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A node_detail argument selects the detail layout, which holds a child NodeDetailFragment
        // in place of the add bar.
        if (getArguments().get("node_detail") != null) {
            isDetail = true;
            parent = inflater.inflate(R.layout.fragment_today_detail, null);
        } else {
            parent = inflater.inflate(R.layout.fragment_today, null);
        }

        init(getArguments(), inflater);

        currentDate = Calendar.getInstance();

        // Start on the preselected date if one was passed in
        if (getArguments().get("preSelectedDate") != null) {
            preSelectedDate = (Date) getArguments().get("preSelectedDate");
            currentDate.setTime(preSelectedDate);
        }

        if (parent.findViewById(R.id.calendar_root).getTag() != null && parent.findViewById(R.id.calendar_root).getTag().equals("720dp")) {
            isLarge = true;
        }

        // After recreation the child fragments exist again, but the toggle's listener, context and
        // data are plain fields that are not restored. They are found by tag and wired up again,
        // and so is the confirm dialog if it was open.
        if (savedInstanceState != null) {
            // set toggle fragment
            toggleFragment = (ToggleFragment) getChildFragmentManager().findFragmentByTag(ToggleFragment.TAG);
            toggleFragment.setData(Color.parseColor(style.getColor()), getString(R.string.month),
                    getString(R.string.day_view), getString(R.string.list_view), isLarge);
            toggleFragment.setListener(this);
            toggleFragment.setContext(getActivity());
            ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
            if (confirmDialog != null) {
                confirmDialog.setListener(this);
            }

            selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");

            // A saved day takes priority over the preSelectedDate argument read above.
            if (savedInstanceState.getSerializable("currentDate") != null) {
                currentDate = (Calendar) savedInstanceState.getSerializable("currentDate");
            }

            if (isDetail) {
                detailNode = (Node) getArguments().get("node_detail");
                detailFragment = (NodeDetailFragment) getChildFragmentManager().findFragmentByTag("detailFragment");
                // Reuses the restored detail fragment and marks it as shown inside the calendar.
                detailFragment.setNodeAsCalendar();
            } else {
                initBottomView(parent);
                manageBottomView();
            }
        } else {
            // First creation: the toggle is built with this fragment as its listener and placed in
            // its container.
            toggleFragment = ToggleFragment.newInstance(getActivity(),
                    Color.parseColor(style.getColor()),
                    getString(R.string.month), getString(R.string.day_view),
                    getString(R.string.list_view), this, isLarge);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.calendar_toggle_fragment, toggleFragment, ToggleFragment.TAG)
                    .commit();

            if (isDetail) {
                detailNode = (Node) getArguments().get("node_detail");
                detailFragment = (NodeDetailFragment) activity.getFragmentByNode(detailNode, getFragmentStyle());

                // Flags the detail fragment through its own arguments bundle that it sits inside
                // the day view.
                Bundle bundle = detailFragment.getArguments();
                bundle.putBoolean("node_calendar", true);
                detailFragment.setArguments(bundle);

                getChildFragmentManager().beginTransaction()
                        .replace(R.id.detail_fragment, detailFragment, "detailFragment")
                        .commit();
            } else {
                initBottomView(parent);
                manageBottomView();
            }
        }

        // The toggle applies this selection when its view is built, and doing so fires
        // onToggleMiddleButtonClicked, which does nothing here. Without this call the toggle's
        // default of LEFT would fire the left callback and switch to the month view.
        toggleFragment.preselectButton(ToggleFragment.MIDDLE);

        previousButton = (Button) parent.findViewById(R.id.previous_month);
        previousButton.setOnClickListener(this);
        nextButton = (Button) parent.findViewById(R.id.next_month);
        nextButton.setOnClickListener(this);

        selectedDateView = (TextView) parent.findViewById(R.id.current_item);
        selectedDateView.setOnClickListener(null);

        list = (ListView) parent.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        // Rows come only from updateList, so this view with the no-events text appears whenever
        // the shown day has no events.
        list.setEmptyView(createEmptyView(parent));

        if (UiUtils.isTabletDevice(getActivity()) && !isDetail) {
            initParentList(parent, currentNode);
        }

        // Runs last because updateList needs list and updateDayTitle needs selectedDateView.
        updateList();
        updateDayTitle(currentDate);

        return parent;
    }

    /**
     * Adds an add button in the style colour to the bottom bar, which exists only outside detail
     * mode.
     */
    private void initBottomView(View parent) {
        bottomView = (ViewGroup) parent.findViewById(R.id.list_bottom_view);
        bottomView.setOnClickListener(null);

        Button newEventButton = new ButtonShapeClass(getActivity(), getResources().getString(R.string.add), Color.parseColor(style.getColor()));
        newEventButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps within 2000 ms of the last accepted one are ignored. Example: accepted at
                // 10000 ms, a tap at 11500 is dropped, and a tap at 12000 is accepted because
                // 12000 - 10000 is not below 2000.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
                    intent.putExtra("node_style", getFragmentStyle());
                    intent.putExtra("node", currentNode);
                    // The result comes back to onActivityResult, which reloads the list after a
                    // save.
                    startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
                }
            }
        });

        newEventButton.setTextSize(18);
        newEventButton.setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(5),
                UiUtils.dpToPx(40), UiUtils.dpToPx(5));
        bottomView.addView(newEventButton);
    }

    @Override
    public void dataUpdated() {
        // Refreshes the add bar's permission state, passes the update to the detail fragment if
        // there is one, then reloads the shown day.
        super.dataUpdated();

        if (!isDetail) {
            manageBottomView();
        }

        if (detailFragment != null) {
            detailFragment.dataUpdated();
        }
        updateList();
    }

    private View createEmptyView(View parent) {
        ViewGroup emptyView = (ViewGroup) parent.findViewById(R.id.empty_list);
        TextView warningTextView = new TextView(getActivity());
        warningTextView.setText(getString(R.string.no_events));
        emptyView.addView(warningTextView);
        emptyView.setOnClickListener(null);
        return emptyView;
    }

    protected void manageBottomView() {
        // Shows the add bar only when the current user may create events. bottomView is set only
        // outside detail mode, so every caller checks isDetail first.
        if (User.getCurrent().isCanCreateEvent() == true) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list reloads only after a saved add or edit, not after a cancel.
        if (requestCode == AddNewItemActivity.REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {

            updateList();
        }
    }

    private void updateList() {
        // Hands all events of the node and the midnight of the shown day to RepeatednessUtils,
        // then sorts the result by time of day only. Replacing todayList and the adapter together
        // keeps row positions aligned with todayList.
        List<Node> allEvents = getNodeDao().getEvents(currentNode);
        todayList = RepeatednessUtils.generateRepeatableEvents(DateUtils.setTimeToMidnight(currentDate).getTime(), allEvents, true);
        Collections.sort(todayList, NodeUtils.timeOnlyComparator);

        adapter = new CalendarListAdapter(activity, todayList, getEventDao(), style, this, isDetail);
        list.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(previousButton)) {
            previousDay();
        } else if (view.equals(nextButton)) {
            nextDay();
        }
    }

    public void backToCurrentDay() {
        // Resets to the present moment; the time part does not matter because updateList works
        // from midnight.
        currentDate = Calendar.getInstance();
        updateDayTitle(currentDate);
        updateList();
    }

    public void nextDay() {
        // Moves by 24 hours, not by a calendar day. Example: 10:00 on the 5th becomes 10:00 on the
        // 6th when the clock does not change in between.
        currentDate.add(Calendar.HOUR, 24);
        updateDayTitle(currentDate);
        updateList();
    }

    public void previousDay() {
        currentDate.add(Calendar.HOUR, -24);
        updateDayTitle(currentDate);
        updateList();
    }

    private void updateDayTitle(Calendar calendar) {
        // Formats the day with the pattern "cccc dd" and upper-cases it for the header.
        selectedDateView.setText(DateUtils.dateToString(calendar.getTime(), "cccc dd").toUpperCase());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On tablets the tapped event opens in a new TodayFragment in detail mode, so the day list
        // stays beside it. It carries the day shown.
        if (UiUtils.isTabletDevice(getActivity())) {
            TodayFragment todayFragment = new TodayFragment();
            Bundle args = new Bundle();
            args.putSerializable("node", currentNode);
            args.putSerializable("node_style", getFragmentStyle());
            // position indexes todayList because the adapter was built from that list.
            args.putSerializable("node_detail", todayList.get(position));
            args.putSerializable("preSelectedDate", currentDate.getTime());
            todayFragment.setArguments(args);

            // Only the last flag differs between detail and normal mode; the activity decides what
            // the flags mean.
            if (isDetail) {
                activity.itemSelected(todayFragment, false, false, false);
            } else {
                activity.itemSelected(todayFragment, false, false, true);
            }
        } else {
            BaseFragment baseFragment = activity.getFragmentByNode(todayList.get(position), getFragmentStyle());
            // Setting the arguments
            getArguments().putSerializable("preSelectedDate", currentDate.getTime());
            activity.itemSelected(baseFragment);
        }
    }

    @Override
    public void onRenameClicked(Node node) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
        } else {
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
            intent.putExtra("node_style", getFragmentStyle());
            intent.putExtra("node", currentNode);
            intent.putExtra("editable_node", node);
            intent.putExtra("type", node.getType());
            startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
        }
    }

    @Override
    public void onDeleteClicked(Node node) {
        // The node is stored because the dialog answers through onConfirmOk, which takes no node.
        this.selectedNode = node;
        ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), style, TodayFragment.this).show(TodayFragment.this.getChildFragmentManager(), "ConfirmDialogFragment");
    }

    @Override
    public void onConfirmOk() {
        // Deletes only when the node's owner id string equals the current user's id turned into a
        // string; otherwise it shows a no-permission toast.
        if (selectedNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
            activity.removeNode(selectedNode);
        } else {
            Toast.makeText(activity, getResources().getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfirmCancel() {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreateView; currentDate is stored as a serialized
        // Calendar.
        outState.putSerializable("selectedNode", selectedNode);
        outState.putSerializable("currentDate", currentDate);
    }

    // Toggle listener methods
    @Override
    public void onToggleLeftButtonClicked() {
        // Switches to the month view, passing on node, style, detail node and the day shown.
        // Detail mode uses different navigation flags.
        CalendarFragment calendarFragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putSerializable("node", currentNode);
        args.putSerializable("node_style", getFragmentStyle());
        args.putSerializable("node_detail", detailNode);
        args.putSerializable("preSelectedDate", currentDate.getTime());
        calendarFragment.setArguments(args);

        if (isDetail) {
            activity.itemSelected(calendarFragment, false, false, false);
        } else {
            activity.itemSelected(calendarFragment, true, false);
        }
    }

    @Override
    public void onToggleMiddleButtonClicked() {
        // We are already here
    }

    @Override
    public void onToggleRightButtonClicked() {
        // Mirrors onToggleLeftButtonClicked, with the list view as the target.
        ActivitiesFragment fragment = new ActivitiesFragment();
        Bundle args = new Bundle();
        args.putSerializable("node", currentNode);
        args.putSerializable("node_style", getFragmentStyle());
        args.putSerializable("node_detail", detailNode);
        args.putSerializable("preSelectedDate", currentDate.getTime());
        fragment.setArguments(args);

        if (isDetail) {
            activity.itemSelected(fragment, false, false, false);
        } else {
            activity.itemSelected(fragment, true, false);
        }
    }

    @Override
    public void onToggleTodayButtonClicked() {
        backToCurrentDay();
    }

}
