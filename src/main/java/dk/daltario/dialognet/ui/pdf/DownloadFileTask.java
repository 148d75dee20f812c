/*
 * Downloads a PDF over HTTP to local storage and then hands the local path to the PDFFragment that
 * started it. onPreExecute names the file and resolves its path through PDFUtils on the UI thread,
 * doInBackground streams the body there, and onPostExecute calls addPdf only on success.
 * PDFFragment.getFile names files by the same rule, so a later lookup of the same address finds
 * the downloaded copy.
 */
package dk.daltario.dialognet.ui.pdf;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download pdf file and put to directory.
 */
public class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = "DownloadFileTask";
    private PDFFragment fragment;
    private String path = "";
    private String outputPath;
    private String filename;

    public DownloadFileTask(String url, PDFFragment fragment){
        path = url;
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // A query of id=report.pdf names the file report.pdf; with no id, an address ending in
        // /files/manual gives manual.pdf.
        filename = Uri.parse(path).getQueryParameter("id");
        if (filename == null) {
            filename = Uri.parse(path).getLastPathSegment();
            // The test uses contains, so a name such as a.pdf.bak is kept without a suffix.
            if (!TextUtils.isEmpty(filename) && !filename.contains(".pdf")) {
                filename += ".pdf";
            }
        }
        // Resolved here because it needs fragment.getActivity(); the external storage directory is
        // created as a side effect.
        outputPath = initOutputPath(filename);
    }

    /**
     * Copies the response body in 1 KB chunks. Any exception, including the one getInputStream
     * throws for an HTTP error status, deletes the empty or partial file and returns false.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try{
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            File outputFile = new File(outputPath);
            FileOutputStream fos = new FileOutputStream(outputFile);
            InputStream is = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fos.close();
        } catch (Exception e){
            Log.e(TAG, "Can't load pdf document.");
            new File(outputPath).delete();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            try {
                // The local path goes back through getFile, which finds the file by its name and
                // returns it instead of downloading again.
                fragment.addPdf(outputPath);
            } catch (NullPointerException e) {
            }
        }
    }

    private String initOutputPath(String fileName) {
        return PDFUtils.getFullPath(fileName, fragment.getActivity());
    }
}
