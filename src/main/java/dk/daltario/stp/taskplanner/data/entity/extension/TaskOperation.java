package dk.daltario.stp.taskplanner.data.entity.extension;

/**
 * Three operations on a task: create, edit or open.
 */
public enum TaskOperation {
    Create, Edit, Open
}
