/*
 * Checks a message-board message's detail, reading state from the server store and the local node
 * database. A staff login finds an unread message that another author marked important. Opening it
 * marks it read, and toggling it as a favourite keeps it read. On its own message the login then
 * adds, edits and deletes a comment, renames the message and deletes it. A relatives' common login
 * may not edit its message, and it must give a name before its comment is stored.
 */
package dk.daltario.dialognet.ui.fragment;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.ui.activity.SlideMenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageBoardDetailFragmentTest extends JobTest {

    /**
     * Returns the first store node under parentId whose fldText equals text, or null when none
     * matches.
     */
    private JsonObject comment(long parentId, String text) {
        for (JsonObject node : server.store().nodes()) {
            if (node.get("parentId").getAsLong() == parentId && node.get("fldText").getAsString().equals(text)) {
                return node;
            }
        }
        return null;
    }

    private boolean isNew(long id) throws Exception {
        // Reads the message's unread flag from the local node database, not the server.
        return DatabaseHelper.getInstance().getNodeDao().getNodeById(id).isNew();
    }

    @Test
    public void aMessageShowsIsReadFavouredCommentedEditedAndDeletedByItsOwner() throws Exception {
        loginAsStaff();
        run("tap Opslagstavle");
        await("Ny kaffemaskine");
        // Message 2154 is unread until its detail is shown; the detail then has no edit button,
        // since the message is another author's.
        assertTrue(isNew(2154));
        String screen = run("tap Ny kaffemaskine");
        assertTrue(screen, screen.contains("[message_detail_text] TextView: Der står en ny kaffemaskine i personalestuen."));
        assertTrue(screen, screen.contains("[message_detail_additional_text] TextView: Mads Medarbejder, "));
        assertTrue(screen, screen.contains("[message_detail_important]"));
        assertFalse(screen, screen.contains("node_detail_edit"));
        assertFalse(isNew(2154));
        run("tap message_detail_favorite_view");
        // Each tap on the favourite view toggles the id in the current user's favourites, and the
        // message stays read.
        assertTrue(User.getCurrent().getFavorites().contains(2154L));
        run("tap message_detail_favorite_view");
        assertFalse(User.getCurrent().getFavorites().contains(2154L));
        assertFalse(isNew(2154));

        run("back");
        await("Husk tøjvask");
        screen = run("tap Husk tøjvask");
        assertTrue(screen, screen.contains("[message_detail_title] TextView: Husk tøjvask"));
        assertTrue(screen, screen.contains("[message_detail_additional_text] TextView: Pia Personale, "));
        assertFalse(screen, screen.contains("[message_detail_important]"));

        // Another author's comment opens no popup with an edit entry.
        assertFalse(run("tap Tak for info!").contains("comment_popup_edit"));
        run("type message_detail_edit_text Ny kommentar", "tap message_detail_add_note");
        await("Ny kommentar");
        assertEquals("docComment", comment(2151, "Ny kommentar").get("type").getAsString());
        run("tap Ny kommentar", "tap comment_popup_edit", "type message_add_new_text Rettet kommentar",
                "tap message_add_button");
        // The edit screen closes back to the slide-menu activity before the store is checked for
        // the changed text.
        awaitScreen(SlideMenuActivity.class);
        assertNotNull(comment(2151, "Rettet kommentar"));
        run("tap Rettet kommentar", "tap comment_popup_delete", "tap OK");
        // Waits for the reload after the delete confirmation before checking that the comment is
        // gone from store and screen.
        awaitLoaded();
        assertNull(comment(2151, "Rettet kommentar"));
        assertFalse(phone.screen().contains("Rettet kommentar"));

        // The owner renames the message from its detail; the new title shows on screen and in node
        // 2151's fldTitle.
        run("tap node_detail_edit", "type message_add_new_title Husk tøjvask nu", "tap message_add_button");
        awaitScreen(SlideMenuActivity.class);
        assertTrue(phone.screen().contains("[message_detail_title] TextView: Husk tøjvask nu"));
        assertEquals("Husk tøjvask nu", server.store().node(2151).get("fldTitle").getAsString());
        // Deleting the message removes node 2151 and returns to the board's title.
        run("tap node_detail_delete", "tap OK");
        awaitLoaded();
        assertNull(server.store().node(2151));
        assertTrue(phone.screen().contains("[nav_bar_title] TextView: Opslagstavle"));
    }

    @Test
    public void aCommonLoginNeitherEditsItsOwnMessageNorCommentsWithoutAName() {
        login("paaroerende", "paaroerende123");
        run("tap Pårørende-chat");
        await("Besøg i weekenden");
        String screen = run("tap Besøg i weekenden");
        assertFalse(screen, screen.contains("node_detail_edit"));
        // An empty comment is refused with the empty-text toast.
        assertTrue(run("tap message_detail_add_note").contains("-- toast: " + text(R.string.empty_text_error)));
        // Tapping subscribeBtn before typing a name leaves the name dialog open. Once "Karin" is
        // entered, the comment on 2163 is stored with her name in fldOwner.
        run("type message_detail_edit_text Tak for sidst", "tap message_detail_add_note", "tap subscribeBtn");
        assertTrue(phone.screen().contains("subscribeBtn"));
        run("type commonLoginUsername Karin", "tap subscribeBtn");
        awaitLoaded();
        assertEquals("Karin", comment(2163, "Tak for sidst").get("fldOwner").getAsString());
    }
}
