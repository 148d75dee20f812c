/*
 * Base class for Robolectric UI tests that drive the app through a Phone and check results against
 * a StubServer. Before each test it uses reflection to reset static singletons, two activities'
 * lastPaused times and the Otto bus registrations. It then starts the server on a seed file and
 * creates a Phone; after each test it stops the server. run executes text commands and returns the
 * screen. await and awaitScreen poll within a time bound and fail with a screen dump. toLogin and
 * login walk the splash and login screens in the order the app requires.
 */
package dk.daltario.dialognet;

import android.app.Activity;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import dk.daltario.dialognet.phone.Phone;
import dk.daltario.dialognet.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * A job run from the app's start: a fresh stub server on its seed and the phone switched on, as
 * ./start does. The app keeps singletons in static fields, which outlive one test's Application
 * under Robolectric; they are cleared first so that each test starts as a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Pairs of class name and static field name, looked up by reflection; if one of these fields
     * is renamed, every subclass test fails in setup with NoSuchFieldException.
     */
    private static final String[][] SINGLETONS = {
            {"dk.daltario.dialognet.data.storage.Preferences", "instance"},
            {"dk.daltario.dialognet.data.storage.DatabaseHelper", "instance"},
            {"dk.daltario.dialognet.data.entity.User", "current"},
            {"dk.daltario.dialognet.gcm.GcmUtils", "instance"},
            {"dk.daltario.stp.statistics.utils.Preferences", "instance"},
            {"dk.daltario.stp.statistics.Statistics", "statistics"},
            {"dk.daltario.stp.statistics.Statistics", "context"},
            {"dk.daltario.stp.taskplanner.TaskPlannerConfiguration", "taskPlannerConfiguration"},
            {"com.google.android.gms.gcm.GoogleCloudMessaging", "instance"},
    };

    protected StubServer server;
    protected Phone phone;

    @Before
    public void switchOn() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // the time of the last pause: an earlier test's would start the 20 s refresh on the first resume
        for (String activity : new String[]{"BaseActivity", "WrapActivity"}) {
            Field field = Class.forName("dk.daltario.dialognet.ui.activity." + activity).getDeclaredField("lastPaused");
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
        // Otto's Bus keeps its subscribers in these private maps; clearing them drops handlers and
        // producers registered by an earlier test's objects.
        for (String handlers : new String[]{"handlersByType", "producersByType"}) {
            Field field = com.squareup.otto.Bus.class.getDeclaredField(handlers);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(dk.daltario.dialognet.server.event.BusProvider.getBus())).clear();
        }
        // The seed path is relative to the working directory the tests run in.
        server = StubServer.start(8765, new File("stubs/server/seed.json"));
        phone = new Phone();
    }

    @After
    public void switchOff() {
        // Every test uses the same fixed port, so each server is stopped before the next test
        // starts its own.
        server.stop();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the commands in turn and returns the screen after the last one. */
    protected String run(String... commands) {
        // With no commands, the current screen is returned unchanged.
        String screen = phone.screen();
        for (String command : commands) {
            screen = phone.run(command);
        }
        return screen;
    }

    /** Waits until a view called target shows, failing the test if none does. */
    protected void await(String target) {
        // On failure the message carries the whole screen dump.
        assertTrue(target + " never showed:\n" + phone.screen(), phone.waitUntil(target, 15));
    }

    protected Activity current() {
        return phone.current();
    }

    /** Waits until the activity on top is of that type and has loaded, failing the test if not. */
    protected void awaitScreen(Class<? extends Activity> type) {
        // At most 150 polls of waitFor(0.1), the same bound as await's 15.
        for (int i = 0; i < 150 && !type.isInstance(current()); i++) {
            phone.waitFor(0.1);
        }
        assertTrue(type.getSimpleName() + " never showed:\n" + phone.screen(), type.isInstance(current()));
        // After the screen type matches, it also waits for that screen's data.
        awaitLoaded();
    }

    /** Waits until the screen's progress overlay has gone, failing the test if it stays. */
    protected void awaitLoaded() {
        // what was asked for has a moment to start loading first
        phone.waitFor(0.5);
        // The loop ends as soon as no view called progress_container can be found.
        for (int i = 0; i < 150 && phone.find("progress_container") != null; i++) {
            phone.waitFor(0.1);
        }
        assertTrue("still loading:\n" + phone.screen(), phone.find("progress_container") == null);
    }

    /** From the splash screen to the login screen with its departments loaded. */
    protected void toLogin() {
        // text() resolves the string resource, so the tap matches the label in the test's locale.
        run("tap " + text(R.string.continue_without_download));
        await("root_chooser_text_view");
        awaitLoaded();
    }

    /** From the splash or login screen to the home screen of the seed's first home. */
    protected void login(String user, String password) {
        // Only the splash screen needs toLogin; on the login screen the department chooser is used
        // directly.
        if (current() instanceof dk.daltario.dialognet.ui.activity.SplashActivity) {
            toLogin();
        }
        // Picks the first department and waits for the load before opening the home chooser, then
        // picks the first home and types the credentials.
        run("tap root_chooser_text_view", "item chooser_list 0");
        awaitLoaded();
        run("tap home_chooser_text_view", "item chooser_list 0",
                "type login " + user, "type password " + password, "tap " + text(R.string.login));
        await("gridView");
        awaitLoaded();
    }

    protected void loginAsStaff() {
        login("personale", "personale123");
    }

    /** The server's node with this title. */
    protected JsonObject node(String title) {
        for (JsonObject node : server.store().nodes()) {
            // Matches on fldTitle; the first match wins, and a missing title fails the test.
            if (node.get("fldTitle").getAsString().equals(title)) {
                return node;
            }
        }
        throw new AssertionError("no node " + title);
    }

    /** The server's node under parentId with this name, or null. */
    protected JsonObject child(long parentId, String name) {
        for (JsonObject node : server.store().nodes()) {
            // Compares parentId numerically and name exactly; unlike node(), it returns null
            // instead of failing.
            if (node.get("parentId").getAsLong() == parentId && name.equals(node.get("name").getAsString())) {
                return node;
            }
        }
        return null;
    }

    /** Taps a button of the list row whose title is shown as title (the row's swiped-open bottom). */
    protected void tapInRow(String title, int button) {
        View v = phone.find(title);
        // Walks up from the title's view to the enclosing SwipeLayout, so the button is looked up
        // in that row only and the same id in other rows is not hit.
        while (!(v instanceof SwipeLayout)) {
            v = (View) v.getParent();
        }
        v.findViewById(button).performClick();
        run("show");
    }
}
