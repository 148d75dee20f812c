/*
 * AsyncTask sets the order: onPreExecute and onPostExecute run on the main thread, before and
 * after doInBackground runs on a worker. The listener must not be null, as it gets both calls.
 */
package dk.daltario.dialognet.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

/**
 * Decodes the image behind a content or file Uri into a Bitmap off the main thread. The listener
 * is called on the main thread before the decoding and after it, with null when the image could
 * not be read.
 */
public class UriToBitmapTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "UriToBitmapTask";

    private Context context;
    private Uri uri;
    private UriToBitmapTaskListener listener;

    public UriToBitmapTask(Context context, Uri uri, UriToBitmapTaskListener listener) {
        this.context = context;
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.convertingStarted();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        try {
            // Every exception in opening, decoding or closing is caught below and logged, and the
            // result then stays null.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            try {
                // Decodes at full size with no sampling, so the whole image is held in memory.
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                // Closed in finally, so the stream is released even when decoding throws.
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't decode bitmap from " + uri, e);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Gets null on any failure, so the listener has to accept a null bitmap.
        listener.convertingFinished(bitmap);
    }

    public interface UriToBitmapTaskListener {
        void convertingStarted();
        void convertingFinished(Bitmap bitmap);
    }
}
