// Stand-in for Google Play services' GCM client (a device program, not served by the
// registry): registration makes a token on the phone, and received intents are classified by
// their "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The phone's cloud messaging client: registers the app for pushes and tells what kind of
 * message a received intent carries.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private String registrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Registers the app with the senders and returns its registration token. The token is made
     * once, at random, and kept until unregister.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            // The token is made on the phone from random bytes and no IOException is ever thrown,
            // whereas the library asks the GCM servers, blocks while it does, and may throw
            // IOException.
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            registrationId = Base64.encodeToString(bytes,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return registrationId;
    }

    /**
     * Drops the registration; the next register makes a new token.
     */
    public synchronized void unregister() throws IOException {
        registrationId = null;
    }

    /**
     * The message type of a received intent: its "message_type" extra, or MESSAGE_TYPE_MESSAGE
     * when it has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
