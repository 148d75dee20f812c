/*
 * Shows a day pager above a row of seven day items for the Monday-to-Sunday week that contains the
 * selected date. preSelectedDate holds the current selection. Page swipes, taps on a day item and
 * pager restores all update it and rebuild the week row through updateWeekItems. Swipes and taps
 * also push the date into MealPlanPagerAdapter. Pager indices are day offsets from today, so a
 * tapped date is turned back into an offset before the indicator moves.
 */
package dk.daltario.dialognet.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.ui.adapter.MealPlanPagerAdapter;
import dk.daltario.dialognet.ui.view.MealPlanItemView;
import dk.daltario.dialognet.ui.view.infiniteviewpager.view.InfiniteViewPager;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MealPlanFragment extends BaseFragment implements MealPlanItemView.MealPlanItemListener {

	private InfiniteViewPager viewPager;
	private LinearLayout weekItemsView;
	private TextView currentDateTextView;
	private Date preSelectedDate;

	private MealPlanPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_meal_plan, null);
		super.init(getArguments(), inflater);
		// The selection starts at today, including the current clock time, which the later date
		// arithmetic carries along.
		preSelectedDate = new Date();
		currentDateTextView = (TextView) parent.findViewById(R.id.date);

		viewPager = (InfiniteViewPager) parent.findViewById(R.id.infinite_viewpager);
		pagerAdapter = new MealPlanPagerAdapter(0, currentNode, this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnRestoreListener(new InfiniteViewPager.OnPagerRestoreListener() {
			@Override
			public void onPageRestored(Integer index, long date) {
				preSelectedDate = new Date(date);
				updateWeekItems(preSelectedDate);
			}
		});

		// DAY_OF_WEEK counts Sunday as 1 and Saturday as 7. On a Wednesday the bound is 1+14-4 =
		// 11 and on a Sunday it is 14; either way that offset from today lands on the Sunday
		// ending the week after next, in a Monday-first week.
		viewPager.setScrollLimit(0, 1 + 14 - new GregorianCalendar().get(Calendar.DAY_OF_WEEK));
		viewPager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {

			@Override
			public void onPageSelected(Object index) {
				Calendar calendar = new GregorianCalendar();
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				// The index is a signed day offset from now, so index 3 gives the date three days
				// ahead at the current clock time; setFirstDayOfWeek has no effect on this
				// addition.
				calendar.add(Calendar.DAY_OF_YEAR, (Integer) index);
				preSelectedDate = calendar.getTime();
				pagerAdapter.setCurrentDate(preSelectedDate.getTime());
				updateWeekItems(calendar.getTime());
			}

			@Override
			public void onPageScrolled(Object index, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		weekItemsView = (LinearLayout) parent.findViewById(R.id.weekItems);
		updateWeekItems(preSelectedDate);
		return parent;
	}

	private void updateWeekItems(Date date) {
		weekItemsView.removeAllViews();
		for (int day = 0; day < 7; day++) {
			MealPlanItemView weekItemView = new MealPlanItemView(getActivity());
			weekItemView.setListener(this);
			// isSelectedDay also rewrites the header when it finds the matching day. The node
			// color is used only when ValidationUtils accepts it; otherwise the default
			// application color is used.
			weekItemView
					.setDate(
							getDateOfWeek(date, day),
							isSelectedDay(date, day),
							ValidationUtils.validateColor(currentNode.getColor()) ? Color.parseColor(currentNode.getColor())
									: NodeStyle.default_application_color);
			// Width 0 with weight 1 makes the seven items share the row width equally.
			weekItemView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			weekItemsView.addView(weekItemView);
		}
	}

	private boolean isSelectedDay(Date choosedDate, int day) {
		Date iteratedDate = getDateOfWeek(choosedDate, day);
		// The comparison is by calendar day, so the clock time carried in both dates does not
		// matter.
		boolean selected = DateUtils.areDaysEquals(iteratedDate.getTime(), choosedDate.getTime());
		if (selected) {
			Calendar calendar = new GregorianCalendar(DateUtils.getLocale());
			calendar.setTime(iteratedDate);
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			String dateString = DateUtils.dateToString(calendar.getTime(), "MMMM yyyy");
			currentDateTextView.setText(("uge " + calendar.get(Calendar.WEEK_OF_YEAR) + ", " + dateString).toUpperCase());
		}
		return selected;
	}

	/**
	 * Keeps the time of day of choosedDate. It jumps to the Monday of that week, then adds day:
	 * day 0 is Monday and day 6 is Sunday.
	 */
	private Date getDateOfWeek(Date choosedDate, int day) {
		Calendar calendar = new GregorianCalendar();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(choosedDate);
		// Because firstDayOfWeek is set first, a Sunday resolves to the Monday six days earlier
		// rather than to the following Monday.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		calendar.add(Calendar.DAY_OF_WEEK, day);
		return calendar.getTime();
	}

	@Override
	public void onDaySelected(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		updateWeekItems(date);

		preSelectedDate = date;
		pagerAdapter.setCurrentDate(date.getTime());
		// Each value counts whole 86,400,000 ms days since the epoch in UTC, so their difference
		// is the pager offset; a date two days ahead gives 2.
		int selectedDay = (int) ((date.getTime()) / (24 * 3600 * 1000));
		int currentDay = (int) ((new Date().getTime()) / (24 * 3600 * 1000));

		viewPager.setCurrentIndicator(selectedDay - currentDay);
	}

	public void nodeSelected(Node node) {
		// The adapter gets the selected date before the node's fragment replaces this screen.
		pagerAdapter.setCurrentDate(preSelectedDate.getTime());
		BaseFragment fragmentByNode = activity.getFragmentByNode(node, getFragmentStyle());
		activity.itemSelected(fragmentByNode);
	}
}
