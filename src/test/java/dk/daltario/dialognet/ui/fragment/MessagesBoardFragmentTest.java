/*
 * Checks the message board list for a staff login: newest message first, the add button opening
 * the new-message screen, and renaming and deleting the owner's message through its row's buttons.
 * Each change is confirmed in the server store. A common login must see no add button.
 */
package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessagesBoardFragmentTest extends JobTest {

    @Test
    public void theBoardListsNewestFirstAndTheOwnerAddsRenamesAndDeletes() {
        loginAsStaff();
        run("tap Opslagstavle");
        await("Husk tøjvask");
        String screen = phone.screen();
        // "Ny kaffemaskine" is the newer message, so it must appear above "Husk tøjvask".
        assertTrue(screen, screen.indexOf("Ny kaffemaskine") < screen.indexOf("Husk tøjvask"));

        run("tap " + text(R.string.add));
        assertEquals(AddNewMessageActivity.class, current().getClass());
        run("back");

        // The row's rename button opens the message screen for node 2151, and saving stores the
        // new title after the reload.
        tapInRow("Husk tøjvask", R.id.rename_button);
        assertEquals(AddNewMessageActivity.class, current().getClass());
        run("type message_add_new_title Husk tøjvask i dag", "tap message_add_button");
        awaitLoaded();
        assertEquals("Husk tøjvask i dag", server.store().node(2151).get("fldTitle").getAsString());

        // The row is found by its new title; confirming the delete removes node 2151 from the
        // store and the list.
        tapInRow("Husk tøjvask i dag", R.id.delete_button);
        run("tap OK", "wait 2");
        assertNull(server.store().node(2151));
        assertFalse(phone.screen().contains("Husk tøjvask"));
    }

    @Test
    public void aUserWhoMayNotWriteGetsNoAdd() {
        login("faelles", "faelles123");
        run("tap Opslagstavle");
        await("Husk tøjvask");
        String screen = phone.screen();
        // The "faelles" login may not write, so the board shows no add text.
        assertFalse(screen, screen.contains(text(R.string.add)));
    }
}
