/*
 * Drives the news category screens through the phone harness by reading its printed screen dumps.
 * It checks the order and decorations of the rows, opens a child folder, and edits and deletes an
 * article as its owner. It also checks which rows another user sees as new or as their own. The
 * row helper cuts a dump into per-row chunks and is also used by UpdateFragmentTest.
 */
package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NewsFragmentTest extends JobTest {

    /** The printed lines of the list row titled title. */
    static String row(String screen, String title) {
        // Each chunk between "[swipe_container]" markers holds one row's printed lines. The chunk
        // before the first marker holds whatever is printed above the list.
        for (String row : screen.split("\\[swipe_container]")) {
            // The title must end at the line break, so a search for "Arkiv" does not match a
            // longer title that begins with it.
            if (row.contains("[node_title] TextView: " + title + "\n")) {
                return row;
            }
        }
        // The whole screen goes into the failure message so a missing row can be diagnosed from
        // the dump.
        throw new AssertionError("no row " + title + ":\n" + screen);
    }

    /**
     * Opens the home grid entry at that position and waits for the first row title. It then waits
     * one more second and returns the dump printed after that wait.
     */
    private String openList(int position) {
        run("item gridView " + position);
        await("node_title");
        return run("wait 1");
    }

    @Test
    public void aCategoryListsItsItemsOpensAChildAndTheOwnerRenamesAndDeletes() {
        loginAsStaff();
        String list = openList(0);
        // Comparing the indexOf positions proves the four rows are listed in exactly this order.
        assertTrue(list, list.indexOf("Kaffe i haven") < list.indexOf("Ny frisør")
                && list.indexOf("Ny frisør") < list.indexOf("Velkommen til nye beboere")
                && list.indexOf("Velkommen til nye beboere") < list.indexOf("Arkiv"));
        // Only rows that have a picture print the image mask, so "Kaffe i haven" has one and "Ny
        // frisør" has none.
        assertTrue(list, row(list, "Kaffe i haven").contains("[node_image_mask]"));
        assertFalse(list, row(list, "Ny frisør").contains("[node_image_mask]"));
        assertTrue(list, row(list, "Arkiv").contains("[node_comments] TextView: 1"));

        // Position 3 is the fourth row, which is "Arkiv" by the order asserted above, and its page
        // lists its own child.
        String child = run("item list 3", "wait 1");
        assertTrue(child, child.contains("[nav_bar_title] TextView: Arkiv") && child.contains("Sommerudflugt sidste år"));
        // The editor opens filled with "Kaffe i haven", so the first rename button on the screen
        // belongs to the top row.
        run("back", "wait 1", "tap rename_button");
        assertEquals(AddNewItemActivity.class, current().getClass());
        String editor = phone.screen();
        assertTrue(editor, editor.contains(text(R.string.edit_article)) && editor.contains("[add_new_title] EditText: Kaffe i haven"));
        // Cancelling returns to the list. The delete is confirmed with OK, and the three-second
        // wait lets the server call finish before node 2103 is checked.
        run("tap add_new_cancel_button", "tap delete_button");
        run("tap " + text(R.string.ok), "wait 3");
        assertNull(server.store().node(2103));
        list = phone.screen();
        assertFalse(list, list.contains("Kaffe i haven"));
        assertTrue(list, list.contains("Ny frisør"));

        run("back");
        // Grid position 2 opens a list of folders titled "Aktiviteter" instead of articles.
        String folders = openList(2);
        assertTrue(folders, folders.contains("[nav_bar_title] TextView: Aktiviteter"));
        assertTrue(folders, folders.indexOf("Kreativ") < folders.indexOf("Motion"));
        // Position 1 is "Motion" by the order just asserted, and opening it changes the activity's
        // title.
        run("item list 1", "wait 1");
        assertEquals("Motion", ((SlideMenuActivity) current()).getTitleText());
    }

    @Test
    public void othersRecentItemsAreMarkedNewAndOnlyOwnRowsOfferTheSwipe() {
        // As "leder", the two newest items written by others carry the new-item mark and lack the
        // own-row mark that offers the swipe.
        login("leder", "leder123");
        String list = openList(0);
        for (String title : new String[]{"Kaffe i haven", "Ny frisør"}) {
            assertTrue(list, row(list, title).contains("[node_notification]"));
            assertFalse(list, row(list, title).contains("[node_own]"));
        }
        assertTrue(list, row(list, "Velkommen til nye beboere").contains("[node_own]"));
        assertFalse(list, row(list, "Velkommen til nye beboere").contains("[node_notification]"));
        // "Arkiv" is not new for this user, so a row can lack both marks.
        assertFalse(list, row(list, "Arkiv").contains("[node_notification]"));
    }
}
