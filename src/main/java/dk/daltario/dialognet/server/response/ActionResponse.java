/*
 * Gson fills the single field from the reply; a reply without "dataResponse" leaves it null, so
 * check it before reading a status.
 */
package dk.daltario.dialognet.server.response;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply to a create, edit, delete or mark-read request: only its status, under
 * "dataResponse".
 */
public class ActionResponse {

    @SerializedName("dataResponse")
    private DataResponse dataResponse;

    public DataResponse getDataResponse() {
        return dataResponse;
    }
}
