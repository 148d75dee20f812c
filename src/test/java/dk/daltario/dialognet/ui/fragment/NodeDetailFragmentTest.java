/*
 * Exercises the article page for node 2103, "Kaffe i haven", reached as the first row of the first
 * home category. As staff, the rendered page text, read marking, favourite toggling, mail sharing,
 * subscribing and unsubscribing, and the edit and delete actions are checked against the stub
 * server's store. A common login must type a name before subscribing, sees no edit button and
 * leaves no read mark. The page's JavaScript bridge must be able to open the name dialog when
 * called off the main thread.
 */
package dk.daltario.dialognet.ui.fragment;

import android.webkit.WebView;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NodeDetailFragmentTest extends JobTest {

    /** The article "Kaffe i haven" (2103), opened from the news list. */
    private String openArticle() {
        // Grid 0 is the news category and row 0 is "Kaffe i haven", so the returned dump is taken
        // after the page's web view has appeared and one more second has passed.
        run("item gridView 0");
        await("node_title");
        run("item list 0");
        await("observable_webview");
        return run("wait 1");
    }

    /**
     * Builds a fresh list on every call by scanning all nodes in the store for subscriber nodes
     * under 2103. Each result therefore shows the server state at that moment.
     */
    private List<JsonObject> subscribers() {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject node : server.store().nodes()) {
            if ("docSubscriber".equals(node.get("type").getAsString()) && node.get("parentId").getAsLong() == 2103) {
                found.add(node);
            }
        }
        return found;
    }

    /**
     * Returns the single printed line of the web view, from its marker to the next line break. The
     * web view must be in the dump for this to work.
     */
    private String page() {
        String screen = phone.screen();
        int at = screen.indexOf("[observable_webview]");
        return screen.substring(at, screen.indexOf('\n', at));
    }

    @Test
    public void anArticleShowsMarksReadAndOffersFavouriteShareSubscribeEditAndDelete() {
        loginAsStaff();
        openArticle();
        // The date is matched only as two digits and a word. The time 10:30, the author and the
        // body text must match exactly.
        assertTrue(page(), page().matches(".*\\[image http://localhost:8765/httpapirequest\\?request=media&id=3001] Kaffe i haven"
                + " Pia Personale, \\d\\d \\w+, 10:30 Når solen skinner, drikker vi eftermiddagskaffe i haven kl\\. 15\\..*"));
        assertTrue(server.store().reads(1001).contains(2103L));

        // Two taps toggle the favourite on and then off again.
        run("tap node_favorite_view");
        assertTrue(User.getCurrent().getFavorites().contains(2103L));
        run("tap node_favorite_view");
        assertFalse(User.getCurrent().getFavorites().contains(2103L));

        // Sharing opens a chooser around a SEND intent of type message/rfc822. The URL-encoded
        // subject is the article title, so its spaces print as %20.
        String shared = run("tap node_send_message_view");
        assertTrue(shared, shared.contains("-> #Intent;action=android.intent.action.CHOOSER;")
                && shared.contains("action=android.intent.action.SEND;type=message/rfc822;S.android.intent.extra.SUBJECT=Kaffe%20i%20haven;"));

        // Subscribing as staff needs no name dialog. The one subscriber node takes the user's name
        // and the user id 1001 in fldUserWeb.
        run("tap " + text(R.string.subscribe), "wait 3");
        List<JsonObject> subscribers = subscribers();
        assertEquals(1, subscribers.size());
        assertEquals("Pia Personale", subscribers.get(0).get("name").getAsString());
        assertEquals("1001", subscribers.get(0).get("fldUserWeb").getAsString());
        assertTrue(page(), page().contains(text(R.string.registered_participants) + " Pia Personale"));
        run("tap " + text(R.string.un_subscribe), "wait 3");
        assertTrue(subscribers().isEmpty());
        // Once no one is subscribed, the page line ends with the subscribe label again instead of
        // the participant list.
        assertTrue(page(), page().endsWith(text(R.string.subscribe)));

        run("tap node_detail_edit");
        assertEquals(AddNewItemActivity.class, current().getClass());
        // Leaving the editor and confirming the delete removes 2103 from the server and returns to
        // the news list.
        run("tap add_new_cancel_button", "tap node_detail_delete", "tap " + text(R.string.ok), "wait 3");
        assertNull(server.store().node(2103));
        String list = phone.screen();
        assertTrue(list, list.contains("[nav_bar_title] TextView: Nyheder") && list.contains("Ny frisør"));
        assertFalse(list, list.contains("Kaffe i haven"));
    }

    @Test
    public void aCommonLoginNamesItsSubscriptionCannotEditAndLeavesThePageUnread() {
        // User 1002, the common login, gets no edit button, and opening the page records no read
        // for it.
        login("faelles", "faelles123");
        String screen = openArticle();
        assertFalse(screen, screen.contains("node_detail_edit"));
        assertFalse(server.store().reads(1002).contains(2103L));

        // Tapping the dialog's subscribe button with an empty name only shows a toast and creates
        // no subscriber.
        screen = run("tap " + text(R.string.subscribe), "tap subscribeBtn");
        assertTrue(screen, screen.contains("-- toast: " + text(R.string.please_enter_your_name)));
        assertTrue(subscribers().isEmpty());
        // With a typed name, the subscriber node takes that name instead of the login's name.
        run("type commonLoginUsername Ulla Datter", "tap subscribeBtn", "wait 3");
        assertEquals("Ulla Datter", subscribers().get(0).get("name").getAsString());
        assertTrue(page(), page().contains(text(R.string.registered_participants) + " Ulla Datter"));
    }

    @Test
    public void theWebPagesSubscribeButtonOpensTheNameDialogFromTheBridgeThread() throws Exception {
        login("faelles", "faelles123");
        openArticle();
        // The web view calls its bridge on a thread of its own.
        Object bridge = shadowOf((WebView) phone.find("observable_webview")).getJavascriptInterface("dialognet");
        // A one-element array lets the lambda hand an exception back, since it can only capture
        // effectively final locals.
        Throwable[] thrown = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                bridge.getClass().getMethod("subscribeFromHtml").invoke(bridge);
            } catch (Throwable e) {
                // Method.invoke wraps any exception from the bridge method, so the cause is
                // unwrapped to report the real failure.
                thrown[0] = e.getCause() != null ? e.getCause() : e;
            }
        });
        bridgeThread.start();
        // Joining ensures the bridge call has finished before the result is checked.
        bridgeThread.join();
        assertNull(String.valueOf(thrown[0]), thrown[0]);
        // The dump taken afterwards must contain the name field, so the dialog was really opened.
        // It is then cancelled.
        String screen = run("show");
        assertTrue(screen, screen.contains("[commonLoginUsername]"));
        run("tap cancelBtn");
    }
}
