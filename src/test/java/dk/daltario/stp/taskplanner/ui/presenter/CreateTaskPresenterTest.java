/*
 * Walks the task dialog through each way confirm can be refused: an empty title, an end before the
 * start, a clash with the employee's other task, a day over the limit, and editing a past task.
 * After every tap it expects exactly one new toast with the expected opening and the dialog still
 * open. The server's task count must never change.
 */
package dk.daltario.stp.taskplanner.ui.presenter;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.ui.activity.TaskPlannerJob;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w1600dp-h1200dp-xlarge-land")
public class CreateTaskPresenterTest extends TaskPlannerJob {

    @Test
    public void confirmRefusesEachFaultWithOneMessageAndSavesNothing() {
        openPlanner("leder", "leder123");
        await("Morgenmedicin");
        run("tap switch_view_option", "tap Beboer", "tap resident_location_filter", "tap Hus A", "tap task_add_button");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Medarbejder: Mads Medarbejder") && screen.contains("Beboer: Rasmus Beboer"));
        // The count is taken before any confirm, so the equalities below show that no refused
        // confirm stored a task.
        int tasks = server.store().tasks().size();

        refused(text(R.string.error_message_empty_title));
        run("type task_title Ekstra bad", "type task_description Bad og hårvask.");
        pickTime("task_start_time", 10, 0);
        pickTime("task_end_time", 9, 0);
        refused(text(R.string.error_message_wrong_time));
        pickTime("task_start_time", 8, 15);
        // The end is still 09:00 from the step before, so the times are now in order and the
        // refusal must come from the employee already being busy.
        refused("Mads Medarbejder er optaget 08:15 - 09:00");
        pickTime("task_start_time", 10, 45);
        pickTime("task_end_time", 18, 45);
        // 10:45 to 18:45 is an 8-hour task; the expected message is formatted with the employee
        // and 7.5.
        refused(String.format(text(R.string.error_message_exceed_time_limit), "Mads Medarbejder", "7.5"));
        assertEquals(tasks, server.store().tasks().size());

        run("tap cancel_action", "tap switch_view_option", "tap " + text(R.string.task_employee), "tap previous_week");
        await("Tandlæge");
        run("tap Tandlæge", "tap edit_task");
        refused(text(R.string.error_message_past_time));
        phone.waitFor(1);
        // One second later the past task's text on the server is unchanged, so the refused edit
        // wrote nothing.
        assertEquals("Sidste uges tandlægebesøg.", task(4091).get("fldText").getAsString());
        assertEquals(tasks, server.store().tasks().size());
    }

    /** Confirm shows exactly one message, starting with the given text, and keeps the dialog open. */
    private void refused(String message) {
        int before = toasts();
        run("tap confirm_action");
        assertEquals(before + 1, toasts());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(message));
        assertTrue(phone.screen(), phone.find("confirm_action") != null);
    }
}
