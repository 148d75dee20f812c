/*
 * Tests the splash screen: the application instance, the prompt to use the new app, and the
 * delayed move to login when the user continues. It also checks that a remembered user goes
 * straight to the home screen on a new Phone.
 */
package dk.daltario.dialognet.ui.activity;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.phone.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SplashActivityTest extends JobTest {

    @Test
    public void theApplicationStartsAndTheSplashOffersTheNewApp() {
        assertSame(RuntimeEnvironment.getApplication(), DialogNetApplication.getInstance());
        assertEquals(SplashActivity.class, current().getClass());
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[splash_image] ImageView"));
        assertTrue(screen, screen.contains(String.format(text(R.string.promt_to_use_new_app), text(R.string.app_name))));
    }

    @Test
    public void continuingWithoutTheNewAppOpensTheLoginAfterTwoSeconds() {
        // The splash must still show after 1.5 s and the login must show after 2.5 s, which
        // brackets a delay of about two seconds.
        run("tap " + text(R.string.continue_without_download), "wait 1.5");
        assertEquals(SplashActivity.class, current().getClass());
        run("wait 1");
        assertEquals(LoginActivity.class, current().getClass());
    }

    @Test
    public void aRememberedUserGoesStraightToTheHomeScreen() {
        toLogin();
        run("tap remember_me");
        login("personale", "personale123");

        // A new Phone starts the app again, keeping the remember-me choice stored by the login
        // above.
        phone = new Phone();
        run("tap " + text(R.string.continue_without_download), "wait 2.5");
        assertEquals(HomeActivity.class, current().getClass());
    }
}
