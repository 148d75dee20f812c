/*
 * Checks that tapping an event's sync icon in the day view copies that event into the phone's
 * calendar provider and into the app's event table, and that tapping it again in the list view
 * removes it from both. phoneEvents turns the whole calendar provider into one "title start;"
 * string, so presence and absence compare as plain text. icon reads which drawable resource a
 * row's sync ImageView was loaded from. The list-view half relies on the sync state left by the
 * day-view tap, so the two halves must stay in this order.
 */
package dk.daltario.dialognet.utils;

import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.data.storage.EventDao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarSyncUtilTest extends JobTest {

    /** The phone calendar's events as "title start". */
    private static String phoneEvents() {
        StringBuilder events = new StringBuilder();
        // The cursor is closed by try-with-resources. With no selection, every calendar row is
        // read, so an empty calendar gives "". Columns 0 and 1 follow the projection order title,
        // dtstart; an event "Gymnastik" starting at 1700000000000 ms gives "Gymnastik
        // 1700000000000;".
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"title", "dtstart"}, null, null, null)) {
            while (c.moveToNext()) {
                events.append(c.getString(0)).append(' ').append(c.getLong(1)).append(';');
            }
        }
        return events.toString();
    }

    private static int icon(View row) {
        // Robolectric's shadow records the resource id the drawable was created from, so rows can
        // be compared with R.drawable constants instead of images.
        return shadowOf(((ImageView) row.findViewById(R.id.event_sync)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSyncIconAddsAnEventsDayToThePhonesCalendarAndTakesItOutAgain() throws Exception {
        loginAsStaff();
        run("tap Kalender", "tap " + text(R.string.day_view), "tap event_sync");
        ListView day = (ListView) phone.find("list");
        Node gymnastics = (Node) day.getItemAtPosition(0);
        assertEquals("Gymnastik", gymnastics.getName());
        // The trailing semicolon with nothing after it shows the calendar holds exactly this one
        // event.
        assertEquals("Gymnastik " + gymnastics.getStartDate().getTime() + ";", phoneEvents());
        EventDao events = DatabaseHelper.getInstance().getEventDao();
        assertTrue(events.isExist(gymnastics));
        assertEquals(R.drawable.sync_p, icon(day.getChildAt(0)));
        // Only the tapped row shows the synced drawable; the next row keeps the unsynced one.
        assertEquals(R.drawable.sync_n, icon(day.getChildAt(1)));

        // The list shows the same day's occurrence as synced, next week's not; tapped, it comes out.
        run("tap " + text(R.string.list_view));
        StickyListHeadersListView list = (StickyListHeadersListView) phone.find("sticky_list");
        // A null convertView makes the adapter build each row afresh, so the icon reflects the
        // current sync state rather than a recycled view.
        assertEquals(R.drawable.sync_p, icon(list.getAdapter().getView(0, null, list.getWrappedList())));
        assertEquals(R.drawable.sync_n, icon(list.getAdapter().getView(7, null, list.getWrappedList())));
        run("tap event_sync");
        // One tap in the list clears both the phone calendar and the DAO record, and the row's
        // icon turns back.
        assertEquals("", phoneEvents());
        assertFalse(events.isExist(gymnastics));
        assertEquals(R.drawable.sync_n, icon(list.getAdapter().getView(0, null, list.getWrappedList())));
    }
}
