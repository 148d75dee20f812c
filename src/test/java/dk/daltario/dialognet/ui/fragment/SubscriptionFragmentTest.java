/*
 * Subscribes to "Kaffe i haven" from its page and finds it listed under the menu's subscriptions
 * entry. It unsubscribes from that listing's page and checks that the list is empty, shows the
 * no-news text, and that no docSubscriber node is left on the stub server.
 */
package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SubscriptionFragmentTest extends JobTest {

    @Test
    public void aSubscribedPageIsListedAndUnsubscribedFromThere() {
        loginAsStaff();
        run("item gridView 0");
        await("node_title");
        run("item list 0");
        await("node_favorite_view");
        // The three-second wait lets the subscribe call reach the server before the subscriptions
        // list is opened.
        run("tap " + text(R.string.subscribe), "wait 3", "tap nav_bar_menu", "tap " + text(R.string.subscriptions));
        await("node_title");
        String list = run("wait 1");
        assertTrue(list, list.contains("[nav_bar_title] TextView: " + text(R.string.subscriptions)));
        assertTrue(list, list.contains("[node_title] TextView: Kaffe i haven"));

        run("item list 0");
        await("node_favorite_view");
        // After unsubscribing and going back, the list is shown again without the page.
        run("tap " + text(R.string.un_subscribe), "wait 3", "back", "wait 1");
        list = phone.screen();
        assertFalse(list, list.contains("Kaffe i haven"));
        assertTrue(list, list.contains(text(R.string.no_news)));
        // Every node in the store is checked, not only those under the page.
        for (com.google.gson.JsonObject node : server.store().nodes()) {
            assertFalse("docSubscriber".equals(node.get("type").getAsString()));
        }
    }
}
