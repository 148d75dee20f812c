/*
 * Tests the new-message form for the notice board and for the relatives' chat against the test
 * server. The first test steps through the form's title and text checks and saves a red, important
 * message. It then edits that message twice, the second time across an activity recreate, and
 * reads each result back from the server store. The second test uses a shared login, for which the
 * form must also ask for the writer's name before it saves.
 */
package dk.daltario.dialognet.ui.activity;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddNewMessageActivityTest extends JobTest {

    /** Taps save and checks that it answers with exactly this one toast. */
    private void saveAnswers(int message) {
        int toasts = ShadowToast.shownToastCount();
        String screen = run("tap message_add_button");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(screen, screen.contains("-- toast: " + text(message)));
        run("wait 5");
    }

    @Test
    public void aNewRedImportantMessageIsSavedShownFirstAndKeptSoWhenEdited() {
        loginAsStaff();
        run("tap Opslagstavle");
        await("Husk tøjvask");
        run("tap " + text(R.string.add));
        // A staff login must not get the name field, which the shared login in the second test
        // does need.
        assertFalse(phone.screen().contains("common_user_name"));
        saveAnswers(R.string.empty_title_error);
        run("type message_add_new_title Ny besked");
        saveAnswers(R.string.empty_text_error);
        run("type message_add_new_text Teksten", "tap messageRedColor", "tap message_impotrant", "tap message_add_button");
        awaitLoaded();
        String screen = phone.screen();
        assertEquals(SlideMenuActivity.class, current().getClass());
        // The new message must appear on the screen above an existing message.
        assertTrue(screen, screen.indexOf("Ny besked") < screen.indexOf("Ny kaffemaskine"));
        JsonObject created = node("Ny besked");
        assertEquals(2150, created.get("parentId").getAsLong());
        assertEquals("docMessage", created.get("type").getAsString());
        // The colour is stored as its hex string, and importance as the string "True" or "False",
        // not as a JSON boolean.
        assertEquals("#fb6b4f", created.get("fldColor").getAsString());
        assertEquals("True", created.get("fldImportance").getAsString());
        assertEquals("Pia Personale", created.get("fldOwner").getAsString());

        // The edit form must open with the saved text. The colour and importance must survive an
        // edit that changes only the title.
        run("tap Ny besked", "tap node_detail_edit");
        assertTrue(phone.screen().contains("[message_add_new_text] EditText: Teksten"));
        run("type message_add_new_title Ny besked igen", "tap message_add_button");
        awaitLoaded();
        JsonObject edited = node("Ny besked igen");
        assertEquals("#fb6b4f", edited.get("fldColor").getAsString());
        assertEquals("True", edited.get("fldImportance").getAsString());

        // the choices outlive a rotation
        run("wait 2", "tap node_detail_edit", "tap message_impotrant", "tap messageYellowColor");
        // Recreating the activity before saving checks that the toggled importance and the yellow
        // colour are kept across the recreate. They must reach the server as "False" and the
        // yellow hex.
        current().recreate();
        run("tap message_add_button");
        awaitLoaded();
        assertEquals("#f8db54", node("Ny besked igen").get("fldColor").getAsString());
        assertEquals("False", node("Ny besked igen").get("fldImportance").getAsString());
    }

    @Test
    public void aCommonLoginMustNameItsChatMessage() {
        login("paaroerende", "paaroerende123");
        run("tap Pårørende-chat");
        await("Besøg i weekenden");
        run("tap " + text(R.string.add), "type message_add_new_title Hej", "type message_add_new_text Vi ses");
        saveAnswers(R.string.empty_name_error);
        // Once a name is typed, the save goes through and the name is stored as the owner.
        run("type common_user_name Karin", "tap message_add_button");
        awaitLoaded();
        JsonObject created = node("Hej");
        assertEquals(2160, created.get("parentId").getAsLong());
        assertEquals("message_type", created.get("type").getAsString());
        assertEquals("Karin", created.get("fldOwner").getAsString());
        assertTrue(phone.screen().contains("Hej"));
    }
}
