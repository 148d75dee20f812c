/*
 * Tests the calendar's day view. The header shows the weekday and day of the month, and the day's
 * events appear with their times. The step buttons move one day at a time and an empty day shows
 * the no-events text. After a delete, exactly one add button remains, and the month view opens on
 * the day last shown.
 */
package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static dk.daltario.dialognet.ui.fragment.CalendarFragmentTest.DA;
import static dk.daltario.dialognet.ui.fragment.CalendarFragmentTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TodayFragmentTest extends JobTest {

    /**
     * Builds the expected header line for the date day(days) returns: the Danish weekday name and
     * two-digit day of the month, upper-cased.
     */
    private static String title(int days) {
        return "[current_item] TextView: " + new SimpleDateFormat("EEEE dd", DA).format(new Date(day(days))).toUpperCase();
    }

    @Test
    public void theDayViewListsTheDaysEventsAndStepsADayAtATime() {
        loginAsStaff();
        run("tap Kalender");
        String screen = run("tap " + text(R.string.day_view));
        assertTrue(screen, screen.contains(title(0)));
        assertTrue(screen, screen.contains("[calendar_time] TextView: 10:00\n[calendar_title] TextView: Gymnastik")
                && screen.contains("[calendar_time] TextView: 15:00\n[calendar_title] TextView: Fødselsdagskaffe"));

        // In the day view, the next_month button moves forward a single day, so the header shows
        // tomorrow and its event "Banko".
        screen = run("tap next_month");
        assertTrue(screen, screen.contains(title(1)) && screen.contains("[calendar_title] TextView: Banko"));
        assertFalse(screen, screen.contains("Gymnastik"));
        // Two steps back from tomorrow reach yesterday, which has no events.
        run("tap previous_month");
        screen = run("tap previous_month");
        assertTrue(screen, screen.contains(title(-1)) && screen.contains(text(R.string.no_events)));

        run("tap " + text(R.string.add));
        assertEquals(AddNewItemActivity.class, current().getClass());
    }

    @Test
    public void afterADeleteOneAddButtonStaysAndTheMonthOpensOnTheDayShown() {
        loginAsStaff();
        run("tap Kalender", "tap " + text(R.string.day_view), "tap delete_button", "tap " + text(R.string.ok), "wait 2");
        String screen = phone.screen();
        assertFalse(screen, screen.contains("Gymnastik"));
        // Splitting on the add button's printed label gives one piece more than the number of
        // matches, so exactly one add button must be printed.
        assertEquals(screen, 1, screen.split("ButtonShapeClass: " + text(R.string.add)).length - 1);

        screen = run("tap next_month", "tap " + text(R.string.month));
        // After stepping to tomorrow, the month view must show that day's number in its "d"
        // pattern, which has no leading zero.
        assertTrue(screen, screen.contains("[calendar_title_day] TextView: " + new SimpleDateFormat("d", DA).format(new Date(day(1)))));
    }
}
