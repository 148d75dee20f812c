/*
 * Both values come from JSON as text, so the status is compared as a string, "1" rather than the
 * number 1; either field is null when its key is missing.
 */
package dk.daltario.dialognet.server.response;

import com.google.gson.annotations.SerializedName;

/**
 * The server's verdict on a request: status "1" is success, "-3" a refused API version, anything
 * else a failure whose message is shown to the user.
 */
public class DataResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
