/*
 * The patterns live in the enum, so a screen can only ask for one of these fixed formats.
 */
package dk.daltario.stp.taskplanner.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates for the task planner's screens in the configured locale.
 */
public final class FormatUtils {

    /**
     * The formats the screens use, e.g. "09:30", "5. mar.", "5. mar. 2024", "tirsdag 5. marts".
     */
    public enum DateFormat {
        HoursMinutes("HH:mm"),
        ShortMonthDay("d. MMM"),
        ShortMonthDayYear("d. MMM yyyy"),
        DayFullMonth("EEEE d. MMMM");

        /**
         * Private, but FormatUtils encloses the enum, so formatDate can still read it.
         */
        private final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }
    }

    private FormatUtils() {
    }

    public static String formatDate(Date date, DateFormat dateFormat) {
        // A new SimpleDateFormat on each call, as it is not thread-safe. Month and day names come
        // from the configured locale, and the time zone from the device.
        return new SimpleDateFormat(dateFormat.pattern, DateUtils.getLocale()).format(date);
    }
}
