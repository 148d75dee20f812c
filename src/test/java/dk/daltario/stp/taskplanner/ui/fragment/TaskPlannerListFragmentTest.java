/*
 * Drives the task planner's day list as the employee account. It opens task details, sets a
 * status, steps between days, switches between the task and resident views, assigns a task, and
 * checks how failures are reported. shown tracks which weekday the list displays, and goTo walks
 * it to a target day with previous/next taps. Each test sets shown = today() just before its first
 * goTo, so the count starts from the day the planner opened on.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import android.widget.ImageView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.TaskPlannerJob;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TaskPlannerListFragmentTest extends TaskPlannerJob {
    /**
     * Defaults to 0 (Monday). If it is not set to the displayed day first, goTo taps the wrong
     * number of times.
     */
    private int shown;

    @Test
    public void theEmployeeGoesThroughTheDaysByTaskAndByResidentAndWorksOnTheDetails() {
        openPlanner("medarbejder", "medarbejder123");
        await("Morgenmedicin");
        String screen = phone.screen();
        // The employee's list holds "Hjælp med bad" but not "Gåtur".
        assertTrue(screen, screen.contains("Hjælp med bad") && !screen.contains("Gåtur"));

        run("tap Morgenmedicin");
        screen = phone.screen();
        assertTrue(screen, screen.contains("[nav_bar_title] TextView: " + text(R.string.task_planner_detail_title))
                && screen.contains("[task_time] TextView: 08:00 - 08:30")
                && screen.contains("[task_resident_name] TextView: Rasmus Beboer")
                && screen.contains("[task_resident_address] TextView: Hus A, værelse 3"));
        run("tap task_status_button", "tap " + text(R.string.task_status_done));
        until("the task done", () -> task(4001).get("status").getAsInt() == 1);
        run("tap cancel_action");
        assertTrue(phone.screen().contains("[nav_bar_title] TextView: " + text(R.string.task_planner_title)));

        shown = today();
        goTo(4);
        await("Indkøb");
        run("tap Indkøb");
        // The picture loads after the detail opens, so the test waits for a drawable rather than
        // checking at once.
        until("the picture", () -> ((ImageView) phone.find("media_cover")).getDrawable() != null);
        run("tap cancel_action");

        goTo(2);
        // On day 2 the task view lacks "Frisør"; the resident view shows it under Inge Beboer.
        assertFalse(phone.screen().contains("Frisør"));
        run("tap switch_view_option");
        await("Inge Beboer");
        run("tap Inge Beboer", "tap Frisør");
        assertTrue(phone.screen().contains("[task_resident_address] TextView: Hus B, værelse 5"));
        run("tap " + text(R.string.task_assign_to_me));
        // Assigning to oneself must leave exactly one employee id, 1004.
        until("the task assigned", () -> task(4006).getAsJsonArray("employee_ids").toString().equals("[1004]"));

        run("tap cancel_action", "tap today_button");
        // The Danish pattern gives weekday, day, dot and month name, such as "mandag 15. januar".
        String today = new SimpleDateFormat("EEEE d. MMMM", new Locale("da", "DK")).format(new Date());
        assertTrue(phone.screen().contains("[current_date] TextView: " + today));
    }

    @Test
    public void aResidentOpenedOnAnotherDayStaysOpenAfterItsTask() {
        openPlanner("medarbejder", "medarbejder123");
        await("Morgenmedicin");
        run("tap switch_view_option");
        await("Rasmus Beboer");
        shown = today();
        goTo(2);
        await("Inge Beboer");
        run("tap Inge Beboer", "tap Frisør", "tap cancel_action");
        // After the detail opened on day 2 is closed, Inge's tasks must come back into view.
        until("Inge's tasks shown", () -> phone.screen().contains("Frisør"));
    }

    @Test
    public void aStatusTheServerRefusesIsUndoneAndAFailedDayIsReported() throws Exception {
        openPlanner("medarbejder", "medarbejder123");
        await("Hjælp med bad");
        run("tap Hjælp med bad");
        // Another device deletes the task first.
        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:8765/umbraco/api/taskplaner/DELETE?id=4003").openConnection();
        other.setRequestMethod("DELETE");
        assertEquals(200, other.getResponseCode());
        int before = toasts();
        run("tap task_status_button", "tap " + text(R.string.task_status_done));
        until("the refusal shown", () -> toasts() == before + 1);
        assertEquals(text(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // After the refusal, the button shows the unable-to-do label, not the done label.
        assertTrue(phone.screen().contains("[task_status_button] Button: " + text(R.string.task_status_unable_to_do)));

        run("tap cancel_action", "wait 2");
        server.stop();
        run("tap next_day");
        // With the server stopped, stepping to the next day must raise exactly one more toast than
        // the refusal did.
        until("the failed day reported", () -> toasts() == before + 2);
    }

    /** Steps day by day to that day of this week, 0 for Monday. */
    private void goTo(int day) {
        // Each pass moves shown one step toward day and taps the matching arrow, then waits 1.5.
        // From 1 to 4 that is three next_day taps; from 4 to 2, two previous_day taps. shown ends
        // equal to day, so a later goTo continues from there.
        for (; shown != day; shown += shown < day ? 1 : -1) {
            run(shown < day ? "tap next_day" : "tap previous_day", "wait 1.5");
        }
    }
}
