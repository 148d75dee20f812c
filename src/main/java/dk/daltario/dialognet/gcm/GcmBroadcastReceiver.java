/*
 * Forwards each incoming broadcast to GcmIntentService while keeping the device awake, with the
 * intent unchanged except for its target component.
 */
package dk.daltario.dialognet.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and passes each to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context, GcmIntentService.class);
        // Retargets the received intent itself, so the service gets its extras just as they were
        // sent.
        startWakefulService(context, intent.setComponent(service));
        // Marks the broadcast as handled for an ordered delivery.
        setResultCode(Activity.RESULT_OK);
    }
}
