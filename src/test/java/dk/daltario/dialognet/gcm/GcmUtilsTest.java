/*
 * Checks push registration end to end against the test server. Logging in makes the app register
 * the phone as a device, and the device's token and id are stored in the preferences. The test
 * then clears the messaging client's static instance and starts a new Phone. A second login must
 * then send the stored token and keep the same device id instead of registering a new one.
 */
package dk.daltario.dialognet.gcm;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.storage.Preferences;
import dk.daltario.dialognet.phone.Phone;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GcmUtilsTest extends JobTest {

    /**
     * Polls the server's device list up to 100 times, 0.1 s apart, until the last device belongs
     * to personKey. It then requires the list to hold exactly one device, so a second registration
     * fails here instead of passing unnoticed.
     */
    private JsonObject awaitDevice(String personKey) {
        for (int i = 0; i < 100; i++) {
            JsonArray devices = server.store().devices();
            if (devices.size() > 0 && devices.get(devices.size() - 1).getAsJsonObject()
                    .get("personkey").getAsString().equals(personKey)) {
                assertEquals(devices.toString(), 1, devices.size());
                return devices.get(0).getAsJsonObject();
            }
            phone.waitFor(0.1);
        }
        throw new AssertionError("no device of " + personKey + ": " + server.store().devices());
    }

    @Test
    public void theFirstSyncRegistersThePhoneAndALaterStartSendsTheStoredToken() throws Exception {
        loginAsStaff();
        JsonObject device = awaitDevice("1001");
        String token = device.get("token").getAsString();
        assertTrue(token, token.length() > 20);
        assertEquals("GOOG", device.get("type").getAsString());
        assertEquals(text(R.string.push_project_code), device.get("ProjectCode").getAsString());
        Preferences prefs = Preferences.getInstance();
        assertEquals(token, prefs.getString(GcmUtils.PROPERTY_REGISTRATION_ID));
        assertEquals(device.get("id").getAsLong(), prefs.getLong("pushDeviceId"));

        // A later start in a fresh process, whose Play services would make a new token if asked.
        Field gcm = GoogleCloudMessaging.class.getDeclaredField("instance");
        gcm.setAccessible(true);
        gcm.set(null, null);
        phone = new Phone();
        login("leder", "leder123");
        JsonObject again = awaitDevice("1003");
        assertEquals(token, again.get("token").getAsString());
        // The id must match as well as the token, so the later login updated the existing device
        // and did not add a new entry.
        assertEquals(device.get("id"), again.get("id"));
    }
}
