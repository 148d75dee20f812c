/*
 * Wraps the device calendar provider so Node records can be added as calendar events, checked for
 * and removed. Each operation first asks getCalendarUriBase for a provider authority, appends
 * "events" and queries, inserts or deletes on that URI. insertEvent returns the new row id, or 0
 * on a refused insert or null node, and hasEvent and deleteEvent take such an id back to find the
 * row.
 */
package dk.daltario.dialognet.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import dk.daltario.dialognet.data.entity.Node;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarSyncUtil {

    public static boolean deleteEvent(Context context, long syncId) {
        ContentResolver cr = context.getContentResolver();

        Uri uri = Uri.parse(getCalendarUriBase(context) + "events");

        // The row is matched on its _id column; the result is true only when exactly one row was
        // deleted, so an unknown id gives false.
        return cr.delete(uri, "_id="+syncId, null) == 1;
    }

    @SuppressLint("InlinedApi")
    public static long insertEvent(Context context, Node node) {
        if (node == null) {
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        // The end time is the last millisecond of the start date's day in the default time zone,
        // so a node starting at 14:30 gets an event ending 23:59:59.999 that same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(node.getStartDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        cv.put(CalendarContract.Events.DTSTART, node.getStartDate().getTime());
        cv.put(CalendarContract.Events.DTEND, cal.getTimeInMillis());
        // Falls back to the node's name when the title is null or empty.
        cv.put(CalendarContract.Events.TITLE, !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName());
        cv.put(CalendarContract.Events.DESCRIPTION, node.getText());

        // Events always go to the calendar whose id is 1.
        cv.put(CalendarContract.Events.CALENDAR_ID, 1);

        // The device's default zone id is stored with the event.
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        Uri uri = Uri.parse(getCalendarUriBase(context) + "events");
        Uri result = cr.insert(uri, cv);

        // The new event's id is the last path segment of the returned row URI, or 0 when the
        // provider refused the insert.
        long eventID = result != null ? Long.parseLong(result.getLastPathSegment()) : 0;
        return eventID;
    }

    public static boolean hasEvent(Context context, long eventId) {
        // 0 is what insertEvent returns when no event was created, so no query is made for it.
        if (eventId == 0) {
            return false;
        }

        ContentResolver cr = context.getContentResolver();

        Uri uri = Uri.parse(getCalendarUriBase(context) + "events");

        Cursor c = cr.query(uri, null, "_id=" + eventId, null, null);
        // An event exists when the cursor has at least one row; the cursor is closed before
        // returning either way.
        boolean result = c != null && c.moveToFirst();
        if (c != null) {
            c.close();
        }
        return result;
    }

    public static String getCalendarUriBase(Context context) {
        String calendarUriBase = null;
        Uri calendars = Uri.parse("content://calendar/calendars");
        Cursor managedCursor = null;
        try {
            managedCursor = context.getContentResolver().query(calendars, null, null, null, null);
        } catch (Exception e) {
        }
        if (managedCursor != null) {
            calendarUriBase = "content://calendar/";
        } else {
            calendars = Uri.parse("content://com.android.calendar/calendars");
            try {
                managedCursor = context.getContentResolver().query(calendars, null, null, null, null);
            } catch (Exception e) {
            }
            if (managedCursor != null) {
                calendarUriBase = "content://com.android.calendar/";
            }
        }

        // At most one of the two probes left a cursor here, and this closes it.
        if (managedCursor != null) {
            managedCursor.close();
        }
        return calendarUriBase;
    }
}
