/*
 * Drives the task planner as the leader account on a large landscape configuration. It creates a
 * task with a picture, edits it, marks it done, deletes it, and checks a save that fails. Steps
 * run as scripted actions through run, times are set with pickTime, and until takes a description
 * plus a condition that must come to hold. Each test first opens the planner and awaits the seeded
 * "Morgenmedicin", so the week is loaded before it acts. Results are checked both on the screen
 * text and in what the test server stored.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.TaskPlannerJob;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every test runs under a 1600 by 1200 dp extra-large landscape device configuration.
 */
@Config(qualifiers = "w1600dp-h1200dp-xlarge-land")
public class TaskPlannerCreateFragmentTest extends TaskPlannerJob {

    @Test
    public void aTaskWithAPictureIsCreatedFromARowAndShowsInTheWeek() throws Exception {
        openPlanner("leder", "leder123");
        await("Morgenmedicin");
        run("tap task_add_button", "type task_title Fodbad", "type task_description Fodbad og creme.");
        pickTime("task_start_time", 10, 0);
        pickTime("task_end_time", 11, 0);
        // Picks the first employee and first resident, then goes two list levels into the media
        // picker and picks the stub PNG file.
        run("tap task_employee", "item contentListView 0", "tap OK",
                "tap task_resident", "item contentListView 0", "tap OK",
                "tap media_picker_button", "item contentListView 0", "item contentListView 0",
                "pick stubs/server/media/kaffe.png");
        String screen = phone.screen();
        // The form shows the chosen times, both names, the resident's address and the remove-photo
        // label, which is there once a photo is set.
        assertTrue(screen, screen.contains("Start: 10:00") && screen.contains("Slut: 11:00")
                && screen.contains("Medarbejder: Mads Medarbejder") && screen.contains("Beboer: Rasmus Beboer")
                && screen.contains("Adresse: Hus A, værelse 3")
                && screen.contains(text(R.string.create_screen_remove_photo_label)));

        run("tap confirm_action");
        until("the task in Mads' row", () -> day(row(phone.screen(), "Mads Medarbejder"), today()).contains("Fodbad"));
        JsonObject task = task("Fodbad");
        Calendar start = Calendar.getInstance();
        // The expected start is today at 10:00:00.000 local time. The server keeps seconds, so the
        // milliseconds are divided by 1000, and the 11:00 end is 3600 seconds later.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTimeInMillis() / 1000, task.get("start_date").getAsLong());
        assertEquals(start.getTimeInMillis() / 1000 + 3600, task.get("end_date").getAsLong());
        assertEquals("Fodbad og creme.", task.get("fldText").getAsString());
        assertEquals(1003, task.get("owner_id").getAsLong());
        // Each id list must hold exactly one id; ids builds the matching JsonArray for comparison.
        assertEquals(ids(1004), task.get("employee_ids"));
        assertEquals(ids(1011), task.get("resident_ids"));
        // The uploaded media must equal the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/kaffe.png").toPath()),
                server.store().media(task.get("mediaId").getAsLong()).bytes);
    }

    @Test
    public void aTaskIsOpenedEditedMarkedDoneAndDeleted() {
        openPlanner("leder", "leder123");
        await("Morgenmedicin");
        run("tap Morgenmedicin");
        String screen = phone.screen();
        // Opening a task as leader shows edit and delete, but neither confirm nor status, and the
        // title stays disabled until edit is tapped.
        assertTrue(screen, screen.contains("[edit_task]") && screen.contains("[delete_task]"));
        assertFalse(screen, screen.contains("[confirm_action]") || screen.contains("[task_status_button]"));
        assertFalse(phone.find("task_title").isEnabled());

        run("tap edit_task", "type task_title Morgenmedicin og vitaminer",
                "tap task_employee", "item contentListView 2", "tap OK", "tap confirm_action");
        until("the task in Lene's row", () -> row(phone.screen(), "Lene Leder").contains("Morgenmedicin og vitaminer"));
        assertEquals("Morgenmedicin og vitaminer", task(4001).get("name").getAsString());
        // The contains checks fix neither the order of ids nor the absence of other ids.
        assertTrue(task(4001).getAsJsonArray("employee_ids").contains(new JsonPrimitive(1003)));
        assertTrue(task(4001).getAsJsonArray("employee_ids").contains(new JsonPrimitive(1004)));

        run("tap Morgenmedicin og vitaminer", "tap task_status_button", "tap " + text(R.string.task_status_done));
        // Waiting for the progress view to go as well lets the button text read next be final.
        until("the task done", () -> task(4001).get("status").getAsInt() == 1 && phone.find("progress") == null);
        assertTrue(phone.screen().contains("[task_status_button] Button: " + text(R.string.task_status_done)));

        run("tap delete_task", "tap " + text(R.string.task_confirm_delete));
        until("the week without the task", () -> !phone.screen().contains("Morgenmedicin"));
        assertNull(task("Morgenmedicin og vitaminer"));
    }

    @Test
    public void anEditTheServerNeverGetsIsReported() {
        openPlanner("leder", "leder123");
        await("Morgenmedicin");
        run("tap Morgenmedicin", "tap edit_task", "type task_title Morgenmedicin og vitaminer");
        // The toasts are counted before the server stops, so exactly one new toast marks the
        // failed save.
        int before = toasts();
        server.stop();
        run("tap confirm_action");
        until("the failed edit reported", () -> toasts() == before + 1);
    }

    private static JsonArray ids(long id) {
        JsonArray ids = new JsonArray();
        ids.add(id);
        return ids;
    }
}
