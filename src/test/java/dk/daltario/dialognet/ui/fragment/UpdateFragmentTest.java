/*
 * Opens the updates list from the home screen's notification button as "leder", user 1003. The
 * rows must be ordered newest first, and the row "Husk tøjvask" must show two comments. The
 * notification action in the bar must record every listed node as read and leave the list showing
 * the no-news text. Back on the home screen, the badge must be gone.
 */
package dk.daltario.dialognet.ui.fragment;

import android.widget.ListAdapter;
import android.widget.ListView;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.ui.activity.HomeActivity;

import org.junit.Test;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateFragmentTest extends JobTest {

    @Test
    public void theNewItemsAreListedNewestFirstAndAllAreMarkedRead() {
        login("leder", "leder123");
        run("tap notificationBtn");
        await("node_title");
        String list = run("wait 1");
        assertTrue(list, list.contains("[nav_bar_title] TextView: " + text(R.string.updates)));
        assertTrue(list, NewsFragmentTest.row(list, "Husk tøjvask").contains("[node_comments] TextView: 2"));
        ListAdapter rows = ((ListView) phone.find("list")).getAdapter();
        // More than one row is required, so the order loop below compares at least one pair.
        assertTrue(rows.getCount() > 1);
        for (int i = 1; i < rows.getCount(); i++) {
            // Each row's create date must not be after the previous row's, so equal dates are
            // allowed.
            assertTrue(!((Node) rows.getItem(i)).getCreateDate().after(((Node) rows.getItem(i - 1)).getCreateDate()));
        }

        list = run("tap nav_bar_notification", "wait 2");
        Set<Long> read = server.store().reads(1003);
        // Every node listed before the tap must now be in user 1003's read list on the server.
        for (int i = 0; i < rows.getCount(); i++) {
            assertTrue(read.contains(((Node) rows.getItem(i)).getId()));
        }
        assertTrue(list, list.contains(text(R.string.no_news)));
        run("back");
        assertEquals(HomeActivity.class, current().getClass());
        // The badge view is gone from the home screen once nothing is unread.
        assertTrue(phone.find("notificationBottomBadge") == null);
    }
}
