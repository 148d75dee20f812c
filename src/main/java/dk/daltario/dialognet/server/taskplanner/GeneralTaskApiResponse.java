/*
 * Gson fills this class from a task planner JSON reply, matching keys to the SerializedName
 * values: three lists of TaskEntity and a DataResponse. TaskApi checks whether
 * getDataResponse().getStatus() equals "1" and, if so, posts the whole object on the bus, so
 * subscribers receive it by this type. Keys absent from the JSON leave their fields null, so each
 * list may be null as well as empty.
 */
package dk.daltario.dialognet.server.taskplanner;

import com.google.gson.annotations.SerializedName;

import dk.daltario.dialognet.data.entity.taskplanner.TaskEntity;
import dk.daltario.dialognet.server.response.DataResponse;

import java.util.List;

public class GeneralTaskApiResponse {

    @SerializedName("data")
    private List<TaskEntity> data;
    @SerializedName("dataDeleted")
    private List<TaskEntity> dataDeleted;
    @SerializedName("dataExtra")
    private List<TaskEntity> dataExtra;

    @SerializedName("dataResponse")
    protected DataResponse dataResponse;

    public DataResponse getDataResponse() {
        return dataResponse;
    }

    public void setDataResponse(DataResponse dataResponse) {
        this.dataResponse = dataResponse;
    }

    public List<TaskEntity> getData() {
        return data;
    }

    public void setData(List<TaskEntity> data) {
        this.data = data;
    }

    public List<TaskEntity> getDataDeleted() {
        return dataDeleted;
    }

    public void setDataDeleted(List<TaskEntity> dataDeleted) {
        this.dataDeleted = dataDeleted;
    }

    public List<TaskEntity> getDataExtra() {
        return dataExtra;
    }

    public void setDataExtra(List<TaskEntity> dataExtra) {
        this.dataExtra = dataExtra;
    }

}
