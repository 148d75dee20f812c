/*
 * Generic over the entity type: Gson must be given the full parameterised type when it parses, so
 * that each element of "data" and "dataDeleted" becomes a T rather than a map.
 */
package dk.daltario.dialognet.server.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's usual reply: the entities in "data", the removed ones in "dataDeleted" and the
 * status in "dataResponse". A key missing from the JSON leaves its field null.
 */
public class GeneralResponse<T> {

    @SerializedName("data")
    private List<T> data;

    @SerializedName("dataDeleted")
    private List<T> dataDeleted;

    @SerializedName("dataResponse")
    private DataResponse dataResponse;

    public List<T> getData() {
        return data;
    }

    public List<T> getDataDeleted() {
        return dataDeleted;
    }

    public DataResponse getDataResponse() {
        return dataResponse;
    }
}
