/*
 * Gives task planner tests shared steps. These open the planner from its home tile, poll until a
 * condition holds, and set times through the time picker's text mode. They also cut the screen
 * text into one user's week row and one day cell, find tasks in the server store by name or id,
 * and count toasts.
 */
package dk.daltario.dialognet.ui.activity;

import android.widget.GridView;

import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.data.entity.Node;

import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The task planner's jobs from the app's start: the home screen's planner tile and the week's rows. */
public abstract class TaskPlannerJob extends JobTest {
    /**
     * The order matches day indexes 0 to 6 from Monday, and each name prefixes a container id in
     * the screen text.
     */
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    /** Logs in and taps the task planner tile, which shows once the server's task user has come. */
    protected void openPlanner(String user, String password) {
        login(user, password);
        // The tile is the grid item with node id -10 and may not be there yet, so the test polls
        // for it before tapping.
        until("the planner tile", () -> plannerTile() >= 0);
        run("item gridView " + plannerTile());
        await("content_container");
    }

    private int plannerTile() {
        GridView grid = (GridView) phone.find("gridView");
        // Returns -1 when the grid is not on screen yet or holds no item with that id.
        for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
            if (((Node) grid.getAdapter().getItem(i)).getId() == -10L) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the condition holds, failing the test if it does not within 20 seconds. */
    protected void until(String what, Callable<Boolean> condition) {
        try {
            // Checks the condition up to 100 times, waiting 0.2 s between tries, so about 20 s in
            // all. The final assert calls it once more, so a condition that has just turned true
            // still passes. Any exception thrown by the condition becomes an AssertionError.
            for (int i = 0; i < 100 && !condition.call(); i++) {
                phone.waitFor(0.2);
            }
            assertTrue(what + ":\n" + phone.screen(), condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a time with the time picker of the field, typed in its text mode. */
    protected void pickTime(String field, int hour, int minute) {
        run("tap " + field, "tap toggle_mode", "type input_hour " + hour, "type input_minute " + minute, "tap button1");
    }

    /** The week's row of the user: the screen from the user's name to the next row. */
    protected static String row(String screen, String user) {
        int start = screen.indexOf("[task_user_name] TextView: " + user + "\n");
        assertTrue("no row " + user + ":\n" + screen, start >= 0);
        int end = screen.indexOf("[task_user_name]", start + 1);
        // The row ends at the next user's name, or at the end of the screen for the last row.
        return screen.substring(start, end < 0 ? screen.length() : end);
    }

    /** The day cell of a row, 0 for Monday. */
    protected static String day(String row, int day) {
        int start = row.indexOf("[" + DAYS[day] + "_container]");
        // Sunday, index 6, has no following container, so its cell runs to the end of the row.
        int end = day < 6 ? row.indexOf("[" + DAYS[day + 1] + "_container]") : row.length();
        return row.substring(start, end);
    }

    /** Today as a day of the week, 0 for Monday. */
    protected static int today() {
        // Calendar numbers Sunday 1 through Saturday 7. Adding 5 modulo 7 maps Monday (2) to 0 and
        // Sunday (1) to 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    protected JsonObject task(String name) {
        for (JsonObject task : server.store().tasks()) {
            if (task.get("name").getAsString().equals(name)) {
                return task;
            }
        }
        // Returns null when no task has that name, whereas the id lookup below fails the test
        // instead.
        return null;
    }

    protected JsonObject task(long id) {
        for (JsonObject task : server.store().tasks()) {
            if (task.get("id").getAsLong() == id) {
                return task;
            }
        }
        fail("no task " + id);
        return null;
    }

    protected static int toasts() {
        return ShadowToast.shownToastCount();
    }
}
