/*
 * Checks the home screen of a staff login: its tile grid, the new-items badge, a sync started from
 * the logo, and logout. The sync must drop the tile of a node deleted on the server. The expected
 * tiles are built from the server store, so the test follows the stub data and not a fixed list.
 */
package dk.daltario.dialognet.ui.activity;

import android.widget.GridView;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.DatabaseHelper;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeActivityTest extends JobTest {

    /**
     * Reads the tile names from the grid's adapter in adapter order, so tiles that are not laid
     * out on screen still count.
     */
    private List<String> grid() {
        ListAdapter adapter = ((GridView) phone.find("gridView")).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Node) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** Another user deletes the node on the server. */
    private static void deleteOnServer(long id) throws Exception {
        // Sends a delete request to the local test server the way another client would. Any status
        // other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:8765/createEditDeleteData?request=delete&id=" + id).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("stp_api_version", "1.1.0");
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void theHomeShowsItsItemsAndNewsSyncsOnTheLogoAndLogsOut() throws Exception {
        loginAsStaff();
        List<String> expected = new ArrayList<String>();
        for (JsonObject n : server.store().nodes()) {
            // A tile is expected when its parent id is 2100 and none of the three hide flags is
            // set. The list keeps the order of the server store.
            if (n.get("parentId").getAsLong() == 2100 && !n.get("fldHide").getAsBoolean()
                    && !n.get("fldHideMobile").getAsBoolean() && !n.get("fldHideEmp").getAsBoolean()) {
                expected.add(n.get("name").getAsString());
            }
        }
        assertEquals(expected, grid());

        int newItems = DatabaseHelper.getInstance().getNodeDao().getNewItems().size();
        assertTrue(newItems > 0);
        String screen = phone.screen();
        // The badge must show the database's count of new items.
        assertTrue(screen, screen.contains("[notificationBottomBadge] TextView: " + newItems));

        deleteOnServer(2160);
        run("tap home_logo_view");
        awaitLoaded();
        // Node 2160 is the parent of the relatives' chat, so that tile must be gone after the
        // sync.
        expected.remove("Pårørende-chat");
        assertEquals(expected, grid());

        run("tap logoutBtn");
        assertTrue(current() instanceof LoginActivity);
        assertFalse(User.getCurrent().isLogged());
    }
}
