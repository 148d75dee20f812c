// Stand-in for the YouTube Android Player API (not served by the registry): the result of a
// failed player initialisation.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Why a player could not be initialised. The stand-in player always initialises, so no result is
 * ever reported.
 */
public enum YouTubeInitializationResult {
    /**
     * No constants, unlike the library, so no failure result can ever exist.
     */
    ;

    public boolean isUserRecoverableError() {
        return false;
    }

    /**
     * A dialog telling the user what failed.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
