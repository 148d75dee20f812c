/*
 * Writes a bitmap to a new PNG in the app storage directory on a background thread, then hands the
 * absolute path, or an empty string on failure, to a listener. AsyncTask calls savingStarted
 * before the work and savingFinished after it, both on the UI thread.
 */
package dk.daltario.dialognet.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapToFileTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "BitmapToFileTask";

    private Bitmap photo;
    private BitmapToFileListener listener;

    public BitmapToFileTask(Bitmap photo, BitmapToFileListener listener) {
        this.photo = photo;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.savingStarted();
    }

    @Override
    protected String doInBackground(Void... params) {

        // The file name is the string resource prefix, the current time in milliseconds and .png.
        File file = new File(Utils.getStorageDirectory(), DialogNetApplication.getInstance().getString(R.string.filename_prefix) + String.valueOf(System.currentTimeMillis()) + ".png");
        OutputStream outStream;
        try {
            outStream = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality argument of 0. A failed write makes
            // compress return false.
            if (!photo.compress(Bitmap.CompressFormat.PNG, 0, outStream)) {
                file = null;
            }
            // The stream is flushed and closed even when compress failed.
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            Log.e(TAG, "Can't save bitmap to file.");
            // Reached when opening, flushing or closing the stream throws, and the path is
            // dropped.
            file = null;
        }

        // Empty string when the bitmap could not be saved.
        return file != null ? file.getAbsolutePath() : "";
    }

    @Override
    protected void onPostExecute(String response) {
        listener.savingFinished(response);
    }

    public interface BitmapToFileListener {
        void savingStarted();
        void savingFinished(String filePath);
    }
}
