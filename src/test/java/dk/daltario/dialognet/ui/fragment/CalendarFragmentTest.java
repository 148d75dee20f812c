/*
 * Checks the month grid, the day list under it, month navigation, add-button rights and the tablet
 * layout. Dates are computed from the device's today, so expectations shift with the calendar.
 * Static helpers give midnight timestamps, the expected month title and the pager page on screen;
 * other tests reuse them. cells() maps each laid-out grid cell's day to its view, and it must be
 * re-read after any navigation because the page views are rebuilt.
 */
package dk.daltario.dialognet.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.CalendarItem;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CalendarFragmentTest extends JobTest {
    /**
     * Danish locale used to format dates the way the app shows them; other test classes import it.
     */
    static final Locale DA = new Locale("da", "DK");

    /** Midnight, days from today. */
    static long day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String month(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        // The title line expected for the month that is months from now, using the standalone
        // Danish month name and the year, upper-cased.
        return "[current_item] TextView: " + new SimpleDateFormat("LLLL y", DA).format(c.getTime()).toUpperCase();
    }

    /** The page of the pager that is on screen. */
    static View page(View pager) {
        for (int i = 0; i < ((ViewPager) pager).getChildCount(); i++) {
            if (((ViewPager) pager).getChildAt(i).getLeft() == pager.getScrollX()) {
                return ((ViewPager) pager).getChildAt(i);
            }
        }
        return null;
    }

    /** The cells of the month page on screen, by their day. */
    private Map<Long, View> cells(GridView[] grid) {
        grid[0] = (GridView) ((ViewGroup) page(phone.find("infinite_viewpager"))).getChildAt(0);
        Map<Long, View> cells = new LinkedHashMap<>();
        for (int i = 0; i < grid[0].getChildCount(); i++) {
            cells.put(((CalendarItem) grid[0].getItemAtPosition(i)).getTime(), grid[0].getChildAt(i));
        }
        return cells;
    }

    private static boolean marked(View cell) {
        // A day counts as marked when its day_point dot is visible.
        return cell.findViewById(R.id.day_point).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theMonthMarksEventDaysAndATappedDayListsItsEventsWithItsRepeats() {
        loginAsStaff();
        String screen = run("tap Kalender");
        assertTrue(screen, screen.contains(month(0)));
        // Today: the weekly and the monthly event, both repeats of earlier starts.
        assertTrue(screen, screen.contains("[calendar_title] TextView: Gymnastik\n[event_sync]")
                && screen.contains("[calendar_title] TextView: Fødselsdagskaffe"));

        GridView[] grid = new GridView[1];
        Map<Long, View> cells = cells(grid);
        assertTrue(marked(cells.get(day(0))));
        // The weekly event a week off either way is marked; Banko (+1) is, nothing on day +2 is.
        long repeat = cells.containsKey(day(7)) ? day(7) : day(-7);
        assertTrue(marked(cells.get(repeat)));
        // Near a month's end, day +2 may fall outside the grid. The test then skips the check that
        // Banko's day is marked and the following empty day is not.
        if (cells.containsKey(day(2))) {
            assertTrue(marked(cells.get(day(1))));
            assertFalse(marked(cells.get(day(2))));
        }

        // Stepping forward and back must return to the current month's title.
        assertTrue(run("tap next_month").contains(month(1)));
        assertTrue(run("tap previous_month").contains(month(0)));

        // The map is rebuilt because month navigation replaced the page views; views from the
        // earlier map would no longer be on screen.
        View cell = cells(grid).get(repeat);
        int position = grid[0].getPositionForView(cell);
        // Clicks the repeat's cell through the grid with its own position and id, as a tap on that
        // day would.
        grid[0].performItemClick(cell, position, grid[0].getItemIdAtPosition(position));
        // The day title shows only the day of the month, e.g. "14" for the 14th.
        String day = "[calendar_title_day] TextView: " + new SimpleDateFormat("d", DA).format(new Date(repeat));
        screen = run("show");
        assertTrue(screen, screen.contains(day) && screen.contains("[calendar_title] TextView: Gymnastik"));
        // Only the tapped day's events are listed, so today's monthly event is absent.
        assertFalse(screen, screen.contains("Fødselsdagskaffe"));

        assertTrue(run("tap Gymnastik").contains("[nav_bar_title] TextView: Gymnastik"));
        screen = run("back");
        // Opening the event and coming back keeps the tapped day selected.
        assertTrue(screen, screen.contains(day) && screen.contains("[calendar_title] TextView: Gymnastik"));

        run("tap " + text(R.string.add));
        assertEquals(AddNewItemActivity.class, current().getClass());
    }

    @Test
    public void theSameMonthAYearOnMarksNoDaySelected() {
        loginAsStaff();
        run("tap Kalender");
        // Twelve steps forward land on the same month a year on. Every grid item, not just the
        // laid-out ones, must be unselected, even the cell with today's day number.
        for (int i = 0; i < 12; i++) {
            run("tap next_month");
        }
        assertTrue(phone.screen().contains(month(12)));
        GridView[] grid = new GridView[1];
        cells(grid);
        for (int i = 0; i < grid[0].getCount(); i++) {
            assertFalse(((CalendarItem) grid[0].getItemAtPosition(i)).isSelected());
        }
    }

    @Test
    public void aDataUpdateKeepsTheGridOnTheMonthItsTitleNames() {
        loginAsStaff();
        // Deleting an event from the listing under the month triggers a data update. Afterwards
        // the title and the grid must agree: both on the current month, with today's cell present.
        run("tap Kalender", "tap next_month", "tap delete_button", "tap " + text(R.string.ok), "wait 2");
        String screen = phone.screen();
        assertFalse(screen, screen.contains("Gymnastik"));
        assertTrue(screen, screen.contains(month(0)));
        assertTrue(cells(new GridView[1]).containsKey(day(0)));
    }

    @Test
    public void aUserWhoMayNotCreateEventsGetsNoAddButtonInAnyView() {
        // A login without rights to create events must see no add button in the month, day or list
        // views. The sticky_list check confirms the list view really opened.
        login("medarbejder", "medarbejder123");
        String add = "ButtonShapeClass: " + text(R.string.add);
        assertFalse(run("tap Kalender").contains(add));
        assertFalse(run("tap " + text(R.string.day_view)).contains(add));
        String screen = run("tap " + text(R.string.list_view));
        assertTrue(screen, screen.contains("[sticky_list]") && !screen.contains(add));
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-xlarge-land")
    public void onATabletTheCalendarAndItsDayViewListTheHomesItemsBesideAndOneOpensFromThere() {
        loginAsStaff();
        // Start of the side list's screen text, with "Nyheder" as its first item.
        String side = "[parent_container] ListView: \n[node_root_view] FrameLayout: \n[node_image] ImageView: \n[node_title] TextView: Nyheder\n";
        String screen = run("tap Kalender");
        assertTrue(screen, screen.contains(side) && screen.contains(month(0)));
        screen = run("tap " + text(R.string.day_view));
        assertTrue(screen, screen.contains(side) && screen.contains("[calendar_title] TextView: Gymnastik"));
        // Tapping the side list's first item opens Nyheder while the side list stays visible.
        screen = run("item parent_container 0");
        assertTrue(screen, screen.contains("[nav_bar_title] TextView: Nyheder") && screen.contains(side));
    }
}
