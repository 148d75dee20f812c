/*
 * Maps a PDF file name to a storage location and toggles the progress bar of the PDF layout.
 * getFullPath keeps only the last name component and places it in the pathToStorage directory
 * under external storage when that is mounted, creating the directory, or in the app cache
 * directory otherwise.
 */
package dk.daltario.dialognet.ui.pdf;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import dk.daltario.dialognet.R;

import java.io.File;

public class PDFUtils {

    /**
     * Appended straight onto the external storage root, so it needs a leading slash; setPDFPath
     * changes it for every later lookup and download.
     */
    private static String pathToStorage = "/pdf/";

    public static void setPDFPath(String path) {
        pathToStorage = path;
    }

    public static String getFullPath(String fileName, Context context) {
        // For example a/b/report.pdf becomes report.pdf, so callers may pass a full path.
        fileName = nameOnly(fileName);
        String fullPath;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We have external storage
            File dir = new File(Environment.getExternalStorageDirectory() + pathToStorage);
            if (dir != null) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            fullPath = file.getAbsolutePath();
        } else {
            // We don't have external storage, use cache directory
            fullPath = context.getCacheDir().
                    getAbsolutePath() + File.separator + fileName;
        }
        return fullPath;
    }

    private static String nameOnly(String fileName) {
        if (fileName == null) {
            return null;
        }
        return new File(fileName).getName();
    }

    /**
     * The layout passed in must contain a view with the progress_bar id.
     */
    public static void showProgressBar(RelativeLayout rootLayout) {
        rootLayout.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    public static void hideProgressBar(RelativeLayout rootLayout) {
        rootLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }
}
