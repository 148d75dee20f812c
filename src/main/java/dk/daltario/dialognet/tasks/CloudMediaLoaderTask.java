/*
 * Copies the content behind a Uri into a new file in the app storage directory on a background
 * thread, choosing image or video handling from the resolver's MIME type. The listener gets
 * savingStarted before the copy and, after it, savingFinished with the absolute path (or an empty
 * string on failure) and the attachment type. type is written in doInBackground and read in
 * onPostExecute, which AsyncTask runs in that order.
 */
package dk.daltario.dialognet.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CloudMediaLoaderTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "CloudMediaLoaderTask";

    private Uri uri;
    private Context context;
    private GoogleMediaLoaderListener listener;
    /**
     * Holds docImage or docVideo once the MIME type is known, and stays null when the resolver
     * returns no type.
     */
    private String type;

    public CloudMediaLoaderTask(Context context, Uri uri, GoogleMediaLoaderListener listener) {
        this.uri = uri;
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.savingStarted();
    }

    @Override
    protected String doInBackground(Void... params) {
        File file = null;
        OutputStream outStream = null;

            // A null MIME type throws inside this try. The exception is logged, file is null,
            // and the result is "".
            try {
                ContentResolver contentResolver = context.getContentResolver();
                type = contentResolver.getType(uri);

                // Any MIME type containing "image", such as image/png, is saved as .jpg; every
                // other type, audio included, is treated as video and saved as .mp4.
                if (type.contains("image")) {
                    type = "docImage";
                    file = new File(Utils.getStorageDirectory(), DialogNetApplication.getInstance().getString(R.string.filename_prefix) + String.valueOf(System.currentTimeMillis()) + ".jpg");
                } else {
                    type = "docVideo";
                    file = new File(Utils.getStorageDirectory(), DialogNetApplication.getInstance().getString(R.string.filename_prefix) + String.valueOf(System.currentTimeMillis()) + ".mp4");
                }

                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                outStream = new BufferedOutputStream(new FileOutputStream(file));

                copyStream(inputStream, outStream);
            } catch (Exception e) {
                Log.e(TAG, "Can't load media.");
                // Also reached after type is set, for example when the input cannot be opened, in
                // which case the listener gets docImage or docVideo with an empty path.
                file = null;
            } finally {
                // Closing in finally flushes the buffer, and a failed close discards the path
                // because the file may be incomplete.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Can't close output stream.");
                        file = null;
                    }
                }
            }

        // Empty string when the media could not be copied in full; otherwise the path.
        return file != null ? file.getAbsolutePath() : "";
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and closes neither stream; 2,500 bytes take
     * writes of 1024, 1024 and 452.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.savingFinished(response, type);
    }

    public interface GoogleMediaLoaderListener {
        void savingStarted();
        void savingFinished(String filePath, String attachmentType);
    }
}
