/*
 * Drives the add-new form for calendar events and news articles through scripted taps on the
 * Phone, then checks what reached the test server's store. The tests cover a full event with a
 * camera photo and a crop, the form's validation toasts, the icon grid, cell reuse in the grid on
 * a small screen, an article photo kept through the crop dialog and removed in an edit, and the
 * downscaling of a wide picture. Each test logs in as staff, opens a section from the home screen
 * and waits for it to load before it taps add.
 */
package dk.daltario.dialognet.ui.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.extension.SmileName;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddNewItemActivityTest extends JobTest {

    /**
     * Taps save and requires exactly one new toast, whose text must also appear in the screen text
     * that run returns. A save that shows no toast, or shows two, fails the test.
     */
    private void saveAnswers(int message) {
        int toasts = ShadowToast.shownToastCount();
        String screen = run("tap add_new_add_button");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(screen, screen.contains("-- toast: " + text(message)));
    }

    @Test
    public void anEventWithACroppedCameraPhotoIsCreatedAndListed() {
        loginAsStaff();
        run("tap Kalender");
        awaitLoaded();
        // The checks at the end read back each choice made here: icon item 12 becomes the stored
        // icon name, the repeat choice becomes weekly, and both ticked check boxes become true on
        // the server.
        run("tap " + text(R.string.add), "type add_new_title Banko igen", "type add_new_text Med præmier",
                "tap add_new_start_text", "item hour 23", "tap ok_button",
                "tap add_new_end_text", "item hour 23", "tap ok_button",
                "tap all_day_check_box", "tap add_new_repeated_value", "tap " + text(R.string.weekly),
                "tap add_new_icon", "item add_new_icons 12", "tap allow_comments_check_box",
                "tap allow_subscription_check_box", "tap add_new_browse_button", "tap add_media_from_camera",
                "pick stubs/server/media/have.png");
        await(text(R.string.confirm_crop));
        run("tap OK");
        await("crop_bar_crop");
        run("wait 1", "tap crop_bar_crop");
        await("add_new_cover_image");
        run("tap add_new_add_button");
        awaitLoaded();
        run("tap " + text(R.string.list_view));
        await("Banko igen");
        JsonObject event = node("Banko igen");
        // The new event must sit under the calendar's node and be stored with the event type.
        assertEquals(2110, event.get("parentId").getAsLong());
        assertEquals("docEvent", event.get("type").getAsString());
        assertEquals("weekly", event.get("fldRepeatedness").getAsString());
        assertEquals("cake", event.get("fldCalendarIcon").getAsString());
        assertTrue(event.get("fldComments").getAsBoolean());
        assertEquals("True", event.get("fldSubscription").getAsString());
        assertFalse(event.get("fldTime").getAsBoolean());
        // fldDate must hold an hour of 23, matching the hour picked in the pickers, and must end
        // in whole seconds.
        assertTrue(event.get("fldDate").getAsString().endsWith(":00") && event.get("fldDate").getAsString().contains("T23:"));
        // The media store must hold non-empty bytes for the cover, so the cropped photo was really
        // uploaded.
        assertTrue(server.store().media(event.get("fldImage").getAsLong()).bytes.length > 0);
    }

    @Test
    public void theIconGridShowsThePickedIconAndTheChecksAnswerInTurn() {
        loginAsStaff();
        run("tap Kalender");
        awaitLoaded();
        run("tap " + text(R.string.add));
        // Saving an empty form must be refused for the missing title before anything else is
        // checked.
        saveAnswers(R.string.empty_title_error);
        // Year items count from 1900, as the next step's index shows, so item 0 sets the end to
        // 1900, before the start, and the save must report the start/end error.
        run("type add_new_title Koncert", "tap add_new_end_text", "item year 0", "tap ok_button");
        saveAnswers(R.string.error_start_end_time);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Subtracting 1900 turns next year into its item index, which puts the end after the start
        // so the next save can go through.
        run("tap add_new_end_text", "item year " + (year + 1 - 1900), "tap ok_button");

        // After item 17 is picked, the field must still read the no-icon text. Picking item 31
        // must replace that text, and the saved node must then carry item 31's icon.
        run("tap add_new_icon", "item add_new_icons 17");
        assertTrue(phone.screen().contains("[add_new_icon] TextView: " + text(R.string.no_icon)));
        run("tap add_new_icon", "item add_new_icons 31");
        assertFalse(phone.screen().contains(text(R.string.no_icon)));
        run("tap add_new_add_button");
        awaitLoaded();
        assertEquals("violin", node("Koncert").get("fldCalendarIcon").getAsString());
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void theIconGridScrolledOnASmallPhoneShowsEachCellsOwnIcon() {
        loginAsStaff();
        run("tap Kalender");
        awaitLoaded();
        run("tap " + text(R.string.add), "tap add_new_icon");
        GridView grid = (GridView) phone.find("add_new_icons");
        // The 320x400 dp screen must be too short to show the whole grid. Without that, the scroll
        // below would not reuse any cells.
        assertTrue(grid.getLastVisiblePosition() < grid.getCount() - 1);
        // Scrolling by one grid height moves later positions into view, which makes the grid reuse
        // its cells.
        grid.scrollListBy(grid.getHeight());
        run("show");
        // Child i shows position firstVisible + i, and its icon is the SmileName at that index.
        // Comparing constant states checks that each reused cell shows its own drawable and not
        // one left over from its earlier position.
        for (int i = 0; i < grid.getChildCount(); i++) {
            String icon = SmileName.values()[grid.getFirstVisiblePosition() + i].getValue();
            // Looks up the drawable by the enum value's name among the app's drawable resources.
            int id = current().getResources().getIdentifier(icon, "drawable", current().getPackageName());
            assertEquals(icon, current().getDrawable(id).getConstantState(),
                    ((ImageView) grid.getChildAt(i)).getDrawable().getConstantState());
        }
    }

    @Test
    public void anArticleFormOutlivesTheGalleryKeepsItsPhotoAndLosesItInAnEdit() throws Exception {
        loginAsStaff();
        run("tap Nyheder");
        awaitLoaded();
        // The 21-second wait happens while the gallery is open. The title check below then shows
        // that the form kept its typed state through that wait.
        run("tap " + text(R.string.add), "type add_new_title Sommerudflugt", "tap add_new_browse_button",
                "tap add_media_from_gallery", "wait 21", "pick stubs/server/media/kaffe.png");
        await(text(R.string.confirm_crop));
        // Cancelling the crop still keeps the picked photo as the cover. The bytes checked below
        // must equal the file's bytes unchanged.
        run("tap " + text(R.string.cancel));
        await("add_new_cover_image");
        assertTrue(phone.screen().contains("[add_new_title] EditText: Sommerudflugt"));
        run("tap add_new_add_button");
        awaitLoaded();
        await("Sommerudflugt");
        // The list row of an article that has a photo must show its image mask.
        assertTrue(row("Sommerudflugt").findViewById(R.id.node_image_mask).isShown());
        JsonObject article = node("Sommerudflugt");
        assertEquals("docArticle", article.get("type").getAsString());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/kaffe.png")),
                server.store().media(article.get("fldImage").getAsLong()).bytes);

        // Starts the edit by clicking the row's rename button directly instead of through a
        // scripted tap, then reads the screen text again.
        row("Sommerudflugt").findViewById(R.id.rename_button).performClick();
        run("show");
        assertTrue(phone.screen().contains("add_new_cover_image"));
        // Removing the cover and saving must store an empty fldImage on the server.
        run("tap add_new_remove_button", "tap add_new_add_button");
        awaitLoaded();
        assertEquals("", node("Sommerudflugt").get("fldImage").getAsString());
    }

    /**
     * NATIVE graphics mode makes Robolectric decode and scale the real bitmap, which the width
     * check at the end depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLargeGalleryPictureWithoutAnExtensionIsSavedHalved() throws Exception {
        // The file has no extension but is written as a 2048x8 PNG, so the app must recognise the
        // picture from its content.
        File picture = new File("target/panorama");
        ImageIO.write(new BufferedImage(2048, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        loginAsStaff();
        run("tap Nyheder");
        awaitLoaded();
        run("tap " + text(R.string.add), "type add_new_title Panorama", "tap add_new_browse_button",
                "tap add_media_from_gallery", "pick " + picture);
        await(text(R.string.confirm_crop));
        run("tap " + text(R.string.cancel));
        await("add_new_cover_image");
        awaitLoaded();
        run("tap add_new_add_button");
        awaitLoaded();
        byte[] sent = server.store().media(node("Panorama").get("fldImage").getAsLong()).bytes;
        // The saved picture must be 1024 pixels wide, half of the 2048 written, so the app scaled
        // the large picture down.
        assertEquals(1024, ImageIO.read(new ByteArrayInputStream(sent)).getWidth());
    }

    /**
     * Climbs parent by parent from the view showing the title to the enclosing SwipeLayout, which
     * is the list row. The title must therefore sit inside a SwipeLayout.
     */
    private View row(String title) {
        View v = phone.find(title);
        while (!(v instanceof SwipeLayout)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
