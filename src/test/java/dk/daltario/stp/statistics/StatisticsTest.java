/*
 * Checks that each screen opened sends one OPEN statistics record to the test server, and how each
 * send attempt's outcome is logged under StatisticsService.TAG. lastLog returns the newest message
 * Robolectric captured for that tag, or "" if there is none, so each case asserts on the last
 * attempt only. Three cases are covered: a normal send with its identity fields, no active
 * network, and a server answering with an empty body.
 */
package dk.daltario.stp.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsTest extends JobTest {

    private static String lastLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(StatisticsService.TAG);
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void eachScreenOpenedIsRecordedWithTheIdentityTheHomeScreenSet() {
        loginAsStaff();
        // Two screens are opened with a back step between them, so exactly two records arrive, in
        // opening order: urlId 2101, then 2110.
        run("item gridView 0", "back", "item gridView 1");
        JsonArray records = server.store().statistics();
        assertEquals(records.toString(), 2, records.size());
        // The expected deviceId is read from the same Settings.Secure value the platform reports.
        String androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        assertNotNull(androidId);
        for (int i = 0; i < 2; i++) {
            JsonObject record = records.get(i).getAsJsonObject();
            assertEquals("OPEN", record.get("event").getAsString());
            assertEquals(text(R.string.statistics_client_code), record.get("customerName").getAsString());
            assertEquals(User.getCurrent().getAliasLocation(), record.get("locationName").getAsString());
            assertEquals("DK", record.get("language").getAsString());
            assertEquals(androidId, record.get("deviceId").getAsString());
            assertEquals(1001, record.get("userId").getAsLong());
        }
        assertEquals(2101, records.get(0).getAsJsonObject().get("urlId").getAsLong());
        assertEquals(2110, records.get(1).getAsJsonObject().get("urlId").getAsLong());
        // A normal send ends with this exact message and an empty bracket list.
        assertEquals("Statistic sent, not accepted: []", lastLog());
    }

    @Test
    public void withoutNetworkNothingIsSentAndNoInternetConnectionIsReported() {
        loginAsStaff();
        // With null as the active network, no record reaches the server.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run("item gridView 0");
        assertEquals(0, server.store().statistics().size());
        assertEquals("Statistic not sent: NoInternetConnection", lastLog());
    }

    @Test
    public void anEmptyAnswerIsReportedAsServerError() throws Exception {
        loginAsStaff();
        // A statistics server that answers with an empty body.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Requests are redirected by pointing http.proxyPort at the empty server. The finally
        // block puts back 8765 and stops the server even when the assertion fails, so later tests
        // reach the usual server.
        System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
        try {
            String screen = run("item gridView 0");
            assertFalse(screen, screen.contains("!!"));
        } finally {
            System.setProperty("http.proxyPort", "8765");
            empty.stop(0);
        }
        assertEquals("Statistic not sent: ServerError", lastLog());
    }
}
