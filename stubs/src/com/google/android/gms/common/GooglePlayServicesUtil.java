// Stand-in for Google Play services (a device program, not served by the registry): this phone
// has the services installed and up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks on the phone's Play services.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The services are present and usable on this phone.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whatever the phone has, whereas the library checks the installed Play
        // services and can return an error code.
        return ConnectionResult.SUCCESS;
    }

    /**
     * Any status other than SUCCESS means the services must be installed, updated or enabled,
     * which the user can do.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * A dialog telling the user the services need attention.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
