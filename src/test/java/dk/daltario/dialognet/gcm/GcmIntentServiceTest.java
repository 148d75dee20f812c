/*
 * Sends push messages through the app as a logged-in staff user, using JobTest's phone and stub
 * server, and checks where each one ends up. push() builds the command text the phone accepts: a
 * PushItem as JSON, Base64-encoded into the message's text field. With a screen open, a push shows
 * a dialog and is saved to the current user's notifications. With no screen open, it becomes a
 * system notification that opens HomeActivity. Malformed data, or a push while logged out, leaves
 * no trace.
 */
package dk.daltario.dialognet.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.HomeActivity;
import dk.daltario.dialognet.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GcmIntentServiceTest extends JobTest {

    /** The push command for a PushItem of the push server, dated in the server's format. */
    private static String push(String owner, String text) {
        // The JSON is built by concatenation, so owner and text must contain no quotes or
        // backslashes.
        String item = "{\"id\":9001,\"userId\":1001,\"date\":\"2024-05-01T10:00:00\",\"text\":\"" + text
                + "\",\"owner\":\"" + owner + "\",\"comment\":\"\"}";
        // NO_WRAP keeps the Base64 on one line, because a raw line break inside a JSON string is
        // not valid.
        return "push {\"text\":\"" + Base64.encodeToString(item.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + "\",\"from\":\"123\"}";
    }

    private static ShadowNotificationManager notifications() {
        // Robolectric's shadow records posted notifications so the tests can count and inspect
        // them.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aPushIsStoredAndShownInADialogOnTheOpenScreen() {
        loginAsStaff();
        String screen = run(push("Anna Jensen", "Husk sommerfesten"));
        assertTrue(screen, screen.contains("[title] TextView: Anna Jensen"));
        assertTrue(screen, screen.contains("[text] TextView: Husk sommerfesten"));
        assertEquals(1, User.getCurrent().getNotifications().size());
        assertEquals("Husk sommerfesten", User.getCurrent().getNotifications().get(0).getText());
        // A push shown as a dialog posts no system notification.
        assertEquals(0, notifications().size());
        assertFalse(run("tap OK").contains("Anna Jensen"));
    }

    @Test
    public void aPushWhileNoScreenShowsStaysInThePanelAndOpensTheHomeScreen() {
        loginAsStaff();
        // back leaves the home screen, so no activity is on top when the push arrives.
        run("back", push("Anna Jensen", "Husk sommerfesten"));
        assertNull(current());
        Notification notification = notifications().getNotification(GcmUtils.NOTIFICATION_ID);
        assertEquals("Husk sommerfesten", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the notification starts when tapped.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Husk sommerfesten", open.getStringExtra(GcmIntentService.PUSH_TEXT));
        assertEquals("Anna Jensen", ((PushItem) open.getSerializableExtra("pushNodeItem")).getOwner());
    }

    @Test
    public void malformedPushesAndPushesWhileLoggedOutAreDropped() {
        loginAsStaff();
        // Invalid JSON, a text that is not Base64, and a message with no text field.
        String screen = run("push not json", "push {\"text\":\"ikke base64!\"}", "push {\"from\":\"123\"}");
        assertFalse(screen, screen.contains("[title]"));
        assertEquals(HomeActivity.class, current().getClass());
        assertEquals(0, User.getCurrent().getNotifications().size());

        run("tap logoutBtn");
        assertEquals(LoginActivity.class, current().getClass());
        // After logout the push is not shown, not posted and not stored.
        screen = run(push("Anna Jensen", "Husk sommerfesten"));
        assertFalse(screen, screen.contains("Anna Jensen"));
        assertEquals(0, notifications().size());
        assertEquals(0, User.getCurrent().getNotifications().size());
    }
}
