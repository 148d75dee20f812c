/*
 * Stand-in for the phone's media store (content://media): it answers the scan that Android runs on
 * a file:// camera target of an app made for an older Android, keeping the file where it is, so the
 * camera writes to the file the app named.
 */
package dk.daltario.dialognet.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

public class PhoneMedia extends ContentProvider {

    /** Registers the provider under the media store's authority. */
    public static PhoneMedia install() {
        return Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** scan_file (the file's path as arg): the scanned file's own Uri back. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (arg != null) {
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
