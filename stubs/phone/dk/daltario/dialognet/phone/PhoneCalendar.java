/*
 * Stand-in for the phone's calendar provider (content://com.android.calendar): one calendar (id 1)
 * and the events the app adds, kept in an in-memory SQLite database, as the phone would keep them.
 */
package dk.daltario.dialognet.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

public class PhoneCalendar extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider under the calendar's authority. */
    public static PhoneCalendar install() {
        return Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("INSERT INTO calendars (_id, name) VALUES (1, 'Telefon')");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
        return true;
    }

    /**
     * Only the first path segment picks the table, so an item Uri such as events/5 loses its id
     * and query, update and delete then act by selection alone, unlike the platform provider.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
