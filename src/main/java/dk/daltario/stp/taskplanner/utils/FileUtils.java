/*
 * Static helpers that take task media from where it is made or picked to a path, a MIME type and a
 * preview. Camera output gets a new file Uri, picked content Uris are resolved to paths, and paths
 * or URLs are typed by extension or previewed with a frame read off the main thread.
 */
package dk.daltario.stp.taskplanner.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * File helpers for task media: MIME types, the camera's output file, the path behind a picked
 * item, and a still frame of a video.
 */
public final class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Callers pass 2 for a video file; any other value gives a photo file.
     */
    private static final int MEDIA_TYPE_VIDEO = 2;
    private static final String MEDIA_DIRECTORY_NAME = "TaskPlanner";

    private FileUtils() {
    }

    /**
     * The MIME type of a file path or URL from its extension, e.g. "image/jpeg" or "video/mp4";
     * "" when the extension is missing or unknown.
     */
    public static String getMimeType(String pathOrUrl) {
        String name = pathOrUrl;
        int queryStart = name.indexOf('?');
        // The query and fragment are cut first, so dots or slashes in them are never taken for the
        // extension.
        if (queryStart >= 0) {
            name = name.substring(0, queryStart);
        }
        int fragmentStart = name.indexOf('#');
        if (fragmentStart >= 0) {
            name = name.substring(0, fragmentStart);
        }
        // Only the last path segment is kept: for "a.b/photo" the search then finds no dot and
        // returns "", instead of reading "b/photo" as the extension.
        name = name.substring(name.lastIndexOf('/') + 1);
        int extensionStart = name.lastIndexOf('.');
        if (extensionStart < 0) {
            return "";
        }
        // Lowercased with a fixed locale so "JPG" matches MimeTypeMap's lowercase keys whatever
        // the device language; "photo.JPG?size=2" gives "jpg" and then "image/jpeg".
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(extensionStart + 1).toLowerCase(Locale.US));
        return mimeType == null ? "" : mimeType;
    }

    /**
     * A file:// Uri of a new, time-stamped file in the pictures folder for the camera to write:
     * a .mp4 video for type 2, otherwise a .jpg photo.
     */
    public static Uri getOutputMediaFileUri(int type) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), MEDIA_DIRECTORY_NAME);
        // A failed mkdirs is only logged, and the Uri is still returned, pointing into the missing
        // directory.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "Can't create the media directory " + directory);
        }
        // Locale.US keeps the digits ASCII; the name is "VID_" or "IMG_" followed by the
        // yyyyMMdd_HHmmss time stamp.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;
        if (type == MEDIA_TYPE_VIDEO) {
            file = new File(directory, "VID_" + timeStamp + ".mp4");
        } else {
            file = new File(directory, "IMG_" + timeStamp + ".jpg");
        }
        // Only a path is built here; nothing is created on disk.
        return Uri.fromFile(file);
    }

    /**
     * The file path behind a picked item: the path of a file:// Uri, or the data column of a
     * content:// one; null when the item has no file path.
     */
    public static String getRealPathFromURI(Activity activity, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                // Only the first row is read. No rows, a null cursor or a null DATA value all give
                // null, and a provider without a DATA column makes getColumnIndexOrThrow throw
                // IllegalArgumentException.
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } finally {
                // Closed on every path, including when getColumnIndexOrThrow throws.
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Reads a still frame of the video (a local path or an http(s) URL) in the background and
     * shows it in the image view. If no frame can be read the view keeps what it shows.
     */
    public static void retrieveVideoFrameFromVideo(final String videoPath, final ImageView imageView) {
        // Each call starts its own thread, because reading a frame can block for a long time,
        // above all from a URL.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (videoPath.startsWith("http://") || videoPath.startsWith("https://")) {
                        // Network sources go through the overload that takes a header map; the
                        // single-string overload is for local paths.
                        retriever.setDataSource(videoPath, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(videoPath);
                    }
                    final Bitmap frame = retriever.getFrameAtTime();
                    if (frame != null) {
                        // Views may only be touched on the UI thread, so the bitmap is posted to
                        // the view's thread.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(frame);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    // setDataSource and getFrameAtTime report unreadable sources as runtime
                    // exceptions, and only those are caught here.
                    Log.w(TAG, "Can't read a frame of " + videoPath, e);
                } finally {
                    try {
                        // Released on every path, so the retriever's native resources are freed
                        // even when reading failed.
                        retriever.release();
                    } catch (IOException e) {
                        Log.w(TAG, "Can't release the retriever", e);
                    }
                }
            }
        }).start();
    }
}
