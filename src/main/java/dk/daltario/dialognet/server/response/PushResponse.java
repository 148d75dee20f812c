/*
 * A primitive long, so a reply without "id" also reads as 0, just like a reply that stored
 * nothing.
 */
package dk.daltario.dialognet.server.response;

import com.google.gson.annotations.SerializedName;

/**
 * The push server's reply to a device registration: the id it stored the device under, 0 when it
 * stored none.
 */
public class PushResponse {

    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }
}
