/*
 * Keeps the one application object in a static field set by its constructor, so code without a
 * context can reach it, and holds the current activity as plain state that other code sets and
 * reads.
 */
package dk.daltario.dialognet;

import android.app.Activity;
import android.app.Application;

/**
 * The application object. Its instance is kept from construction on, because classes such as
 * Settings, Utils, NodeStyle and DatabaseHelper read it in their static initialisers. It also
 * remembers the activity that was resumed last.
 */
public class DialogNetApplication extends Application {

    public static final String TAG = "DialogNetApplication";

    private static DialogNetApplication instance;

    private Activity currentActivity;

    public DialogNetApplication() {
        // Set in the constructor, which runs before onCreate, so getInstance returns null only
        // until the system has built the application.
        instance = this;
    }

    public static DialogNetApplication getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
