/*
 * Adapts the configuration's getTaskCreator() to Dagger's Factory interface, calling it again on
 * every get() and refusing a null result.
 */
package dk.daltario.stp.taskplanner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;

/**
 * Dagger factory for the configuration's @Provides method getTaskCreator().
 * Hand-written in the form Dagger 2.2 generates: this build runs no annotation processor.
 */
public final class TaskPlannerConfiguration_GetTaskCreatorFactory implements Factory<Creator<Task>> {
    private final TaskPlannerConfiguration module;

    public TaskPlannerConfiguration_GetTaskCreatorFactory(TaskPlannerConfiguration module) {
        // The assert only runs when assertions are enabled; otherwise a null module fails later,
        // on the first get().
        assert module != null;
        this.module = module;
    }

    @Override
    public Creator<Task> get() {
        // Nothing is cached: each get() passes on what getTaskCreator() returns, and null throws
        // NullPointerException with this message.
        return Preconditions.checkNotNull(module.getTaskCreator(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Creator<Task>> create(TaskPlannerConfiguration module) {
        return new TaskPlannerConfiguration_GetTaskCreatorFactory(module);
    }
}
