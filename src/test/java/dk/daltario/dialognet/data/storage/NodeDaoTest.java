/*
 * Exercises NodeDao against the database from DatabaseHelper, with nodes built from JSON through
 * Gson and DateDeserializer the same way server replies are read. Each test starts with fresh
 * singletons and a current user whose id and home are set and whose first login was ten days ago.
 * node() derives each node's home and path from its parent id and sets its creation time relative
 * to now. The tests read back which nodes were stored, updated or removed, how the new flag and
 * the location behave, and what getNewItems and getSearch return.
 */
package dk.daltario.dialognet.data.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.parser.DateDeserializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NodeDao.synchronizeNodes on nodes as the server sends them, for user 1001 at home 2100. */
@RunWith(RobolectricTestRunner.class)
public class NodeDaoTest {
    /**
     * Milliseconds in a day; the L makes the final multiplication long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * DateDeserializer reads createDate, so node() must format it in the pattern that deserializer
     * accepts.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    private NodeDao dao;
    private User user;

    @Before
    public void freshDatabaseAndUser() throws Exception {
        // Clears the same storage singletons JobTest clears, so each test gets a fresh
        // DatabaseHelper and current User.
        for (String[] singleton : new String[][]{{"dk.daltario.dialognet.data.storage.Preferences", "instance"},
                {"dk.daltario.dialognet.data.storage.DatabaseHelper", "instance"},
                {"dk.daltario.dialognet.data.entity.User", "current"}}) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        dao = DatabaseHelper.getInstance().getNodeDao();
        user = User.getCurrent();
        user.setId(1001);
        user.setHomeLocationId(2100);
        // With first login ten days ago, content by others created within the 17 days before now
        // counts as new: 15 days old is new, 20 days old is not.
        user.setFirstUserLogin(new Date(System.currentTimeMillis() - 10 * DAY));
    }

    /** A node under parent, created that many days ago by owner, as the server's JSON gives it. */
    private static Node node(long id, long parent, String type, double daysAgo, String owner, String more) {
        // Parents numbered 22xx belong to home 2200 and all others to 2100. Parent 2101 gives home
        // 2100 and path 2000,2100,2101; a parent equal to its home, such as 2100, gives 2000,2100.
        long home = parent / 100 == 22 ? 2200 : 2100;
        String path = parent == home ? "2000," + home : "2000," + home + "," + parent;
        // Written as local time without a zone; fractional days are cut to whole milliseconds.
        String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(
                new Date(System.currentTimeMillis() - (long) (daysAgo * DAY)));
        // more is spliced in after fldHideNew, so it must begin with a comma; a repeated key such
        // as fldHideNew is bound again, and the later value is the one kept.
        return GSON.fromJson("{\"id\":" + id + ",\"parentId\":" + parent + ",\"type\":\"" + type + "\",\"name\":\"n" + id
                + "\",\"pathIds\":\"" + path + "\",\"createDate\":\"" + created + "\",\"fldUserWeb\":\"" + owner
                + "\",\"fldHideNew\":false" + more + "}", Node.class);
    }

    private static Node article(long id, double daysAgo) {
        // Owner 1003 is not the user 1001, so these articles can count as new.
        return node(id, 2101, "docArticle", daysAgo, "1003", "");
    }

    private int sync(Node... nodes) {
        // Passes null as the deleted list, so only the given nodes are applied.
        return dao.synchronizeNodes(Arrays.asList(nodes), null);
    }

    private boolean isNew(long id) {
        return dao.getNodeById(id).isNew();
    }

    @Test
    public void newNodesAreStoredChangedOnesUpdatedAndDeletedOrUnpublishedOnesRemoved() {
        // The count covers stored and updated nodes: 2 new here, 1 renamed below, and 0 when the
        // last three are removed.
        assertEquals(2, sync(node(2101, 2100, "docCategory", 30, "", ""), article(2102, 1)));
        assertTrue(dao.getNodeById(2101).isFolder());
        assertFalse(dao.getNodeById(2102).isFolder());

        Node renamed = article(2102, 1);
        renamed.setName("Ny titel");
        List<Node> deleted = new ArrayList<Node>(Arrays.asList(node(2101, 2100, "docCategory", 30, "", "")));
        assertEquals(1, dao.synchronizeNodes(Arrays.asList(renamed), deleted));
        assertEquals("Ny titel", dao.getNodeById(2102).getName());
        assertNull(dao.getNodeById(2101));

        assertEquals(1, sync(article(2103, 1)));
        // unpublish_type and recycle_type both remove a node; 2104 was never stored, and sending
        // it is still accepted.
        assertEquals(0, sync(node(2102, 2101, "unpublish_type", 1, "1003", ""),
                node(2103, 2101, "recycle_type", 1, "1003", ""), node(2104, 2101, "recycle_type", 1, "1003", "")));
        assertNull(dao.getNodeById(2102));
        assertNull(dao.getNodeById(2103));
        assertNull(dao.getNodeById(2104));
    }

