/*
 * Covers the photo pager and the album grid. Opening a photo must show that photo's page. An album
 * accepts a picked image and video, each uploaded with the original bytes. Items in the grid are
 * renamed and deleted, and deleting from a node that holds several photos removes only the shown
 * one. A delete confirmed after the activity is recreated removes the right photo, and a user
 * without rights gets no add buttons and a refusal toast.
 */
package dk.daltario.dialognet.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PhotoFragmentTest extends JobTest {

    /** The pager's page now shown. */
    private View shownPage() {
        ViewPager pager = (ViewPager) phone.find("view_pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A ViewPager keeps neighbouring pages as children, so the page shown is the one whose
            // left edge equals the pager's current scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private String shownTitle() {
        return ((TextView) shownPage().findViewById(R.id.photo_description_text)).getText().toString();
    }

    /** Taps the view with that id in the grid cell titled title. */
    private void tapInCell(String title, int id) {
        // Cells are matched by their printed title, so only cells currently drawn can be found.
        ViewGroup grid = (ViewGroup) phone.find("photo_grid_view");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (title.equals(((TextView) cell.findViewById(R.id.photo_grid_item_title)).getText().toString())) {
                cell.findViewById(id).performClick();
                // settle lets the click's effects, such as an opened dialog, appear before the
                // next step.
                phone.settle();
                return;
            }
        }
        throw new AssertionError("no cell " + title + ":\n" + phone.screen());
    }

    private void assertUploaded(JsonObject node, String type, String file) throws Exception {
        assertEquals(type, node.get("type").getAsString());
        // The uploaded file is found through the media id stored in the node's fldSource. It must
        // match the picked stub file byte for byte.
        byte[] stored = server.store().media(node.get("fldSource").getAsLong()).bytes;
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/" + file).toPath()), stored);
    }

    @Test
    public void thePagerOpensAtTheTappedPhotoAndAnAlbumTakesNewRenamedAndDeletedMedia() throws Exception {
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Billeder");
        // Opening "Blomster i bedet" from the album list must start the pager at that photo, not
        // at the album's first one.
        PhotoAlbumFragmentTest.open(phone, "list", "Blomster i bedet");
        assertEquals("Blomster i bedet", shownTitle());

        // The "pick" command supplies the file the camera or gallery chooser returns. The dialog
        // then names it "Kage", and it must become a docImage child of album 2175.
        run("back", "tap Havefest", "wait 1", "tap " + text(R.string.add_photo), "tap " + text(R.string.pick_photo_camera),
                "pick stubs/server/media/kaffe.png", "wait 1", "type rename_media_edit_text Kage", "tap " + text(R.string.ok));
        await("Kage");
        assertUploaded(child(2175, "Kage"), "docImage", "kaffe.png");

        // A video goes through the same flow and must be stored as a docVideo with the bytes of
        // velkomst.mp4.
        run("tap " + text(R.string.add_video), "tap " + text(R.string.pick_video_gallery),
                "pick stubs/server/media/velkomst.mp4", "wait 1", "type rename_media_edit_text Dans", "tap " + text(R.string.ok));
        await("Dans");
        assertUploaded(child(2175, "Dans"), "docVideo", "velkomst.mp4");

        // The cell's overlay is tapped before its edit button, and the same order is used for
        // delete below.
        tapInCell("Kage", R.id.photo_grid_item_overlay);
        tapInCell("Kage", R.id.photo_grid_item_edit);
        run("type rename_media_edit_text Kagebord", "tap " + text(R.string.ok));
        await("Kagebord");
        assertNotNull(child(2175, "Kagebord"));

        tapInCell("Haven", R.id.photo_grid_item_overlay);
        tapInCell("Haven", R.id.photo_grid_item_delete);
        run("tap " + text(R.string.ok), "wait 2");
        // "Haven" is node 2176, and after the confirmed delete it is gone from the server and from
        // the screen.
        assertNull(server.store().node(2176));
        assertNull(phone.find("Haven"));
    }

    @Test
    public void deletingOnePhotoOfANodeThatHoldsSeveralRemovesOnlyThatPhoto() {
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Billeder");
        // "Udflugt til stranden" is node 2172 and holds more than one photo. Grid item 0 opens the
        // pager on its first photo.
        run("tap Udflugt til stranden", "wait 1", "item photo_grid_view 0", "wait 1");
        assertEquals("Udflugt til stranden", shownTitle());
        shownPage().findViewById(R.id.photo_description_delete).performClick();
        phone.settle();
        run("tap " + text(R.string.ok), "wait 2");
        // After the delete, the node survives and its fldSource holds only 3003. The media 3002 of
        // the deleted photo is removed.
        assertEquals("3003", server.store().node(2172).get("fldSource").getAsString());
        assertNull(server.store().media(3002));
        assertNotNull(server.store().node(2172));
    }

    @Test
    public void aDeleteFromThePagerConfirmedAfterARotationDeletesTheShownPhoto() {
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Billeder");
        PhotoAlbumFragmentTest.open(phone, "list", "Blomster i bedet");
        shownPage().findViewById(R.id.photo_description_delete).performClick();
        phone.settle();
        // The activity is recreated while the confirm dialog is open. The OK must still delete
        // 2177, the photo that was shown, and no other node.
        current().recreate();
        run("show", "tap " + text(R.string.ok), "wait 2");
        assertNull(server.store().node(2177));
        assertNotNull(server.store().node(2171));
        assertNotNull(server.store().node(2172));
    }

    @Test
    public void aUserWhoMayNotCreateMediaGetsNoAddButtonsAndMayNotChangeAnothersPhoto() {
        // "medarbejder" sees no new-album or add-photo buttons in either list.
        login("medarbejder", "medarbejder123");
        PhotoAlbumFragmentTest.open(phone, "gridView", "Billeder");
        assertNull(phone.find(text(R.string.new_album)));
        PhotoAlbumFragmentTest.open(phone, "list", "Havefest");
        assertNull(phone.find(text(R.string.add_photo)));

        run("back");
        PhotoAlbumFragmentTest.open(phone, "list", "Blomster i bedet");
        shownPage().findViewById(R.id.photo_description_edit).performClick();
        phone.settle();
        // Renaming another user's photo is refused at once with a toast.
        assertTrue(phone.screen().contains("-- toast: " + text(R.string.error_no_permission_to_rename)));
        shownPage().findViewById(R.id.photo_description_delete).performClick();
        phone.settle();
        // Deleting is refused only after the confirmation, and node 2177 stays on the server.
        assertTrue(run("tap " + text(R.string.ok)).contains("-- toast: " + text(R.string.error_no_permission_to_delete)));
        assertNotNull(server.store().node(2177));
    }
}
