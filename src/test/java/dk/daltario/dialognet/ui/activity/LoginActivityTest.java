/*
 * Tests the login screen. This covers choosing a root and then a home location from chooser lists,
 * logging in with remember-me, the toast for each kind of refused login, and the update offer when
 * the server demands a newer API version. tapLogin waits for loading to end after each tap, so the
 * toast checked afterwards answers that attempt.
 */
package dk.daltario.dialognet.ui.activity;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.Preferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends JobTest {

    private void tapLogin() {
        run("tap " + text(R.string.login));
        awaitLoaded();
    }

    @Test
    public void theChosenDepartmentsHomeAndTheUsersPasswordOpenTheHomeScreen() {
        toLogin();
        String screen = run("tap root_chooser_text_view");
        // Both roots must be offered in the root chooser.
        assertTrue(screen, screen.contains("Plejecentre Nord") && screen.contains("Plejecentre Syd"));
        run("item chooser_list 0");
        awaitLoaded();
        screen = run("tap home_chooser_text_view");
        assertTrue(screen, screen.contains("Solsikken") && screen.contains("Rosenhaven"));
        // The home chooser must list only the homes of the chosen root, so a home from elsewhere
        // must be absent.
        assertFalse(screen, screen.contains("Egelunden"));

        // Item 1 picks the second home listed, which the header check below shows as Rosenhaven.
        run("item chooser_list 1", "type login personale", "type password personale123", "tap remember_me");
        tapLogin();
        await("gridView");
        awaitLoaded();
        screen = phone.screen();
        assertTrue(screen, screen.contains("[home_logo_location_text] TextView: Rosenhaven"));
        // The ids stored for the user must match the chosen home and root.
        assertEquals(2200, User.getCurrent().getHomeLocationId());
        assertEquals(2000, User.getCurrent().getRootLocationId());
        assertTrue(Preferences.getInstance().getBoolean("remember_me", false));
    }

    @Test
    public void aLoginTheAppOrTheServerRefusesStaysOnTheLoginScreen() {
        toLogin();
        run("tap root_chooser_text_view", "item chooser_list 0");
        awaitLoaded();
        run("type login faelles", "type password faelles123");
        tapLogin();
        // With no home chosen, the login is refused with the pick-your-location toast.
        assertEquals(text(R.string.pick_your_location), ShadowToast.getTextOfLatestToast());

        // faelles belongs to Solsikken only
        run("tap home_chooser_text_view", "item chooser_list 1");
        tapLogin();
        // This refusal shows the login_error resource, whereas the wrong password below shows a
        // fixed message text.
        assertEquals(text(R.string.login_error), ShadowToast.getTextOfLatestToast());

        run("type password forkert");
        tapLogin();
        assertEquals("Forkert brugernavn eller adgangskode.", ShadowToast.getTextOfLatestToast());

        // Typing with no value empties the password field, which gets the empty-field toast.
        run("type password");
        tapLogin();
        assertEquals(text(R.string.empty_login_password), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof LoginActivity);
        assertFalse(User.getCurrent().isLogged());
    }

    @Test
    public void aServerThatRefusesTheAppsVersionOffersTheUpdate() {
        toLogin();
        run("tap root_chooser_text_view", "item chooser_list 0");
        awaitLoaded();
        run("tap home_chooser_text_view", "item chooser_list 0", "type login personale", "type password personale123");
        // Raising the server's minimum API version makes the next login fail the version check.
        server.store().setMinApiVersion("9.0");
        // Keeps the refusing activity so the test can check that Update opens a new LoginActivity
        // instead of reusing this one.
        LoginActivity refused = (LoginActivity) current();
        String screen = run("tap " + text(R.string.login), "wait 1");
        assertTrue(screen, screen.contains("Din version af appen er for gammel"));

        screen = run("tap Update");
        // The screen text records the store link that Update fired.
        assertTrue(screen, screen.contains("-> market://details?id=dk.daltario.dialognet"));
        assertTrue(current() instanceof LoginActivity);
        assertNotSame(refused, current());
        // The new LoginActivity must carry the WRONG_API extra set to true.
        assertTrue(current().getIntent().getBooleanExtra(LoginActivity.WRONG_API, false));
        assertFalse(User.getCurrent().isLogged());
    }
}
