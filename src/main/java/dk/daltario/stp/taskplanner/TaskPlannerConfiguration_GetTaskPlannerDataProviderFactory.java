/*
 * Adapts the configuration's getTaskPlannerDataProvider() to Dagger's Factory interface, asking
 * the module on every get() and refusing null.
 */
package dk.daltario.stp.taskplanner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dk.daltario.stp.taskplanner.data.process.TaskPlannerDataProvider;

/**
 * Dagger factory for the configuration's @Provides method getTaskPlannerDataProvider().
 * Hand-written in the form Dagger 2.2 generates: this build runs no annotation processor.
 */
public final class TaskPlannerConfiguration_GetTaskPlannerDataProviderFactory
        implements Factory<TaskPlannerDataProvider> {
    private final TaskPlannerConfiguration module;

    public TaskPlannerConfiguration_GetTaskPlannerDataProviderFactory(TaskPlannerConfiguration module) {
        // Checked only when assertions are enabled; without them a null module shows up as a
        // NullPointerException in get().
        assert module != null;
        this.module = module;
    }

    @Override
    public TaskPlannerDataProvider get() {
        // Whether callers share one provider or get new ones depends on
        // getTaskPlannerDataProvider(); a null provider throws NullPointerException here.
        return Preconditions.checkNotNull(module.getTaskPlannerDataProvider(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static shortcut for the constructor, with the same rule that the module is not null.
     */
    public static Factory<TaskPlannerDataProvider> create(TaskPlannerConfiguration module) {
        return new TaskPlannerConfiguration_GetTaskPlannerDataProviderFactory(module);
    }
}
