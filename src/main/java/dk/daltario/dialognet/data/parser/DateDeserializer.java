/*
 * Turns JSON date strings of the form yyyy-MM-dd'T'HH:mm:ss into Date objects for Gson, which uses
 * it through a registered type adapter. An empty string, or a value that fails to parse, becomes
 * 1970-01-01 00:00:00 in the default time zone, and the current time is used if even that fails.
 */
package dk.daltario.dialognet.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date deserialization class, used for parsing the date string into a Date object
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    /**
     * Public and non-final, so other code can read it or swap it for another locale.
     */
    public static Locale danish = new Locale("da", "DK");

    private static final String TAG = "DateDeserializer";
    private final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", danish);


    @Override
    public Date deserialize(JsonElement jsonElement, Type typeOF,
                            JsonDeserializationContext context) throws JsonParseException {
        // SimpleDateFormat keeps mutable state while parsing, so calls that share this instance
        // must not parse at the same time.
        synchronized (dateFormatter) {
            Date date;

            try {
                String dateString = jsonElement.getAsString();

                if (!TextUtils.isEmpty(dateString)) {
                    // For example, "2015-03-04T10:20:30" parses to that local time;
                    // DateFormat.parse may leave trailing text after the seconds unread.
                    date = dateFormatter.parse(dateString);
                }
                else {
                    date = dateFormatter.parse("1970-01-01T00:00:00");
                }
            }
            catch (final Exception e) {
                // Fall back to the default date, or the current date if that fails
                try {
                    date = dateFormatter.parse("1970-01-01T00:00:00");
                } catch (ParseException ignored) {
                    // Reached only if the fixed literal fails to parse, so a value is always
                    // returned and no exception reaches Gson.
                    date = new Date();
                }
                Log.e(TAG, "Can't parse date", e);
            }

            return date;
        }
    }
}
