/*
 * Each constant carries a fixed number, and text conversion uses that number.
 */
package dk.daltario.stp.taskplanner.data.entity.extension;

/**
 * Role of a task user. getValue() is the server's "taskPlaner_role" number, and toString() gives
 * that number as text, as it is sent in queries.
 */
public enum TaskUserRole {
    None(0),
    Admin(1),
    Employee(2),
    Resident(3);

    private final int value;

    TaskUserRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
