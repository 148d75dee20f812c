/*
 * Gson fills this class from a task planner user-list JSON reply, matching keys to the
 * SerializedName values: three lists of TaskUserEntity and a DataResponse. TaskApi.fetchUsers
 * posts the whole object on the bus when getDataResponse().getStatus() is "1", so subscribers tell
 * it apart from task replies by its type. Keys absent from the JSON leave their fields null rather
 * than empty.
 */
package dk.daltario.dialognet.server.taskplanner;

import com.google.gson.annotations.SerializedName;

import dk.daltario.dialognet.data.entity.taskplanner.TaskUserEntity;
import dk.daltario.dialognet.server.response.DataResponse;

import java.util.List;

public class GeneralTaskUserApiResponse {

    @SerializedName("data")
    private List<TaskUserEntity> data;
    @SerializedName("dataDeleted")
    private List<TaskUserEntity> dataDeleted;
    @SerializedName("dataExtra")
    private List<TaskUserEntity> dataExtra;

    @SerializedName("dataResponse")
    protected DataResponse dataResponse;

    public DataResponse getDataResponse() {
        return dataResponse;
    }

    public void setDataResponse(DataResponse dataResponse) {
        this.dataResponse = dataResponse;
    }

    public List<TaskUserEntity> getData() {
        return data;
    }

    public void setData(List<TaskUserEntity> data) {
        this.data = data;
    }

    public List<TaskUserEntity> getDataDeleted() {
        return dataDeleted;
    }

    public void setDataDeleted(List<TaskUserEntity> dataDeleted) {
        this.dataDeleted = dataDeleted;
    }

    public List<TaskUserEntity> getDataExtra() {
        return dataExtra;
    }

    public void setDataExtra(List<TaskUserEntity> dataExtra) {
        this.dataExtra = dataExtra;
    }

}