    @Test
    public void contentIsNewUntilReadWhenOthersMadeItLessThanAWeekBeforeTheFirstLogin() {
        sync(article(2102, 1), article(2103, 15), article(2104, 20), node(2105, 2101, "docArticle", 1, "1001", ""),
                node(2106, 2101, "docArticle", 1, "1003", ",\"read\":true"), node(2107, 2100, "docCategory", 1, "1003", ""));
        assertTrue(isNew(2102));
        assertTrue(isNew(2103));
        assertFalse(isNew(2104));
        // 2105 is the user's own, 2106 arrives already read and 2107 is a folder, so none of them
        // is new.
        assertFalse(isNew(2105));
        assertFalse(isNew(2106));
        assertFalse(isNew(2107));

        // once not new, it stays so
        sync(node(2102, 2101, "docArticle", 1, "1003", ",\"read\":true"), article(2104, 1));
        assertFalse(isNew(2102));
        assertFalse(isNew(2104));
        sync(article(2102, 1));
        assertFalse(isNew(2102));

        // no first login: the week ends at midnight today
        user.setFirstUserLogin(new Date(0));
        // 10 days old falls outside that week and 3 days old falls inside it.
        sync(article(2108, 10), article(2109, 3));
        assertFalse(isNew(2108));
        assertTrue(isNew(2109));
    }

    @Test
    public void theLocationCollectsTheHomesThatSyncedTheNode() {
        sync(article(2102, 1));
        assertEquals("2100", dao.getNodeById(2102).getLocation());
        user.setHomeLocationId(2200);
        sync(article(2102, 1));
        // A sync from home 2200 appends that home to the comma-separated list.
        assertEquals("2100,2200", dao.getNodeById(2102).getLocation());
        sync(article(2102, 1));
        // A further sync from 2200 leaves only 2200, as asserted here.
        assertEquals("2200", dao.getNodeById(2102).getLocation());
    }

    @Test
    public void theNewItemsAreUnreadNewContentOfTheHomeOutsideFoldersThatHideTheBadge() {
        // 2101 is a folder and 2130 is a folder with fldHideNew; 2102 is a plain article, 2131
        // lies in 2130 and 2103 is a hidden article in 2101.
        sync(node(2101, 2100, "docCategory", 30, "", ""), node(2130, 2100, "docCalendar", 30, "", ",\"fldHideNew\":true"),
                article(2102, 1), node(2131, 2130, "docEvent", 1, "1003", ""),
                node(2103, 2101, "docArticle", 1, "1003", ",\"fldHide\":true"));
        user.setHomeLocationId(2200);
        // Content synced at home 2200, which the list below must leave out once the user is back
        // at 2100.
        sync(node(2201, 2200, "docCategory", 30, "", ""), node(2202, 2201, "docArticle", 1, "1003", ""));
        user.setHomeLocationId(2100);

        List<Long> ids = new ArrayList<Long>();
        for (Node node : dao.getNewItems()) {
            ids.add(node.getId());
        }
        // Only 2102 remains: 2131 lies in a folder that hides the badge, 2103 is hidden, 2202
        // belongs to the other home, and the folders are not listed.
        assertEquals(Arrays.asList(2102L), ids);
    }

    @Test
    public void searchLeavesOutWhatLiesUnderEachHiddenFolder() {
        sync(node(2101, 2100, "docCategory", 30, "", ",\"fldHide\":true"), article(2102, 1),
                node(2110, 2100, "docCategory", 30, "", ",\"fldHide\":true"), node(2111, 2110, "docArticle", 1, "1003", ""),
                node(2120, 2100, "docCategory", 30, "", ""), node(2121, 2120, "docArticle", 1, "1003", ""));
        List<Long> ids = new ArrayList<Long>();
        // Every name starts with n21, so the text matches all six nodes and only visibility
        // decides; an empty list is given as the second argument.
        for (Node node : dao.getSearch("n21", new ArrayList<String>())) {
            ids.add(node.getId());
        }
        // Only 2121 is returned: 2101 and 2110 are hidden, 2102 and 2111 lie under them, and
        // folder 2120 does not appear.
        assertEquals(Arrays.asList(2121L), ids);
    }
}
