/*
 * Date helpers for the app: formatting and parsing with a Danish locale through a per-pattern
 * cache of SimpleDateFormat, moving a date to the start or end of its day, merging the time of one
 * date with the day of another, and turning Copenhagen wall-clock time into a Date. The Date
 * overloads copy the value into a fresh Calendar in the default zone and delegate to the Calendar
 * overloads. Those overloads change the Calendar they are given and return that same instance.
 * Push items can be reduced to the distinct days they fall on.
 */
package dk.daltario.dialognet.utils;

import android.util.Log;

import dk.daltario.dialognet.data.entity.PushItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateUtils {
    public static final String TAG = "DateUtils";

    public static final String dd_MMMM_hh_mm = "dd MMMM, HH:mm";
    public static final String dd_MMM_YYYY_hh_mm = "dd MMM yyyy, HH:mm";
    public static final String MMM_dd_hh_mm = "MMM dd, HH:mm";
    public static final String HHmmss = "HHmmss";
    public static final String yyyy_MM_dd_T_hh_mm_ss = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String EEE_dd_MMM = "EEE 'd.' dd MMM";
    public static final String dd_MMMM = "dd MMMM";
    public static final String cccc_dd = "cccc dd";
    public static final String dd_MM_yyyy = "dd.MM.yyyy";
    public static final String dd_MM_yyyy_HH_mm = "dd-MM-yyyy HH:mm:ss";
    public static final String hh_mm = "HH:mm";
    public static final String EEEE_dd_MM_yyyy = "EEEE, dd.MM.yyyy";
    public static final String LLLL_y = "LLLL y";
    public static final String MMMM_yyyy = "MMMM yyyy";
    public static final String MM_dd_yyyy_HH_mm_ss_aa = "MM/dd/yyyy HH:mm:ss aa";
    public static final String HH_mm_dd_MM_yyyy = "HH:mm dd.MM.yyyy";
    public static final String yyyyMMdd = "yyyyMMdd";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms; the week is 7 of these days.
     */
    public static final long DAY_TIME_MILLIS = 86400000L;
    public static final long WEEK_TIME_MILLIS = 604800000;
    /**
     * Counts 365 days, with no leap day.
     */
    public static final long YEAR_TIME_MILLIS = 365 * 24 * 60 * 60 * 1000L;

    public static Locale danish = new Locale("da", "DK");
    /**
     * Shared cache keyed by pattern string, filled lazily by getDateFormat.
     */
    public static Map<String, DateFormat> map = new HashMap<>();

    public static Locale getLocale() {
        return danish;
    }

    public static Calendar setTimeToMidnight(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date setTimeToMidnight(final Date date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date.getTime());
        return setTimeToMidnight(c).getTime();
    }

    /**
     * Milliseconds are set to 0, so the result is 23:59:59.000, one second before the next
     * midnight.
     */
    public static Calendar setTimeToEndOfTheDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date setTimeToEndOfTheDay(final Date date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date.getTime());
        return setTimeToEndOfTheDay(c).getTime();
    }

    /**
     * Takes hour, minute, second and millisecond from time and the calendar day from day, both
     * read in the default zone. A time at 09:15 combined with any day D gives D at 09:15. Returns
     * null if either argument is null.
     */
    public static Date composeDateTime(Date time, Date day) {
        Date date = null;
        if (time != null && day != null) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();

            start.setTime(time);
            end.setTime(day);

            end.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
            end.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
            end.set(Calendar.SECOND, start.get(Calendar.SECOND));
            end.set(Calendar.MILLISECOND, start.get(Calendar.MILLISECOND));
            date = end.getTime();
        }
        return date;
    }

    public static Date stringToDate(String dateString, String dateFormat) throws ParseException {
        // Throws ParseException when the text does not fit the pattern.
        return getDateFormat(dateFormat).parse(dateString);
    }

    public static String timeInMillisToString(long timeInMills, String format) {
        Date date = new Date(timeInMills);
        return dateToString(date, format);
    }

    /**
     * Subtracts the zone's raw offset, not any daylight-saving offset, from the current epoch
     * time; with a +1 hour zone offset the result is now minus 3600000 ms.
     */
    public static long getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        long timeZoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        return calendar.getTimeInMillis() - timeZoneOffset;
    }

    /**
     * Never throws: a null date gives "" and a formatting failure is logged and also gives "".
     */
    public static String convertDate(Date date, String pattern) {
        String converted = "";
        try {
            converted = date == null ? "" : DateUtils.dateToString(date, pattern);
        } catch (Exception e) {
            Log.e(TAG, "Can't convert date to pattern " + pattern);
        }
        return converted;
    }

    /**
     * Each pattern gets one SimpleDateFormat with the Danish locale on first use; later calls
     * return that same cached instance.
     */
    public static DateFormat getDateFormat(String dateFormat) {
        if (!map.containsKey(dateFormat)) {
            DateFormat mFormat = new SimpleDateFormat(dateFormat, getLocale());
            map.put(dateFormat, mFormat);
        }

        return map.get(dateFormat);
    }

    public static String dateToString(final Date date, String dateFormat) {
        return getDateFormat(dateFormat).format(date);
    }

    public static String dateToString(final Calendar calendar, String dateFormat) {
        Date date = calendarToDate(calendar);
        return dateToString(date, dateFormat);
    }

    public static Date calendarToDate(final Calendar calendar) {
        return new Date(calendar.getTimeInMillis());
    }


    /**
     * Reads the current wall-clock fields in Copenhagen and keeps them while switching to the
     * default zone (Joda treats a null zone as the default), so the Date prints Copenhagen's clock
     * time when shown in the default zone.
     */
    public static Date getOriginalDate() {
        DateTimeZone denmarkDateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        return new DateTime(denmarkDateTimeZone).withZoneRetainFields(null).toDate();
    }

    public static Date getOriginalDate(long timeInMillis) {
        DateTimeZone denmarkDateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        return new DateTime(timeInMillis, denmarkDateTimeZone).withZoneRetainFields(null).toDate();
    }

    /**
     * Two instants count as the same day when they format to the same yyyyMMdd string in the
     * formatter's zone.
     */
    public static boolean areDaysEquals(long day1, long day2){
        return timeInMillisToString(day1, yyyyMMdd).equals(timeInMillisToString(day2, yyyyMMdd));
    }

    /**
     * Each item's date is cut to midnight and put in a HashSet, so items on the same day collapse
     * to one entry. The list follows HashSet order, not time order. A null or empty input gives an
     * empty list.
     */
    public static List<Date> generateDistinctDatesFromEvents(List<PushItem> events) {
        List<Date> distinctDates;

       if (events != null && !events.isEmpty()) {
           Set<Date> datesFromEvents = new HashSet<>();
           for (PushItem mEvent: events) {
               datesFromEvents.add(DateUtils.setTimeToMidnight(mEvent.getDate()));
           }
           distinctDates = new ArrayList<>(datesFromEvents);
       } else {
           distinctDates = new ArrayList<>();
       }

        return distinctDates;
    }
}
