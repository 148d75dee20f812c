/*
 * Checks the calendar's list view and the event-folder list, which use the same fragment. Rows are
 * read from the sticky-list adapter as "header: title" and compared with headers computed from
 * today, so the order of single events and their weekly or multi-day repeats is fixed. The first
 * test also moves between list, month and day views and checks which fragment is tagged
 * "BaseFragment" after each move. The second test edits and deletes the owner's own event through
 * its swipe row and checks the server store.
 */
package dk.daltario.dialognet.ui.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.adapter.CalendarStickyAdapter;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static dk.daltario.dialognet.ui.fragment.CalendarFragmentTest.DA;
import static dk.daltario.dialognet.ui.fragment.CalendarFragmentTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ActivitiesFragmentTest extends JobTest {

    /** The list's first rows as "header: title". */
    private List<String> rows(int count) {
        // Each header is built by asking the adapter for the header view at i with no view to
        // recycle. The loop stops at count or at the adapter's size, so a shorter list yields
        // fewer rows; after the deletion below, rows(9) returns one row.
        StickyListHeadersListView list = (StickyListHeadersListView) phone.find("sticky_list");
        CalendarStickyAdapter adapter = (CalendarStickyAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count && i < adapter.getCount(); i++) {
            View header = adapter.getHeaderView(i, null, list.getWrappedList());
            rows.add(((TextView) header.findViewById(R.id.section_date)).getText() + ": "
                    + ((Node) adapter.getItem(i)).getName());
        }
        return rows;
    }

    /**
     * Formats midnight of today plus days as the full Danish weekday and dd.MM.yyyy, matching the
     * section_date header text, then appends ": title".
     */
    private static String row(int days, String title) {
        return new SimpleDateFormat("EEEE, dd.MM.yyyy", DA).format(new Date(day(days))) + ": " + title;
    }

    private Class<?> content() {
        // The class of the fragment tagged "BaseFragment" in the current activity tells which
        // calendar view is showing.
        return ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("BaseFragment").getClass();
    }

    @Test
    public void theListShowsEventsAndRepeatsFromTheChosenDayWithAHeaderADay() {
        loginAsStaff();
        run("tap Kalender", "tap " + text(R.string.list_view));
        assertEquals(ActivitiesFragment.class, content());
        // Today holds two events, Banko is tomorrow, and "Tur til Skagen" has a row for each of
        // days 5, 6 and 7. Gymnastik repeats weekly at days 0, 7 and 14, and on day 7 it sorts
        // after the trip.
        assertEquals(Arrays.asList(row(0, "Gymnastik"), row(0, "Fødselsdagskaffe"), row(1, "Banko"),
                row(3, "Sommerfest"), row(5, "Tur til Skagen"), row(6, "Tur til Skagen"), row(7, "Tur til Skagen"),
                row(7, "Gymnastik"), row(14, "Gymnastik")), rows(9));

        assertTrue(run("tap Banko").contains("[nav_bar_title] TextView: Banko"));
        run("back");
        assertEquals(ActivitiesFragment.class, content());

        // The toggle switches views and each stays put.
        run("tap " + text(R.string.month));
        assertEquals(CalendarFragment.class, content());
        // The chosen day carries over between views: after next_month in day view, the list starts
        // at tomorrow, so its first row is Banko.
        run("tap " + text(R.string.day_view), "tap next_month", "tap " + text(R.string.list_view));
        assertEquals(ActivitiesFragment.class, content());
        assertEquals(row(1, "Banko"), rows(1).get(0));
        run("tap " + text(R.string.day_view));
        assertEquals(TodayFragment.class, content());

        // An event folder opens the list without the toggle.
        run("back", "tap Aktiviteter", "tap Motion");
        assertEquals(ActivitiesFragment.class, content());
        // Opened from an event folder, the list has no view toggle, and it lists only that
        // folder's events with their repeats.
        assertNull(phone.find("left_toggle_button"));
        assertEquals(Arrays.asList(row(0, "Stolegymnastik"), row(2, "Gåtur i parken"),
                row(7, "Stolegymnastik")), rows(3));
    }

    @Test
    public void theOwnerEditsAndDeletesHisEventsFromTheList() {
        loginAsStaff();
        run("tap Aktiviteter", "tap Motion");
        // The rows' edit and delete buttons sit in swipe layouts, so the test takes the whole row
        // view and clicks them directly instead of swiping.
        View own = rowView("Stolegymnastik");
        View others = rowView("Gåtur i parken");
        // The calendar_own marker is shown only on the logged-in user's own event.
        assertTrue(own.findViewById(R.id.calendar_own).isShown());
        assertFalse(others.findViewById(R.id.calendar_own).isShown());

        own.findViewById(R.id.rename_button).performClick();
        // performClick runs outside the script, so run("show") fetches the screen that resulted.
        String screen = run("show");
        assertEquals(AddNewItemActivity.class, current().getClass());
        assertTrue(screen, screen.contains(text(R.string.edit_event)) && screen.contains("Stolegymnastik"));
        run("tap " + text(R.string.cancel));

        rowView("Stolegymnastik").findViewById(R.id.delete_button).performClick();
        run("show", "tap " + text(R.string.ok), "wait 2");
        // Confirming the delete removes the own event's node 2122 from the server store while 2123
        // stays, leaving only "Gåtur i parken" in the list.
        assertNull(server.store().node(2122));
        assertNotNull(server.store().node(2123));
        assertEquals(Arrays.asList(row(2, "Gåtur i parken")), rows(9));
    }

    /** The list row whose title is shown as title. */
    private View rowView(String title) {
        // Walks up the parents from the view showing the title until it reaches the enclosing
        // SwipeLayout.
        View view = phone.find(title);
        while (!(view instanceof com.daimajia.swipe.SwipeLayout)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
