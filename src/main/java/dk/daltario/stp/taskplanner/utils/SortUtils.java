/*
 * Comparators that reorder lists in place. Collections.sort is stable, so equal items keep their
 * order; sorting by start and then by status gives status groups that are each in start order.
 */
package dk.daltario.stp.taskplanner.utils;

import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the task planner's lists in place.
 */
public final class SortUtils {

    private SortUtils() {
    }

    /**
     * Earliest start first.
     */
    public static void sortTasks(List<Task> tasks) {
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task first, Task second) {
                // Every task needs a start date; a null one throws NullPointerException here.
                return first.getTaskStartDate().compareTo(second.getTaskStartDate());
            }
        });
    }

    /**
     * Ascending sort order; users without one come last. The "not assigned" placeholder users
     * have sort order -1, so they come first.
     */
    public static void sortTaskUsers(List<TaskUser> taskUsers) {
        Collections.sort(taskUsers, new Comparator<TaskUser>() {
            @Override
            public int compare(TaskUser first, TaskUser second) {
                Integer firstOrder = first.getTaskUserSortOrder();
                Integer secondOrder = second.getTaskUserSortOrder();
                // Null ranks after any number, and two nulls compare equal; sort orders 3, null,
                // -1, 1 become -1, 1, 3, null.
                if (firstOrder == null) {
                    return secondOrder == null ? 0 : 1;
                }
                if (secondOrder == null) {
                    return -1;
                }
                return firstOrder.compareTo(secondOrder);
            }
        });
    }

    /**
     * Groups tasks of the same status together: new, then done, then unable.
     */
    public static void sortTasksByStatus(List<Task> tasks) {
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task first, Task second) {
                // Enums compare by declaration order (NEW, DONE, UNABLE), not by getValue; a null
                // status throws NullPointerException.
                return first.getTaskStatus().compareTo(second.getTaskStatus());
            }
        });
    }
}
