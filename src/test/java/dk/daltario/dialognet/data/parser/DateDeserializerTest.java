/*
 * Calls DateDeserializer directly, without Gson. A full date-time string with no zone is read in
 * the device's default time zone. An empty string, a date alone, free text and JSON null all give
 * the start of 1970 in that same zone.
 */
package dk.daltario.dialognet.data.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateDeserializerTest {

    private static Date read(JsonElement value) {
        // The type and context arguments are fixed, and the context is passed as null.
        return new DateDeserializer().deserialize(value, Date.class, null);
    }

    @Test
    public void theServersLocalTimeIsReadAndAnythingElseGivesTheEpoch() {
        Calendar expected = Calendar.getInstance();
        // clear() also zeroes the milliseconds; without it, the expected time would carry the
        // current millisecond.
        expected.clear();
        expected.set(2024, Calendar.MARCH, 5, 14, 30, 15);
        assertEquals(expected.getTime(), read(new JsonPrimitive("2024-03-05T14:30:15")));

        expected.clear();
        // Midnight of the first day of 1970 in the default zone, which equals time 0 only when
        // that zone is UTC.
        expected.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        for (JsonElement value : new JsonElement[]{new JsonPrimitive(""), new JsonPrimitive("2024-03-05"),
                new JsonPrimitive("i morgen"), JsonNull.INSTANCE}) {
            // The input's JSON text is used as the message, naming which value failed.
            assertEquals(value.toString(), expected.getTime(), read(value));
        }
    }
}
