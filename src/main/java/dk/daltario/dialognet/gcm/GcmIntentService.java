package dk.daltario.dialognet.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.parser.DateDeserializer;
import dk.daltario.dialognet.ui.activity.HomeActivity;

import org.json.JSONObject;

import java.util.Date;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;

    public static final String PUSH_TEXT = "text";

    public static final String TAG = "GcmIntentService";
    /**
     * Resolved when the class loads, so the application instance must already exist.
     */
    public static final String BROADCAST_ACTION = DialogNetApplication.getInstance().getString(R.string.gcm_broadcast_action);

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder builder;


    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        /*
         * Filter messages based on message type. Since it is likely that GCM
         * will be extended in the future with new message types, just ignore
         * any message types you're not interested in, or that you don't
         * recognize.
         */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "Received error: " + extras.toString());
            }
            else
            if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "Received error (deleted type): " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Expected payload: the "data" extra holds a JSON object whose "text" is Base64 of
                // a PushItem JSON and whose "from" is the sender.
                PushEntity entity = new PushEntity();

                    try {
                        // A missing extra, bad JSON, a missing text field or bad Base64 ends in
                        // the catch below, and the message is dropped.
                        String message = extras.getString("data");
                        JSONObject payload = new JSONObject(message);

                        if (payload.has(PUSH_TEXT)){
                            entity.setText(payload.getString(PUSH_TEXT));
                        }

                        if (payload.has("from")) {
                            entity.setFrom(payload.getString("from"));
                        }

                        if (entity.getText().isEmpty()) {
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }

                        // Malformed Base64 throws IllegalArgumentException, which the catch
                        // handles.
                        byte[] data = Base64.decode(entity.getText(), Base64.DEFAULT);
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                        // Decodes with the platform charset, which is UTF-8 on Android.
                        String jsonString = new String(data);

                        PushItem pushData = gson.fromJson(jsonString, PushItem.class);

                        if (pushData != null) {
                            // Null text and owner become empty strings, so the notification and
                            // history code get non-null values.
                            if (pushData.getText() == null) {
                                pushData.setText("");
                            }
                            if (pushData.getOwner() == null) {
                                pushData.setOwner("");
                            }
                            sendNotification(pushData);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error in PN:", e);
                    }

                    // Logged for every data message, including ones that failed to parse.
                    Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Does nothing unless a user is logged in. Pushes that arrive while logged out are neither
     * stored nor shown.
     */
    private void sendNotification(PushItem item) {
        if (User.getCurrent().isLogged()) {

            // add notification to history
            User.getCurrent().addNotification(item);

            // send a broadcast
            Intent intent = new Intent(BROADCAST_ACTION);
            // Receivers get the comment under PUSH_TEXT plus the whole item, so PushItem must be
            // Serializable or Parcelable.
            intent.putExtra(PUSH_TEXT, item.getComment());
            intent.putExtra("pushNodeItem", item);
            intent.putExtra("execute_update", true);
            sendBroadcast(intent);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.putExtra("pushNodeItem", item);
            homeIntent.putExtra(PUSH_TEXT, item.getText());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its extras are
            // replaced by the latest item.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(item.getText()))
                    .setSound(soundUri)
                    .setContentText(item.getText());
            // Set the intent that will fire when the user taps the notification
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            // The fixed id 123 means each new push replaces the notification already shown instead
            // of stacking.
            notificationManager.notify(GcmUtils.NOTIFICATION_ID, notification);
        }
    }


    /**
     * Holds the two fields of the outer JSON payload. Both stay null when absent.
     */
    public class PushEntity {
        private String text;
        private String from;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }
}
