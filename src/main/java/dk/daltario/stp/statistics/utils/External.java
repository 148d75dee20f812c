/*
 * Static checks on device state with no instances; at present only whether a network is connected.
 */
package dk.daltario.stp.statistics.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Questions about the phone that the statistics module asks before it sends.
 */
public final class External {

    private External() {
    }

    /**
     * True when the phone has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network; a network that is still connecting also counts as
        // unavailable, since isConnected is false then.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
