/*
 * Only the id and the role can be changed through this interface, and every other field is
 * read-only here. The boxed Long, Double and Integer types allow an implementation to return null.
 */
package dk.daltario.stp.taskplanner.data.entity;

import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;

import java.io.Serializable;

/**
 * A person the task planner works with: an admin, an employee or a resident. Implementations
 * travel in bundles and serve as map keys, so they must be serializable and compare by id.
 */
public interface TaskUser extends Serializable {

    Long getTaskUserId();

    void setTaskUserId(Long id);

    TaskUserRole getTaskUserRole();

    void setTaskUserRole(TaskUserRole role);

    String getTaskUserName();

    String getTaskUserAlternateName();

    String getTaskUserEmail();

    String getTaskUserAvatar();

    String getTaskUserAddress();

    /**
     * Hours a day the user may be booked.
     */
    Double getTaskUserWorkingHoursDayLimit();

    /**
     * SortUtils.sortTaskUsers orders by this: lower values come first and null comes last.
     */
    Integer getTaskUserSortOrder();

    /**
     * For a resident, the employee a new task for them is given by default.
     */
    Long getDefaultEmployeeId();

    String getResidentLocation();
}
