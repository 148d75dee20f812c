/*
 * Tests the media folder screen under "Billeder", which lists albums with their item counts and
 * thumbnails. As staff, an album is created, renamed and deleted, and each change is checked on
 * the stub server. The static open helper picks an adapter item by node name and is shared by the
 * other fragment tests.
 */
package dk.daltario.dialognet.ui.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.phone.Phone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PhotoAlbumFragmentTest extends JobTest {

    /** Picks the item of the list (or grid) with that id whose node has that name. */
    static void open(Phone phone, String listId, String name) {
        // The items are read from the adapter, not from the drawn views, so an entry scrolled off
        // screen can still be picked. Every item must be a Node.
        AdapterView<?> list = (AdapterView<?>) phone.find(listId);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Node) list.getItemAtPosition(i)).getName())) {
                // The position found in the adapter is passed to the harness's "item" command, and
                // the call then waits one second.
                phone.run("item " + listId + " " + i);
                phone.waitFor(1);
                return;
            }
        }
        // fail throws, so the loop either taps a match or the test stops here.
        fail("no " + name + " in " + listId);
    }

    /** The shown list row whose title is the name. */
    private View row(String title) {
        ViewGroup list = (ViewGroup) phone.find("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.photo_title);
            if (title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + ":\n" + phone.screen());
    }

    @Test
    public void theMediaFolderListsItsItemsWithThumbnailsAndMakesRenamesAndDeletesAnAlbum() {
        loginAsStaff();
        open(phone, "gridView", "Billeder");
        phone.waitFor(2);
        String screen = phone.screen();
        // The count is printed with the plural label for 2 and the singular label for 1.
        assertTrue(screen, screen.contains("[photo_title] TextView: Udflugt til stranden\n[photo_text] TextView: 2 " + text(R.string.photos)));
        assertTrue(screen, screen.contains("[photo_title] TextView: Havefest\n[photo_text] TextView: 1 " + text(R.string.photo)));
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) row("Blomster i bedet").findViewById(R.id.photo_image)).getDrawable();
        // The thumbnail of "Blomster i bedet" must be decoded as a 240 by 320 bitmap.
        assertEquals(240, thumb.getBitmap().getWidth());
        assertEquals(320, thumb.getBitmap().getHeight());

        // The new album is typed into the name dialog and confirmed. It must then appear on screen
        // and on the server as a docMedia child of node 2170.
        run("tap " + text(R.string.new_album), "type change_name_text Julefrokost", "tap " + text(R.string.ok));
        await("Julefrokost");
        JsonObject album = child(2170, "Julefrokost");
        assertEquals("docMedia", album.get("type").getAsString());

        // The rename button is clicked on the row view itself, and settle lets the dialog appear
        // before typing.
        row("Julefrokost").findViewById(R.id.rename_button).performClick();
        phone.settle();
        run("type change_name_text Sommerfest", "tap " + text(R.string.ok));
        await("Sommerfest");
        // The album keeps its server id, and only its name changes.
        assertEquals("Sommerfest", server.store().node(album.get("id").getAsLong()).get("name").getAsString());

        row("Sommerfest").findViewById(R.id.delete_button).performClick();
        phone.settle();
        run("tap " + text(R.string.ok), "wait 2");
        // After the confirmed delete, the album is gone from both the server store and the screen.
        assertNull(server.store().node(album.get("id").getAsLong()));
        assertTrue(phone.find("Sommerfest") == null);
    }
}
