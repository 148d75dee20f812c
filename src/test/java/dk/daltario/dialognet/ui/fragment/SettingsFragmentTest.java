/*
 * Checks the settings screen reached through the news list's menu entry "Indstillinger". Each save
 * writes the chosen server address and the API version, which are then read back through Settings.
 * When no server is chosen, or the custom choice has an empty address, the current address is
 * kept.
 */
package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.utils.Settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsFragmentTest extends JobTest {

    private void openSettings() {
        loginAsStaff();
        run("item gridView 0");
        await("node_title");
        run("wait 1", "tap nav_bar_menu", "tap Indstillinger", "wait 1");
        // The settings screen counts as open only once its save button can be found.
        assertTrue(phone.screen(), phone.find("settings_save") != null);
    }

    @Test
    public void theServerAddressAndApiVersionAreChanged() {
        openSettings();
        // The custom address is chosen before its field is typed in, and both values take effect
        // on save.
        run("tap settings_custom_url", "type settings_custom_url_value http://localhost:8765/ny/",
                "type settings_api_version 1.2.0", "tap settings_save");
        assertEquals("http://localhost:8765/ny/", Settings.getServerUrl());
        assertEquals("1.2.0", Settings.getApiVersion());
    }

    @Test
    public void saveKeepsTheAddressWithoutAChoiceOrWithAnEmptyOneAndTakesAChosenServer() {
        openSettings();
        String production = Settings.getServerUrl();
        // Only the API version is changed here, so the address stays at the value it had when the
        // screen opened.
        run("type settings_api_version 1.3.0", "tap settings_save");
        assertEquals(production, Settings.getServerUrl());
        assertEquals("1.3.0", Settings.getApiVersion());
        run("tap settings_development_url", "tap settings_save");
        assertEquals(Settings.DEVELOPMENT_SERVER_URL, Settings.getServerUrl());
        // The custom choice is selected with an empty field, so the address stays at the
        // development server chosen just before.
        run("tap settings_custom_url", "tap settings_save");
        assertEquals(Settings.DEVELOPMENT_SERVER_URL, Settings.getServerUrl());
        run("tap settings_production_url", "tap settings_save");
        assertEquals(Settings.PRODUCTION_SERVER_URL, Settings.getServerUrl());
    }
}
