/*
 * Checks the notification history for the staff login. Opening a news item first lets the app
 * store the user's push history. Entries must be listed newest first under a day header, and only
 * that user's entries are shown. After the network is cut with Robolectric's shadow, reopening the
 * history must still list both entries from the local database.
 */
package dk.daltario.dialognet.ui.fragment;

import android.content.Context;
import android.net.ConnectivityManager;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.storage.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryFragmentTest extends JobTest {

    /**
     * Opens the history through the side menu's notification entry, waits for its first
     * comment_text, and reads the screen a second later.
     */
    private String openHistory() {
        run("tap nav_bar_menu", "tap " + text(R.string.notification));
        await("comment_text");
        return run("wait 1");
    }

    @Test
    public void theUsersPushHistoryIsStoredAndListedNewestFirstUnderADayHeader() throws Exception {
        loginAsStaff();
        run("item gridView 0");
        await("node_title");
        run("wait 1");
        // The 14:05 entry with its author, text and time, followed by a day header, must appear
        // before the 09:01 entry.
        String expected = "[comment_author] TextView: Mads Medarbejder\n[comment_text] TextView: Ny besked på opslagstavlen\n"
                + "[comment_time] TextView: 14:05\n[section_date] TextView: ";
        String history = openHistory();
        assertTrue(history, history.contains("[nav_bar_title] TextView: " + text(R.string.notification)));
        assertTrue(history, history.indexOf(expected) >= 0
                && history.indexOf(expected) < history.indexOf("[comment_text] TextView: Ny kommentar\n[comment_time] TextView: 09:01\n[section_date]"));
        // Entries of other users, such as Pia Personale's, are not listed, and the local store
        // holds exactly two items for user 1001.
        assertFalse(history, history.contains("Pia Personale"));
        assertEquals(2, DatabaseHelper.getInstance().getHistoryDao().getHistoryItems(1001L).size());

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection, so the reopened list must come
        // from what was stored before.
        shadowOf(network).setActiveNetworkInfo(null);
        run("wait 1", "tap nav_bar_menu", "tap Nyheder", "wait 1");
        history = openHistory();
        assertTrue(history, history.contains("[comment_text] TextView: Ny kommentar"));
        assertTrue(history, history.contains("[comment_text] TextView: Ny besked på opslagstavlen"));
    }
}
