/*
 * Tests search. Results must narrow as the text grows, and an empty text must show the no-events
 * message at its set size. A result must open its screen. An article found by search is then
 * renamed through the article form and deleted, with the server store checked after each change.
 */
package dk.daltario.dialognet.ui.activity;

import android.widget.TextView;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchActivityTest extends JobTest {

    /**
     * Polls up to 50 times, 0.1 s apart, until the view is gone. It then asserts the view is
     * absent, with the screen text as the failure message.
     */
    private void awaitGone(String target) {
        for (int i = 0; i < 50 && phone.find(target) != null; i++) {
            phone.waitFor(0.1);
        }
        assertNull(phone.screen(), phone.find(target));
    }

    @Test
    public void resultsFollowTheTextOpenAndAnArticleIsRenamedAsAnArticleAndDeleted() {
        loginAsStaff();
        run("tap searchBtn", "type search_edit_text kaffe");
        await("Ny kaffemaskine");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Fødselsdagskaffe") && screen.contains("Kaffe i haven"));
        run("type search_edit_text kaffem");
        awaitGone("Fødselsdagskaffe");
        assertTrue(phone.screen().contains("Ny kaffemaskine"));
        run("type search_edit_text ");
        await(text(R.string.no_events));
        // The no-events text must be 18 dp converted to pixels, so at density 2 it is 36 px,
        // within 0.1.
        assertEquals(18 * current().getResources().getDisplayMetrics().density,
                ((TextView) phone.find(text(R.string.no_events))).getTextSize(), 0.1f);

        run("type search_edit_text kaffe");
        await("Kaffe i haven");
        run("tap Ny kaffemaskine");
        assertEquals(SlideMenuActivity.class, current().getClass());
        assertTrue(phone.screen().contains("[nav_bar_title] TextView: Ny kaffemaskine"));
        run("back");

        tapInRow("Kaffe i haven", R.id.rename_button);
        assertTrue(phone.screen().contains("[add_new_title_bar_text] TextView: " + text(R.string.edit_article)));
        run("type add_new_title Kaffe i solen", "tap add_new_add_button");
        awaitLoaded();
        await("Kaffe i solen");
        // Node 2103 is the article behind "Kaffe i haven". The rename must keep its type as
        // docArticle and change only its title.
        assertEquals("docArticle", server.store().node(2103).get("type").getAsString());
        assertEquals("Kaffe i solen", server.store().node(2103).get("fldTitle").getAsString());

        tapInRow("Kaffe i solen", R.id.delete_button);
        run("tap OK");
        awaitLoaded();
        assertNull(server.store().node(2103));
        awaitGone("Kaffe i solen");
    }
}
