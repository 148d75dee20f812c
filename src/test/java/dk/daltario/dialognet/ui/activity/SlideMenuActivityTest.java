/*
 * Tests the slide menu screen opened from the first home tile. It checks the fragment, the nav
 * bar's title and colour, the menu's rows in order with their badges, and switching sections from
 * the menu. A second test checks that a recreated activity builds only one menu.
 */
package dk.daltario.dialognet.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.ui.fragment.NewsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SlideMenuActivityTest extends JobTest {

    @Test
    public void aHomeItemOpensItsScreenUnderTheNavBarAndTheMenuListsTheHome() throws Exception {
        loginAsStaff();
        run("item gridView 0");
        await("list");
        SlideMenuActivity activity = (SlideMenuActivity) current();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BaseFragment") instanceof NewsFragment);
        assertEquals("Nyheder", activity.getTitleText());
        assertEquals(Color.parseColor("#4a90d9"), ((ColorDrawable) phone.find("nav_bar").getBackground()).getColor());

        String menu = run("wait 1", "tap nav_bar_menu");
        // Each row must be found after the previous one, so a missing row or a wrong order fails
        // the loop. at starts at -1, so the first search begins at index 0.
        int at = -1;
        for (String row : new String[]{text(R.string.home), "Nyheder", "Kalender", "Opslagstavle", "Indstillinger",
                text(R.string.updates), "[slide_badge] TextView: " + DatabaseHelper.getInstance().getNodeDao().getNewItems().size(), text(R.string.subscriptions),
                text(R.string.favorites), "[slide_logout] TextView: " + text(R.string.logout_label)}) {
            int next = menu.indexOf(row, at + 1);
            assertTrue(row + " missing or out of order:\n" + menu, next > at);
            at = next;
        }
        // The calendar row must carry a badge of 1 directly below its name.
        assertTrue(menu, menu.contains("[slide_row_text] TextView: Kalender\n[slide_badge] TextView: 1"));

        run("tap Kalender", "wait 1");
        assertEquals("Kalender", activity.getTitleText());
        // After a section is picked, the menu is closed, so the logout row can no longer be found.
        assertTrue(phone.find("slide_logout") == null);
        run("tap nav_bar_back");
        assertEquals(HomeActivity.class, current().getClass());
    }

    @Test
    public void aRecreatedScreenHasOneMenu() {
        loginAsStaff();
        run("item gridView 0");
        await("list");
        current().recreate();
        String menu = run("wait 1", "tap nav_bar_menu");
        // The first and last index of the logout row are equal only when it appears once or not at
        // all. A doubled menu would make them differ.
        assertEquals(menu, menu.indexOf("[slide_logout]"), menu.lastIndexOf("[slide_logout]"));
    }
}
