/*
 * As the leader on a large landscape configuration, checks the week grid per employee and per
 * resident, moving between weeks, filtering residents by address, a task starting at midnight, and
 * how a failed week load is reported. Cells are read from the screen text through row, given a row
 * label, and day, given a day index.
 */
package dk.daltario.stp.taskplanner.ui.fragment;

import dk.daltario.dialognet.ui.activity.TaskPlannerJob;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w1600dp-h1200dp-xlarge-land")
public class TaskPlannerWeekFragmentTest extends TaskPlannerJob {

    @Test
    public void theAdminSeesTheWeekPerEmployeeAndPerResidentAndFiltersTheResidentsByAddress() {
        openPlanner("leder", "leder123");
        await("Morgenmedicin");
        String screen = phone.screen();
        // The week number comes from a Danish-locale Calendar, so it follows Danish week
        // numbering, as the header "Uge N," does.
        assertTrue(screen, screen.contains("Uge " + Calendar.getInstance(new Locale("da", "DK")).get(Calendar.WEEK_OF_YEAR) + ","));
        assertTrue(screen, day(row(screen, "Mads Medarbejder"), today()).contains("Morgenmedicin"));
        assertTrue(screen, day(row(screen, "Eva Ansat"), today()).contains("Gåtur"));
        // "Frisør" sits in the no-employee row on day 2, while Lene Leder's row holds no task at
        // all.
        assertTrue(screen, day(row(screen, "Ingen medarbejder"), 2).contains("Frisør"));
        assertFalse(screen, row(screen, "Lene Leder").contains("task_title"));

        run("tap next_week");
        // Next week has no "Morgenmedicin". Going back restores it, the week before holds
        // "Tandlæge", and current_week_button returns to this week.
        until("next week's empty rows", () -> !phone.screen().contains("Morgenmedicin"));
        run("tap previous_week");
        await("Morgenmedicin");
        run("tap previous_week");
        await("Tandlæge");
        run("tap current_week_button");
        await("Morgenmedicin");

        run("tap switch_view_option", "tap Beboer");
        screen = phone.screen();
        // The no-resident row offers the add button, and each resident's row holds that resident's
        // tasks.
        assertTrue(screen, row(screen, "Ingen beboer").contains("task_add_button"));
        assertTrue(screen, day(row(screen, "Karen Beboer"), today()).contains("Hjælp med bad"));
        assertTrue(screen, row(screen, "Inge Beboer").contains("Frisør"));

        run("tap resident_location_filter", "tap Hus B");
        screen = phone.screen();
        assertTrue(screen, screen.contains("Ole Beboer") && screen.contains("Inge Beboer"));
        // The Hus B filter leaves only Ole and Inge and hides the no-resident row; "Alle adresser"
        // brings back every row.
        assertFalse(screen, screen.contains("Rasmus Beboer") || screen.contains("Ingen beboer"));

        run("tap resident_location_filter", "tap Alle adresser");
        screen = phone.screen();
        assertTrue(screen, screen.contains("Ingen beboer") && screen.contains("Rasmus Beboer"));
    }

    @Test
    public void aTaskFromMidnightShowsOnItsDayAndAFailedWeekIsReported() {
        openPlanner("leder", "leder123");
        await("Morgenmedicin");
        run("tap task_add_button", "type task_title Nattevagt", "type task_description Runde på gangen.");
        // A task from 00:00 to 01:00 must appear in today's column for Mads.
        pickTime("task_start_time", 0, 0);
        pickTime("task_end_time", 1, 0);
        run("tap task_employee", "item contentListView 0", "tap OK", "tap confirm_action");
        until("the task in Mads' row", () -> day(row(phone.screen(), "Mads Medarbejder"), today()).contains("Nattevagt"));

        // The toasts are counted before the server stops, so exactly one new toast marks the
        // failed load of the next week.
        int before = toasts();
        server.stop();
        run("tap next_week");
        until("the failed week reported", () -> toasts() == before + 1);
    }
}
