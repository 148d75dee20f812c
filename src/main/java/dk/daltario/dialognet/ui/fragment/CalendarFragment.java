/*
 * Shows a month calendar of a node's events, with a list of the selected day's items below it.
 * onCreateView picks a plain or detail layout, attaches a toggle child fragment (and a detail
 * child fragment in detail mode), and builds an InfiniteViewPager whose pages are month grids. A
 * grid tap arrives in dateInGridViewSelected, which records the day, reloads the list and may step
 * the pager one month. State shared across methods: calendar (the displayed month),
 * preSelectedDate (the chosen day) and pagerAdapter, whose Integer indicator is the month offset
 * from the current month.
 */
package dk.daltario.dialognet.ui.fragment;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.ui.view.CalendarGridView;
import dk.daltario.dialognet.ui.view.infiniteviewpager.view.InfinitePagerAdapter;
import dk.daltario.dialognet.ui.view.infiniteviewpager.view.InfiniteViewPager;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.RepeatednessUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarFragment extends BaseFragment implements View.OnClickListener, CalendarGridView.CalendarGridViewListener, AdapterView.OnItemClickListener, ToggleFragment.ToggleListener, ItemAdapter.OnSwipeViewListener, ConfirmDialogFragment.ConfirmDialogListener {

	private ListView list;
	private GregorianCalendar calendar;
	private TextView selectedDateView;
	private Button previousButton;
	private Button nextButton;
	private Node selectedNode = null;
	private InfiniteViewPager viewPager;
	private CalendarInfinitePagerAdapter pagerAdapter;

	private TextView dayTextView;
	private TextView weekTextView;
	private List<Node> allEvents = new ArrayList<Node>();
	private List<Node> items = new ArrayList<Node>();
	private Map<Integer, View> model = new HashMap<Integer, View>();
	public static final String TAG = "CalendarFragment";
	private Date preSelectedDate = null;
	private boolean isExpanded = false;
	private ToggleFragment toggleFragment;
	private boolean isLarge = false;
	private ImageView arrow;
	private Button bottomButton;
	private ViewGroup bottomView;
	private boolean isDetail = false;
	private Node detailNode;
	private NodeDetailFragment detailFragment;
	private View parent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init receives the arguments and inflater before the layout is chosen and before any
		// later step here runs.
		init(getArguments(), inflater);
		// view template depends on this flag, it should be set first
		if (getArguments().get("node_detail") != null) {
			isDetail = true;
			parent = inflater.inflate(R.layout.fragment_calendar_month_detail, null);
		} else {
			parent = inflater.inflate(R.layout.fragment_calendar, null);
			initBottomView(parent);
			manageBottomView();
		}

		// layouts for screens of 720dp and wider are tagged "720dp"
		if (parent.findViewById(R.id.calendar_root).getTag() != null && parent.findViewById(R.id.calendar_root).getTag().equals("720dp")) {
			isLarge = true;
		}
		// setting current calendar
		calendar = new GregorianCalendar();
		calendar.setTimeInMillis(DateUtils.getCurrentTime());
		// By default the selected day is today with the time cleared to midnight.
		preSelectedDate = DateUtils.setTimeToMidnight(calendar).getTime();

		// A caller-supplied date replaces both the selected day and the displayed month. The phone
		// branch of onItemClick writes this key into this fragment's own arguments, so returning
		// from a node screen reopens on the same day.
		if (getArguments().get("preSelectedDate") != null) {
			preSelectedDate = (Date) getArguments().get("preSelectedDate");
			calendar.setTime(preSelectedDate);
		}
		// On recreation the child fragments come back by tag, and their data and listeners are set
		// again on the restored instances here.
		if (savedInstanceState != null) {
			toggleFragment = (ToggleFragment) getChildFragmentManager().findFragmentByTag("toggleFragment");
			toggleFragment.setData(Color.parseColor(style.getColor()), getString(R.string.month), getString(R.string.day_view), getString(R.string.list_view), isLarge);
			toggleFragment.setListener(this);
			toggleFragment.setContext(getActivity());
			// restore listener
			ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
			if (confirmDialog != null) {
				confirmDialog.setListener(this);
			}
			selectedNode = (Node) savedInstanceState.getSerializable("selectedNode");
			// The saved calendar wins over the month computed from the arguments above.
			if (savedInstanceState.getSerializable("calendar") != null) {
				calendar = (GregorianCalendar) savedInstanceState.getSerializable("calendar");
			}
			if (isDetail) {
				detailNode = (Node) getArguments().get("node_detail");
				detailFragment = (NodeDetailFragment) getChildFragmentManager().findFragmentByTag("detailFragment");
				detailFragment.setNodeAsCalendar();
			}
		} else {
			// First creation: the toggle is built and committed into its container under the tag
			// that the restore branch looks up.
			toggleFragment = ToggleFragment.newInstance(getActivity(), Color.parseColor(style.getColor()), getString(R.string.month), getString(R.string.day_view), getString(R.string.list_view), this, isLarge);

			getChildFragmentManager().beginTransaction().replace(R.id.calendar_toggle_fragment, toggleFragment, "toggleFragment").commit();
			if (isDetail) {
				detailNode = (Node) getArguments().get("node_detail");
				detailFragment = (NodeDetailFragment) activity.getFragmentByNode(detailNode, getFragmentStyle());

				// The node_calendar flag is added to the detail fragment's existing arguments
				// before it is committed under the detailFragment tag.
				Bundle bundle = detailFragment.getArguments();
				bundle.putBoolean("node_calendar", true);
				detailFragment.setArguments(bundle);
				getChildFragmentManager().beginTransaction().replace(R.id.detail_fragment, detailFragment, "detailFragment").commit();
			}
		}

		// LEFT is the month button.
		toggleFragment.preselectButton(ToggleFragment.LEFT);

		allEvents = getNodeDao().getEvents(currentNode);
		initViews(parent);
		// On tablets outside detail mode the parent list is shown. In landscape on layouts not
		// tagged 720dp, an arrow collapses or reopens the month pager.
		if (UiUtils.isTabletDevice(getActivity()) && !isDetail) {
			initParentList(parent, currentNode);
			if (UiUtils.isLandscape(getActivity())) {
				if (!isLarge) {
					arrow = (ImageView) parent.findViewById(R.id.swipe_arrow);
					if (arrow != null) {
						arrow.setColorFilter(ValidationUtils.validateColor(style.getColor()) ? Color.parseColor(style.getColor()) : getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY);
						arrow.setOnClickListener(new DialogNetClickListener() {

							@Override
							public void onViewClick(View v) {
								// isExpanded is read before scaleView flips it. True means the
								// pager area is currently at zero height, so the up icon is set
								// and the area reopens.
								if (isExpanded) {
									arrow.setColorFilter(ValidationUtils.validateColor(style.getColor()) ? Color.parseColor(style.getColor()) : getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY);
									arrow.setImageResource(R.drawable.ic_swipe_arrow_up);
								} else {
									arrow.setColorFilter(ValidationUtils.validateColor(style.getColor()) ? Color.parseColor(style.getColor()) : getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY);
									arrow.setImageResource(R.drawable.ic_swipe_arrow_down);
								}
								scaleView();
							}
						});
					}
				}
			}
		}
		updateSelectedMonth(calendar);

		// Start-up goes through the same path as a grid tap on calendar's date: it selects the
		// day, loads its items and syncs the pager.
		dateInGridViewSelected(calendar.getTime(), null);
		return parent;
	}

	private void initViews(View parent) {
		previousButton = (Button) parent.findViewById(R.id.previous_month);
		previousButton.setOnClickListener(this);
		nextButton = (Button) parent.findViewById(R.id.next_month);
		nextButton.setOnClickListener(this);
		selectedDateView = (TextView) parent.findViewById(R.id.current_item);

		viewPager = (InfiniteViewPager) parent.findViewById(R.id.infinite_viewpager);
		// Keeps calendar in step when the user swipes between month pages.
		viewPager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(Object currentData, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(Object currentData) {
				// calendar is rebuilt from the current time plus the page offset, e.g. offset -2
				// gives two months back. Its day of month becomes today's day, not the selected
				// one.
				calendar.setTimeInMillis(DateUtils.getCurrentTime());
				calendar.add(GregorianCalendar.MONTH, (Integer) currentData);
				updateSelectedMonth(calendar);
			}
		});
		// The pager starts on the month calendar shows, not necessarily the current month.
		int diff = getCalendarInitState();
		pagerAdapter = new CalendarInfinitePagerAdapter(diff);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnRestoreListener(new InfiniteViewPager.OnPagerRestoreListener() {
			
			@Override
			public void onPageRestored(Integer currentIndicator, long selectedDate) {
				calendar.setTimeInMillis(selectedDate);
				updateSelectedMonth(calendar);
				preSelectedDate = new Date(selectedDate);
				showData(preSelectedDate);
			}
		});

		dayTextView = (TextView) parent.findViewById(R.id.calendar_title_day);
		weekTextView = (TextView) parent.findViewById(R.id.calendar_title_week);
		list = (ListView) parent.findViewById(R.id.list);

		list.setOnItemClickListener(this);
	}

	private void setCurrentMonth() {
		// Unlike onCreateView, the time of day is not cleared here. initViews then creates a new
		// adapter at offset 0, because calendar is now the current month.
		calendar.setTimeInMillis(DateUtils.getCurrentTime());
		preSelectedDate = calendar.getTime();
		initViews(parent);
		updateSelectedMonth(calendar);
		dateInGridViewSelected(calendar.getTime(), null);
	}

	protected void initBottomView(View parent) {
		bottomView = (ViewGroup) parent.findViewById(R.id.list_bottom_view);
		bottomView.setOnClickListener(null);
		bottomView.setVisibility(View.VISIBLE);
		// The button uses the default application color when the style has no color.
		bottomButton = new ButtonShapeClass(getActivity(), getResources().getString(R.string.add), TextUtils.isEmpty(style.getColor()) ? getResources().getColor(R.color.default_application_color) : Color.parseColor(style.getColor()));
		bottomButton.setOnClickListener(new DialogNetClickListener() {

			@Override
			public void onViewClick(View v) {
				// The new item screen gets the node and style; its result comes back in
				// onActivityResult under REQUEST_CODE.
				Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
				intent.putExtra("node_style", getFragmentStyle());
				intent.putExtra("node", currentNode);
				startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
			}
		});
		bottomButton.setTextSize(18);
		bottomButton.setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(5), UiUtils.dpToPx(40), UiUtils.dpToPx(5));
		bottomView.addView(bottomButton);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void scaleView() {
		isExpanded = !isExpanded;

		ValueAnimator valueAnimator = null;
		if (isExpanded) {
			valueAnimator = ValueAnimator.ofInt(UiUtils.dpToPx(240), 0);
		} else {
			valueAnimator = ValueAnimator.ofInt(0, UiUtils.dpToPx(240));
		}
		valueAnimator.setDuration(600 + 100);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				ViewGroup parent = (ViewGroup) viewPager.getParent();
				parent.getLayoutParams().height = value.intValue();
				parent.requestLayout();
			}
		});
		valueAnimator.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results from the add or edit screen are handled; cancellations and other
		// request codes change nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case AddNewItemActivity.REQUEST_CODE:
				// A fresh adapter at the displayed month's offset makes new grids rebuild, so they
				// can show the changed events; the selected day is then reloaded and the result
				// passed to child fragments.
				int diff = getCalendarInitState();
				pagerAdapter = new CalendarInfinitePagerAdapter(diff);
				viewPager.setAdapter(pagerAdapter);
				dateInGridViewSelected(preSelectedDate, null);
				callOnActivityResultOnChildFragments(this, requestCode, resultCode, data);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the month distance from now to calendar. Example: current month index 2 and calendar
	 * a year later at month index 0 give (1 * 12) + (0 - 2) = 10.
	 */
	private int getCalendarInitState() {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		int selectedYear = calendar.get(Calendar.YEAR);
		int diffYear = (selectedYear - currentYear) * 12;

		int selectedMonth = calendar.get(Calendar.MONTH);
		int currentMonth = cal.get(Calendar.MONTH);
		int diffMonth = selectedMonth - currentMonth;

		return diffYear + diffMonth;
	}

	/**
	 * Steps the pager one month when the tapped date falls in a neighbouring month, e.g. a grid
	 * cell from the next or previous month.
	 */
	private void updateGridView(Date date) {
		int currentMonth = calendar.get(Calendar.MONTH);

		GregorianCalendar selectedCalendar = new GregorianCalendar(DateUtils.getLocale());
		selectedCalendar.setTime(date);
		int selectedMonth = selectedCalendar.get(Calendar.MONTH);

		// Later month: same year with a higher month index, or a later year with a lower index.
		// Example: calendar in December (11), tapped date in January (0) of the next year, so 11 >
		// 0 with a greater year calls nextMonth.
		if ((currentMonth < selectedMonth && selectedCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) || currentMonth > selectedMonth && selectedCalendar.get(Calendar.YEAR) > calendar.get(Calendar.YEAR)) {
			nextMonth();
		} else if ((currentMonth > selectedMonth && selectedCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) || currentMonth < selectedMonth && selectedCalendar.get(Calendar.YEAR) < calendar.get(Calendar.YEAR)) {
			previousMonth();
		}
	}

	private void updateSelectedMonth(Calendar calendar) {
		// "LLLL y" gives the stand-alone month name and year, shown in upper case.
		selectedDateView.setText(DateUtils.dateToString(calendar.getTime(), "LLLL y").toUpperCase());
	}

	private void updateSelectedDay(Calendar cal) {
		dayTextView.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
		// The weekday name uses DateUtils' locale, not the device default.
		weekTextView.setText(String.valueOf(cal.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, DateUtils.getLocale())));
	}

	@Override
	public void onClick(View v) {
		if (v.equals(previousButton)) {
			previousMonth();
		} else if (v.equals(nextButton)) {
			nextMonth();
		}
	}

	/**
	 * The pager indicator and calendar must move together, because updateGridView and
	 * getCalendarInitState compare against calendar.
	 */
	public void nextMonth() {

		viewPager.setCurrentIndicator(pagerAdapter.getNextIndicator());
		calendar.add(GregorianCalendar.MONTH, 1);
		updateSelectedMonth(calendar);
	}

	public void previousMonth() {
		viewPager.setCurrentIndicator(pagerAdapter.getPreviousIndicator());
		calendar.add(GregorianCalendar.MONTH, -1);
		updateSelectedMonth(calendar);
	}

	@Override
	public void dateInGridViewSelected(Date date, List<Node> events) {
		// preSelectedDate is set first so that any grid created while updateGridView changes month
		// marks the new day. The events argument is not used; showData reloads from the DAO.
		preSelectedDate = date;
		pagerAdapter.setCurrentDate(date.getTime());
		showData(date);
		updateGridView(date);
	}

	private void showData(Date date) {

		// The selected day's header comes first, then the list built from stored children plus
		// generated repeats.
		Calendar eventCalendar = new GregorianCalendar();
		eventCalendar.setTime(date);
		updateSelectedDay(eventCalendar);

		items = getNodeDao().getAllChildByDay(currentNode, date);
		allEvents = getNodeDao().getEvents(currentNode);

		/*
		 * Generate recurrent events using list of all available events for that
		 * specific day.
		 */
		for (Node event : RepeatednessUtils.generateRepeatableEvents(date, allEvents)) {
			items.add(event);
		}
		// The HashSet drops duplicates, as judged by Node's equals and hashCode, for example a
		// stored item that was also generated as a repeat; it also loses order, hence the sort
		// after it.
		Set<Node> nodeSet = new HashSet<Node>(items);
		items = new ArrayList<Node>(nodeSet);
		// sort by time of day
		Collections.sort(items, NodeUtils.timeOnlyComparator);

		// The adapter is only replaced while the fragment has an activity.
		if (activity != null) {
			CalendarListAdapter adapter = new CalendarListAdapter(activity, items, getEventDao(), style, this, isDetail);
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// On tablets the tapped item opens in a new CalendarFragment in detail mode with the same
		// day. The last flag passed to itemSelected is false from detail mode and true otherwise.
		if (UiUtils.isTabletDevice(getActivity())) {
			CalendarFragment calendarFragment = new CalendarFragment();
			Bundle args = new Bundle();
			args.putSerializable("node", currentNode);
			args.putSerializable("node_style", getFragmentStyle());
			args.putSerializable("node_detail", items.get(position));
			args.putSerializable("preSelectedDate", preSelectedDate);

			calendarFragment.setArguments(args);
			if (isDetail) {
				activity.itemSelected(calendarFragment, false, false, false);
			} else {
				activity.itemSelected(calendarFragment, false, false, true);
			}
		} else {
			// On phones the item opens in its own fragment, and the day is stored in this
			// fragment's arguments so onCreateView reselects it on return.
			BaseFragment baseFragment = activity.getFragmentByNode(items.get(position), getFragmentStyle());
			getArguments().putSerializable("preSelectedDate", preSelectedDate);
			activity.itemSelected(baseFragment);
		}
	}

	@Override
	public void dataUpdated() {
		super.dataUpdated();
		if (!isDetail) {
			manageBottomView();
		}
		if (detailFragment != null) {
			detailFragment.dataUpdated();
		}
		allEvents = getNodeDao().getEvents(currentNode);
		
		// A new adapter keeps the offset of the displayed month, as in onActivityResult, and the
		// selected day is kept.
		pagerAdapter = new CalendarInfinitePagerAdapter(getCalendarInitState());
		viewPager.setAdapter(pagerAdapter);
		dateInGridViewSelected(preSelectedDate, null);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onToggleLeftButtonClicked() {}

	@Override
	public void onToggleMiddleButtonClicked() {
		// The day view gets the node, style, detail node and selected day, so it opens on the same
		// date.
		TodayFragment todayFragment = new TodayFragment();
		Bundle args = new Bundle();
		args.putSerializable("node", currentNode);
		args.putSerializable("node_style", getFragmentStyle());
		args.putSerializable("node_detail", detailNode);
		args.putSerializable("preSelectedDate", preSelectedDate);
		todayFragment.setArguments(args);
		if (isDetail) {
			activity.itemSelected(todayFragment, false, false, false);
		} else {
			activity.itemSelected(todayFragment, true, false);
		}
	}

	@Override
	public void onToggleRightButtonClicked() {
		// Same arguments as the day view, sent to the list view.
		ActivitiesFragment fragment = new ActivitiesFragment();
		Bundle args = new Bundle();
		args.putSerializable("node", currentNode);
		args.putSerializable("node_style", getFragmentStyle());
		args.putSerializable("node_detail", detailNode);
		args.putSerializable("preSelectedDate", preSelectedDate);
		fragment.setArguments(args);

		if (isDetail) {
			activity.itemSelected(fragment, false, false, false);
		} else {
			activity.itemSelected(fragment, true, false);
		}
	}

	@Override
	public void onToggleTodayButtonClicked() {
		setCurrentMonth();
	}

	@Override
	public void onRenameClicked(Node node) {
		// Editing reuses the add screen's request code, so a successful edit refreshes the
		// calendar the same way as an add.
		Intent intent = new Intent(getActivity(), AddNewItemActivity.class);
		intent.putExtra("node_style", getFragmentStyle());
		intent.putExtra("node", currentNode);
		intent.putExtra("editable_node", node);
		intent.putExtra("type", node.getType());
		startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
	}

	@Override
	public void onDeleteClicked(Node node) {
		// The node is kept in a field, saved in onSaveInstanceState and read again in
		// onCreateView, so onConfirmOk still finds it after the dialog survives recreation.
		selectedNode = node;
		ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), style, this).show(getChildFragmentManager(), "ConfirmDialogFragment");
	}

	@Override
	public void onConfirmOk() {
		// Deletion only goes ahead when the node's owner id string equals the current user's id
		// written as a string; otherwise a no-permission toast is shown.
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
		outState.putSerializable("selectedNode", selectedNode);
		outState.putSerializable("calendar", calendar);
		outState.putBoolean("isDetail", isDetail);
	}

	private void manageBottomView() {
		// manage NEW EVENT button
		if (currentNode.isReadOnly() || !User.getCurrent().isCanCreateEvent()) {
			bottomView.setVisibility(View.GONE);
		} else {
			bottomView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Pages are keyed by month offset from the current month: 0 is this month, -1 the previous and
	 * +1 the next.
	 */
	private class CalendarInfinitePagerAdapter extends InfinitePagerAdapter<Integer>{


		public CalendarInfinitePagerAdapter(Integer initValue) {
			super(initValue);
		}

		@Override
		public ViewGroup instantiateItem(Integer integer) {
			// Each new grid marks preSelectedDate, or calendar's date at midnight when no day is
			// chosen, and reports taps back to this fragment. It is recorded in model under its
			// offset.
			CalendarGridView calendarGridView = new CalendarGridView(getActivity(), style, currentNode);
			if (preSelectedDate != null) {
				calendarGridView.setSelectedDate(preSelectedDate);
			} else {
				calendarGridView.setSelectedDate(DateUtils.setTimeToMidnight(calendar).getTime());
			}
			calendarGridView.setGridOnClickListener(CalendarFragment.this);
			calendarGridView.setItem(integer);
			model.put(integer, calendarGridView);
			return calendarGridView;
		}

		@Override
		public void setCurrentIndicator(Integer currentIndicator) {
			super.setCurrentIndicator(currentIndicator);
		}

		@Override
		public int getCurrent() {
			return super.getCurrent();
		}

		@Override
		public void setCurrentDate(long currentDate) {
			super.setCurrentDate(currentDate);
		}

		@Override
		public long getCurrentDate() {
			return super.getCurrentDate();
		}

		@Override
		public Integer getNextIndicator() {
			// Next and previous are plain offset arithmetic, e.g. from offset 3 they give 4 and 2.
			return getCurrentIndicator() + 1;
		}

		@Override
		public Integer getPreviousIndicator() {
			return getCurrentIndicator() - 1;
		}

		@Override
		public String getStringRepresentation(Integer currentIndicator) {
			// Offsets are turned into decimal strings and parsed back, so -3 becomes "-3" and then
			// -3 again.
			return String.valueOf(currentIndicator);
		}

		@Override
		public Integer convertToIndicator(String representation) {
			return Integer.valueOf(representation);
		}

	}
}
