/*
 * Adapts the configuration's getTaskPlannerLocale() to Dagger's Factory interface, reading the
 * locale again on every get().
 */
package dk.daltario.stp.taskplanner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Locale;

/**
 * Dagger factory for the configuration's @Provides method getTaskPlannerLocale().
 * Hand-written in the form Dagger 2.2 generates: this build runs no annotation processor.
 */
public final class TaskPlannerConfiguration_GetTaskPlannerLocaleFactory implements Factory<Locale> {
    private final TaskPlannerConfiguration module;

    public TaskPlannerConfiguration_GetTaskPlannerLocaleFactory(TaskPlannerConfiguration module) {
        // Enforced only when assertions are enabled; otherwise a null module fails in get().
        assert module != null;
        this.module = module;
    }

    @Override
    public Locale get() {
        // A null locale throws NullPointerException here instead of being handed to the caller.
        return Preconditions.checkNotNull(module.getTaskPlannerLocale(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Locale> create(TaskPlannerConfiguration module) {
        return new TaskPlannerConfiguration_GetTaskPlannerLocaleFactory(module);
    }
}
