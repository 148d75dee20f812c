/*
 * Every method here builds its Calendar through getCalendarInstance, and FormatUtils formats with
 * getLocale, so one locale lookup, made on each call, governs all of them. Only the locale comes
 * from the configuration; the time zone is always the device default.
 */
package dk.daltario.stp.taskplanner.utils;

import dk.daltario.stp.taskplanner.TaskPlannerConfiguration;
import dk.daltario.stp.taskplanner.error.TaskPlannerException;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the task planner. Calendars follow the configured locale, so weeks start on the
 * day that locale starts them (Monday for da_DK). The Calendar methods return a changed copy and
 * leave the given calendar as it is.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * A calendar at the current time in the configured locale.
     */
    public static Calendar getCalendarInstance() {
        // A new Calendar on every call, so callers may change it freely.
        return Calendar.getInstance(getLocale());
    }

    public static Date addDayToDate(Date date, int days) {
        Calendar calendar = getCalendarInstance();
        calendar.setTime(date);
        // Adds calendar days, not 24-hour blocks, so the time of day stays the same across a
        // daylight saving change. Negative values go back, and months and years roll over: the
        // last day of a month plus 1 gives the 1st of the next.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * True when both dates fall on the same calendar day.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar firstCalendar = getCalendarInstance();
        firstCalendar.setTime(first);
        Calendar secondCalendar = getCalendarInstance();
        secondCalendar.setTime(second);
        // Era, year and day of year together fix a day, so two dates a minute apart on either side
        // of New Year's midnight count as different days; both are read in the device time zone.
        return firstCalendar.get(Calendar.ERA) == secondCalendar.get(Calendar.ERA)
                && firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The same day at 00:00:00.000.
     */
    public static Date setTimeToMidnight(Date date) {
        Calendar calendar = getCalendarInstance();
        calendar.setTime(date);
        return setTimeToMidnight(calendar).getTime();
    }

    public static Calendar setTimeToMidnight(Calendar calendar) {
        // The clone leaves the caller's calendar unchanged. HOUR_OF_DAY is used, so 14:37:12.345
        // becomes 00:00:00.000 whatever the AM/PM field holds.
        Calendar midnight = (Calendar) calendar.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }

    /**
     * The same day at 23:59:59.000.
     */
    public static Date setTimeToEndOfTheDay(Date date) {
        Calendar calendar = getCalendarInstance();
        calendar.setTime(date);
        return setTimeToEndOfTheDay(calendar).getTime();
    }

    public static Calendar setTimeToEndOfTheDay(Calendar calendar) {
        // Cloned in the same way; 14:37:12.345 becomes 23:59:59.000.
        Calendar endOfDay = (Calendar) calendar.clone();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        endOfDay.set(Calendar.MILLISECOND, 0);
        return endOfDay;
    }

    /**
     * The configured locale; the device's own while no configuration has been built.
     */
    static Locale getLocale() {
        try {
            // Looked up on each call, so a configuration built later takes effect at once;
            // package-private so that FormatUtils can share it.
            return TaskPlannerConfiguration.getInstance().getTaskPlannerLocale();
        } catch (TaskPlannerException e) {
            return Locale.getDefault();
        }
    }
}
