/*
 * Keeps the device's push registration for Google Cloud Messaging as a lazily created singleton.
 * registerGCM checks Play Services, then either reuses the registration id stored in Preferences
 * or registers on a background AsyncTask. In both cases the id is handed to the calling
 * BaseActivity to send to the backend. The stored id counts only for the app versionCode it was
 * saved with, and unregisterGCM clears it, so the next registerGCM registers again.
 */
package dk.daltario.dialognet.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.storage.Preferences;
import dk.daltario.dialognet.ui.activity.BaseActivity;

import java.io.IOException;

public class GcmUtils {

    /**
     * GcmIntentService posts every notification under this id, so a new push replaces the one
     * already shown.
     */
    public static final int NOTIFICATION_ID = 123;

    private static final String NOTIFICATION_BROADCAST = "notificationBroadcast";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String EXTRA_MESSAGE = "message";

    public static final String PROPERTY_REGISTRATION_ID = "registration_id";
    public static final String PUSH_DEVICE_ID = "push_device_id";

    public static final String PUSH_MESSAGE = "messageText";
    public static final String PUSH_INTENT = "pushNotificationIntent";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Filled by registerGCM or by the background tasks, and reused across calls because the
     * instance is shared.
     */
    private GoogleCloudMessaging gcm;
    private String registrationId;

    private static GcmUtils instance;


    /**
     * Not synchronized, so callers are expected to reach it from one thread, such as the UI
     * thread.
     */
    public static GcmUtils getInstance() {
        if (instance == null) {
            instance = new GcmUtils();
        }

        return instance;
    }


    /**
     * The context must be a BaseActivity, because both branches end in
     * sendRegistrationIdToBackend, and the error dialog needs it to be an Activity.
     */
    public void registerGCM(final Context context) {
        if (checkPlayServices(context)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            registrationId = getRegistrationId(context);

            // Empty means no id was stored, or it was stored under a different app version.
            if (registrationId.isEmpty()) {
                registerInBackground(context);
            } else {
                // send the stored PN token to the backend
                sendRegistrationIdToBackend(context, registrationId);
            }
        } else {
            Log.i(DialogNetApplication.TAG, "No valid Google Play Services APK found.");
        }
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(final Context context) {
        // Returns true only for ConnectionResult.SUCCESS. Any other result gives false, either
        // after showing Google's recovery dialog for errors the user can fix, or after a toast for
        // errors they cannot.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error_cant_use_push_notifications), Toast.LENGTH_SHORT).show();
                return false;
            }
            return false;
        }
        return true;
    }


    /**
     * Runs register with the sender id off the UI thread. The id is sent to the backend first and
     * persisted afterwards. If register throws an IOException, nothing is sent or stored, so the
     * next registerGCM tries again.
     */
    private void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationId = gcm.register(context.getString(R.string.sender_id));
                    msg = "Device registered, registration ID=" + registrationId;

                    // send the PN token to the backend
                    sendRegistrationIdToBackend(context, registrationId);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }


    /**
     * Unregisters with GCM and clears the stored ID, so the next registerGCM registers anew.
     */
    public void unregisterGCM(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcm.unregister();
                    // Runs only after unregister succeeds, so on an IOException the old id stays
                    // stored.
                    getGCMPreferences(context).set(PROPERTY_REGISTRATION_ID, "");
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }


    /**
     * The stored version is read with a default of Integer.MIN_VALUE. When no version was saved,
     * that default will not match a real versionCode, and the method returns an empty string,
     * which forces a new registration.
     */
    private String getRegistrationId(Context context) {
        final Preferences settings= getGCMPreferences(context);
        String registrationId = settings.getString(PROPERTY_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = (int) settings.getLong(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(DialogNetApplication.TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * Reads this package's own versionCode. A NameNotFoundException is turned into a
     * RuntimeException instead of being returned as a value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Ignores the context and returns the shared Preferences singleton, the same store that
     * DatabaseHelper.onUpgrade clears with clearAll.
     */
    private Preferences getGCMPreferences(Context context) {
        return Preferences.getInstance();
    }


    /**
     * Stores the registration ID and the app versionCode in the application's
     * preferences.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The id and the versionCode are saved together, so getRegistrationId can later reject an
        // id saved under an older version.
        final Preferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.d(DialogNetApplication.TAG, "Saving regId on app version " + appVersion);
        prefs.set(PROPERTY_REGISTRATION_ID, regId);
        prefs.set(PROPERTY_APP_VERSION, appVersion);
    }


    /**
     * Matches broadcasts with the NOTIFICATION_BROADCAST action, for receivers that register
     * through this filter.
     */
    public IntentFilter getIntentFilter(){
        return new IntentFilter(NOTIFICATION_BROADCAST);
    }


    /**
     * Casts the context to BaseActivity. From registerInBackground this runs on the AsyncTask's
     * worker thread, not the UI thread.
     */
    private void sendRegistrationIdToBackend(Context context, final String token) {
        ((BaseActivity)context).sendPushRegistration(token);
    }
}
