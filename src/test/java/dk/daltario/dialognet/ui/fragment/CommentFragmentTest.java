/*
 * Checks comments on the article with node 2103. Tests drive the UI with scripted steps and read
 * the resulting comments straight from the test server's store. A staff login sends an empty
 * comment and then a real one, edits and deletes its own comment, and gets no edit popup on
 * another author's comment. A common login must sign its comment with a typed name before it is
 * sent. Both tests reach the comments through openComments and find new comments by their position
 * after the two existing ones.
 */
package dk.daltario.dialognet.ui.fragment;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.AddNewMessageActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommentFragmentTest extends JobTest {

    /** The comments of the article "Kaffe i haven" (2103), from its page. */
    private String openComments() {
        run("item gridView 0");
        await("node_title");
        run("item list 0");
        await("node_comment_count");
        String page = run("wait 1");
        assertTrue(page, page.contains("[node_comment_count] TextView: 2"));
        run("tap node_comments_view");
        await("comment_text");
        return run("wait 1");
    }

    private List<JsonObject> comments() {
        // Collects docComment nodes whose parentId is 2103, in store order. With the two existing
        // comments first, index 2 is the one the test sent.
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject node : server.store().nodes()) {
            if ("docComment".equals(node.get("type").getAsString()) && node.get("parentId").getAsLong() == 2103) {
                found.add(node);
            }
        }
        return found;
    }

    @Test
    public void theOwnerSendsEditsAndDeletesComments() {
        loginAsStaff();
        String screen = openComments();
        assertTrue(screen, screen.contains("[comment_author] TextView: Mads Medarbejder\n[comment_text] TextView: Det lyder hyggeligt!"));
        assertTrue(screen, screen.contains("[comment_author] TextView: Pia Personale\n[comment_text] TextView: Vi dækker op ved bænkene."));

        screen = run("tap message_detail_add_note");
        // Sending an empty text shows the empty-text toast and stores nothing, so the count stays
        // at two.
        assertTrue(screen, screen.contains("-- toast: " + text(R.string.empty_text_error)));
        assertEquals(2, comments().size());
        screen = run("type message_detail_edit_text Jeg tager kage med", "tap message_detail_add_note", "wait 3");
        assertEquals(3, comments().size());
        JsonObject sent = comments().get(2);
        assertEquals("Jeg tager kage med", sent.get("fldText").getAsString());
        assertEquals("1001", sent.get("fldUserWeb").getAsString());
        assertTrue(screen, screen.contains("[comment_text] TextView: Jeg tager kage med"));

        // Tapping another author's comment opens no popup with an edit entry.
        screen = run("tap Det lyder hyggeligt!");
        assertFalse(screen, screen.contains("comment_popup_edit"));
        run("tap Jeg tager kage med", "tap comment_popup_edit");
        assertEquals(AddNewMessageActivity.class, current().getClass());
        run("type message_add_new_text Jeg tager boller med", "tap message_add_button", "wait 3");
        // The edit changes fldText on the same node id rather than adding a node.
        assertEquals("Jeg tager boller med", server.store().node(sent.get("id").getAsLong()).get("fldText").getAsString());
        screen = phone.screen();
        assertTrue(screen, screen.contains("[comment_text] TextView: Jeg tager boller med"));

        run("tap Jeg tager boller med", "tap comment_popup_delete", "tap " + text(R.string.ok), "wait 3");
        assertNull(server.store().node(sent.get("id").getAsLong()));
        screen = phone.screen();
        assertFalse(screen, screen.contains("Jeg tager boller med"));
        // After deleting its comment, the app stays on the comments screen.
        assertTrue(screen, screen.contains("[nav_bar_title] TextView: " + text(R.string.comments)));
    }

    @Test
    public void aCommonLoginSignsItsCommentWithANameAndGetsNoPopup() {
        login("faelles", "faelles123");
        openComments();
        // For the common login, sending opens the add-note dialog asking for a name instead of
        // storing the comment at once.
        String screen = run("type message_detail_edit_text Tak for i dag", "tap message_detail_add_note");
        assertTrue(screen, screen.contains("[dialog_title] TextView: " + text(R.string.add_note)));
        // The first tap on subscribeBtn comes before any name is typed. The comment is stored only
        // after "Ulla" is entered and the button is tapped again.
        run("tap subscribeBtn", "type commonLoginUsername Ulla", "tap subscribeBtn", "wait 3");
        JsonObject sent = comments().get(2);
        assertEquals("Tak for i dag", sent.get("fldText").getAsString());
        // The typed name is stored in fldOwner and shown as the comment's author. Even on its own
        // comment, the common login gets no edit popup.
        assertEquals("Ulla", sent.get("fldOwner").getAsString());
        screen = run("tap Tak for i dag");
        assertTrue(screen, screen.contains("[comment_author] TextView: Ulla\n[comment_text] TextView: Tak for i dag"));
        assertFalse(screen, screen.contains("comment_popup_edit"));
    }
}
