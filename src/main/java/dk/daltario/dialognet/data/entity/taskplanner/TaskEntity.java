/*
 * Holds one task as a database row and a JSON object, and adapts it to the Task interface. Start
 * and end times are kept as whole seconds since the epoch and status as an int code, and the
 * interface getters and setters convert these to Date and TaskStatus on every call. One
 * constructor copies another TaskEntity field by field, while the other rebuilds from any Task
 * through its getters and this class's date and status setters. The attachment has no database
 * column, and tag lists are neither stored nor kept.
 */
package dk.daltario.dialognet.data.entity.taskplanner;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.daltario.dialognet.data.entity.StpBaseEntity;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.extension.Attachment;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class TaskEntity extends StpBaseEntity implements Task {
    /**
     * Each constant is both the column name and the JSON key for its field, so renaming one
     * changes the table schema and the JSON format together.
     */
    public interface Fields {
        String ID = "id";
        String NAME = "name";
        String OWNER_ID = "owner_id";
        String EMPLOYEE_ID = "employee_ids";
        String RESIDENT_ID = "resident_ids";
        String DESCRIPTION = "fldText";
        String START_DATE = "start_date";
        String END_DATE = "end_date";
        String STATUS = "status";
        String MEDIA = "media";
    }

    @DatabaseField(columnName = Fields.OWNER_ID, canBeNull = false)
    @SerializedName(value = Fields.OWNER_ID)
    private Long ownerId;

    @DatabaseField(columnName = Fields.EMPLOYEE_ID, canBeNull = false)
    @SerializedName(value = Fields.EMPLOYEE_ID)
    private List<Long> employeeId;

    @DatabaseField(columnName = Fields.RESIDENT_ID, canBeNull = false)
    @SerializedName(value = Fields.RESIDENT_ID)
    private List<Long> residentId;

    /**
     * The column defaults to the empty string, but the Java field itself starts as null until it
     * is set or loaded.
     */
    @DatabaseField(columnName = Fields.DESCRIPTION, canBeNull = false, defaultValue = "")
    @SerializedName(value = Fields.DESCRIPTION)
    private String description;

    /**
     * Seconds since the epoch, not milliseconds; the date getters and setters do the conversion.
     */
    @DatabaseField(columnName = Fields.START_DATE, canBeNull = false)
    @SerializedName(value = Fields.START_DATE)
    private Long startDateTime;

    @DatabaseField(columnName = Fields.END_DATE, canBeNull = false)
    @SerializedName(value = Fields.END_DATE)
    private Long endDateTime;

    /**
     * Codes 0, 1 and 2 stand for NEW, DONE and UNABLE; getTaskStatus shows how any other code
     * reads back.
     */
    @DatabaseField(columnName = Fields.STATUS, canBeNull = false)
    @SerializedName(value = Fields.STATUS)
    private int status;

    /**
     * Has no DatabaseField annotation, so ORMLite does not store it in the table.
     */
    @Expose
    private Attachment attachment;

    @DatabaseField(columnName = Fields.MEDIA, canBeNull = false)
    @SerializedName(value = Fields.MEDIA)
    private String media;

    public TaskEntity() {
    }

    /**
     * Copies the raw fields, including the stored status code and second-based times, so nothing
     * is converted; the id lists are shared by reference with the source rather than duplicated.
     */
    public TaskEntity(final TaskEntity task) {
        this.id = task.id;
        this.name = task.name;
        this.type = task.type;
        this.ownerId = task.ownerId;
        this.employeeId = task.employeeId;
        this.residentId = task.residentId;
        this.description = task.description;
        this.startDateTime = task.startDateTime;
        this.endDateTime = task.endDateTime;
        this.status = task.status;
        this.attachment = task.getAttachment();
        this.media = task.getMedia();
    }

    /**
     * Dates and status go through the setters, so the source task's start date, end date and
     * status must be non-null, and a status the setter does not map leaves the code at its initial
     * 0.
     */
    public TaskEntity(final Task task) {
        this.id = task.getTaskId();
        this.name = task.getTaskName();
        // The type is fixed here instead of being taken from the source task.
        this.type = "docTask";
        this.ownerId = task.getTaskOwnerId();
        this.employeeId = task.getTaskEmployeeId();
        this.residentId = task.getTaskResidentId();
        this.description = task.getTaskDescription();
        setTaskStartDate(task.getTaskStartDate());
        setTaskEndDate(task.getTaskEndDate());
        setTaskStatus(task.getTaskStatus());
        this.attachment = task.getAttachment();
        this.media = task.getMediaUrl();
    }

    @Override
    public Long getTaskId() {
        return id;
    }

    @Override
    public Long getTaskOwnerId() {
        return this.ownerId;
    }

    @Override
    public void setTaskOwnerId(final Long taskOwnerId) {
        this.ownerId = taskOwnerId;
    }

    @Override
    public List<Long> getTaskEmployeeId() {
        return this.employeeId;
    }

    @Override
    public void setTaskEmployeeId(final List<Long> taskEmployeeId) {
        this.employeeId = taskEmployeeId;
    }

    @Override
    public List<Long> getTaskResidentId() {
        return residentId;
    }

    @Override
    public void setTaskResidentId(final List<Long> taskResidentId) {
        this.residentId = taskResidentId;
    }

    @Override
    public String getTaskName() {
        return this.name;
    }

    @Override
    public void setTaskName(final String taskName) {
        this.name = taskName;
    }

    @Override
    public String getTaskDescription() {
        return this.description;
    }

    @Override
    public void setTaskDescription(final String taskDescription) {
        this.description = taskDescription;
    }

    @Override
    public Date getTaskStartDate() {
        // Unboxes the stored seconds, so a missing start time throws NullPointerException;
        // multiplying by 1000 turns, say, 90 s into 90,000 ms.
        return new Date(this.startDateTime * 1000);
    }

    @Override
    public void setTaskStartDate(final Date taskStartDate) {
        // Integer division drops the milliseconds: 90,999 ms stores 90 s, which reads back as
        // 90,000 ms, so a round trip is exact only for whole seconds.
        this.startDateTime = taskStartDate.getTime() / 1000;
    }

    @Override
    public Date getTaskEndDate() {
        return new Date(this.endDateTime * 1000);
    }

    @Override
    public void setTaskEndDate(final Date taskEndDate) {
        // Truncates to whole seconds the same way as setTaskStartDate.
        this.endDateTime = taskEndDate.getTime() / 1000;
    }

    @Override
    public List<String> getTaskTagList() {
        // Tags are not stored: each call returns a new empty list and setTaskTagList discards its
        // argument, so changes to the returned list are lost.
        return new ArrayList<>();
    }

    @Override
    public void setTaskTagList(final List<String> taskTagList) {
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    @Override
    public void setAttachment(final Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public Attachment getAttachment() {
        return attachment;
    }

    /**
     * Returns the same media field as getMedia; the Task constructor fills media from this method.
     */
    @Override
    public String getMediaUrl() {
        return this.media;
    }

    @Override
    public TaskStatus getTaskStatus() {
        TaskStatus taskStatus;

        // Any code other than 1 or 2, for example 7, reads as NEW.
        switch (this.status) {
            case 0:
                taskStatus = TaskStatus.NEW;
                break;
            case 1:
                taskStatus = TaskStatus.DONE;
                break;
            case 2:
                taskStatus = TaskStatus.UNABLE;
                break;
            default:
                taskStatus = TaskStatus.NEW;
        }

        return taskStatus;
    }

    @Override
    public void setTaskStatus(final TaskStatus taskStatus) {
        // Switching on a null status throws NullPointerException; any constant other than NEW,
        // DONE and UNABLE falls to the default and leaves the stored code unchanged.
        switch (taskStatus) {
            case NEW:
                this.status = 0;
                break;
            case DONE:
                this.status = 1;
                break;
            case UNABLE:
                this.status = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Returns only the id as text.
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
