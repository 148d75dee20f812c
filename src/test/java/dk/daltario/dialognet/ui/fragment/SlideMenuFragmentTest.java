/*
 * Tests the slide menu opened from the first home category. Pressing Enter in its search box must
 * open exactly one search screen. An employee's menu lists the task planner and subscriptions, and
 * logging out returns to the login screen. A common login's menu then offers favourites but
 * neither subscriptions nor the task planner.
 */
package dk.daltario.dialognet.ui.fragment;

import android.view.KeyEvent;
import android.view.View;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.entity.taskplanner.TaskUserEntity;
import dk.daltario.dialognet.ui.activity.LoginActivity;
import dk.daltario.dialognet.ui.activity.SearchActivity;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SlideMenuFragmentTest extends JobTest {

    /**
     * Returns the dump printed after the menu button is tapped, so callers can check the menu
     * rows.
     */
    private String openMenu() {
        run("item gridView 0");
        await("list");
        return run("wait 1", "tap nav_bar_menu");
    }

    @Test
    public void theEnterKeyInTheSearchBoxOpensOneSearch() {
        loginAsStaff();
        openMenu();
        run("type search_edit_text Kaffe");
        View search = phone.find("search_edit_text");
        // The key down and key up are both sent, so a search started on each event would open two
        // screens.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        run("show");
        assertEquals(SearchActivity.class, current().getClass());
        // One back returns to the slide menu activity, which shows only one search screen was
        // stacked.
        run("back");
        assertEquals(SlideMenuActivity.class, current().getClass());
    }

    @Test
    public void anEmployeeGetsTheTaskPlannerRowLogsOutAndACommonLoginGetsNoSubscriptions() {
        login("medarbejder", "medarbejder123");
        // Polls every 0.1 s, up to 100 times or about ten seconds, until the task planner user
        // 1004 has a role. The menu is built only after that, so it can include the planner row.
        for (int i = 0; i < 100 && TaskUserEntity.loadTaskPlannerUser(1004).getTaskUserRole() == null; i++) {
            phone.waitFor(0.1);
        }
        String menu = openMenu();
        assertTrue(menu, menu.contains(text(R.string.task_planner_title)));
        assertTrue(menu, menu.contains(text(R.string.subscriptions)));

        run("tap slide_logout");
        assertEquals(LoginActivity.class, current().getClass());
        assertFalse(User.getCurrent().isLogged());

        // After logout, the login screen's root chooser and loading must finish before the next
        // login.
        await("root_chooser_text_view");
        awaitLoaded();
        login("faelles", "faelles123");
        menu = openMenu();
        assertTrue(menu, menu.contains(text(R.string.favorites)));
        assertFalse(menu, menu.contains(text(R.string.subscriptions)));
        assertFalse(menu, menu.contains(text(R.string.task_planner_title)));
    }
}
