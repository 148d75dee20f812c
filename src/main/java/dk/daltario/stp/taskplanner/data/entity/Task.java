/*
 * A serializable task entity, described as readable and writable properties: schedule dates, the
 * residents and employees it concerns, its owner, text, tags, status and an attachment. The task
 * id and media URL can only be read here, so they are set elsewhere by the implementation.
 */
package dk.daltario.stp.taskplanner.data.entity;

import dk.daltario.stp.taskplanner.data.entity.extension.Attachment;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskStatus;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface Task extends Serializable {
    /**
     * A shared constant for every implementation, usable as a log or lookup tag.
     */
    String TAG = "Task";

    Long getTaskId();

    Date getTaskStartDate();

    Date getTaskEndDate();

    /**
     * A task can reference several residents and several employees by id, but only one owner.
     */
    List<Long> getTaskResidentId();

    List<Long> getTaskEmployeeId();

    Long getTaskOwnerId();

    String getTaskName();

    String getTaskDescription();

    List<String> getTaskTagList();

    TaskStatus getTaskStatus();

    Attachment getAttachment();

    void setTaskStartDate(Date taskStartDate);

    void setTaskEndDate(Date taskEndDate);

    void setTaskResidentId(List<Long> taskResidentId);

    void setTaskEmployeeId(List<Long> taskEmployeeId);

    void setTaskOwnerId(Long taskOwnerId);

    void setTaskName(String taskName);

    void setTaskDescription(String description);

    void setTaskTagList(List<String> tagList);

    void setTaskStatus(TaskStatus taskStatus);

    void setAttachment(Attachment attachment);

    public String getMediaUrl();
}
