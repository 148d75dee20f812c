/*
 * Abstract rather than an interface so that copy can have a default; a subclass only has to
 * implement create().
 */
package dk.daltario.stp.taskplanner.data.entity;

import dk.daltario.stp.taskplanner.error.TaskPlannerException;

/**
 * Factory the host app gives the task planner, so the planner can make (and copy) its own
 * entities without knowing their classes.
 */
public abstract class Creator<T> {

    public abstract T create();

    /**
     * Returns a copy of the given object. A factory that can copy overrides this; by default
     * copying is not supported and this throws.
     */
    public T copy(T object) throws TaskPlannerException {
        // Callers of copy must handle TaskPlannerException, since a factory that does not override
        // this fails on every call.
        throw new TaskPlannerException("This factory can't copy objects.");
    }
}
