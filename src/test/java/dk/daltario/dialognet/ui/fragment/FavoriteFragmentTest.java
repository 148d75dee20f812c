/*
 * Marks the first article as a favourite and opens Favourites from the side menu to see it listed.
 * It then unmarks it from there and checks that the list shows the empty text. Finally it checks
 * that the favourite button opens the slide-menu activity with the same empty state, so each step
 * depends on the favourite state left by the one before.
 */
package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FavoriteFragmentTest extends JobTest {

    @Test
    public void aFavouriteIsListedFromTheMenuAndLeavesTheListWhenTakenOff() {
        loginAsStaff();
        run("item gridView 0");
        await("node_title");
        run("item list 0");
        await("node_favorite_view");
        run("tap node_favorite_view", "back", "wait 1", "tap nav_bar_menu", "tap " + text(R.string.favorites));
        await("node_title");
        String list = run("wait 1");
        assertTrue(list, list.contains("[nav_bar_title] TextView: " + text(R.string.favorites)));
        assertTrue(list, list.contains("[node_title] TextView: Kaffe i haven"));

        run("item list 0");
        await("node_favorite_view");
        // Unmarking from the detail and going back must refresh the favourites list, dropping the
        // article and showing the no-favourites text.
        run("tap node_favorite_view", "back", "wait 1");
        list = phone.screen();
        assertFalse(list, list.contains("Kaffe i haven"));
        assertTrue(list, list.contains(text(R.string.no_favorites)));

        run("back", "tap favouriteBtn", "wait 1");
        assertEquals(SlideMenuActivity.class, current().getClass());
        assertTrue(phone.screen().contains(text(R.string.no_favorites)));
    }
}
