/*
 * Runs on a large landscape screen. A task is deleted on the server between opening its delete
 * dialog and confirming it. The refused delete must then close the progress view, and the task
 * must stay listed.
 */
package dk.daltario.dialognet.ui.activity;

import dk.daltario.dialognet.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w1600dp-h1200dp-xlarge-land")
public class TaskPlannerActivityTest extends TaskPlannerJob {

    @Test
    public void aDeleteTheServerRefusesClosesTheProgress() throws Exception {
        openPlanner("leder", "leder123");
        await("Gåtur");
        run("tap Gåtur", "tap delete_task");
        // Another device deletes the task first.
        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:8765/umbraco/api/taskplaner/DELETE?id=4002").openConnection();
        other.setRequestMethod("DELETE");
        assertEquals(200, other.getResponseCode());

        run("tap " + text(R.string.task_confirm_delete));
        // The progress view can close only after the server has answered, so the test polls for it
        // instead of checking once.
        until("the progress closed", () -> phone.find("progress") == null);
        assertTrue(phone.screen().contains("Gåtur"));
    }
}
