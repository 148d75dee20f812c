/*
 * The declaration order matches the stored numbers, so compareTo, which uses declaration order,
 * sorts like getValue; reordering the constants would change how SortUtils.sortTasksByStatus
 * groups tasks.
 */
package dk.daltario.stp.taskplanner.data.entity.extension;

/**
 * State of a task; getValue() is the number the server stores (0 new, 1 done, 2 unable).
 */
public enum TaskStatus {
    NEW(0),
    DONE(1),
    UNABLE(2);

    private final int value;

    TaskStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
