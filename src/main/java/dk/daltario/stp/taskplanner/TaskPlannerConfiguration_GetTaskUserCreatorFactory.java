/*
 * Adapts getTaskUserCreator() to Dagger's Factory interface; unlike the sibling factories it
 * returns the module's value unchecked.
 */
package dk.daltario.stp.taskplanner;

import dagger.internal.Factory;

import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;

/**
 * Dagger factory for the configuration's @Provides method getTaskUserCreator().
 * Hand-written in the form Dagger 2.2 generates: this build runs no annotation processor.
 * Its value is not checked for null: a configuration may have no task user factory.
 */
public final class TaskPlannerConfiguration_GetTaskUserCreatorFactory implements Factory<Creator<TaskUser>> {
    private final TaskPlannerConfiguration module;

    public TaskPlannerConfiguration_GetTaskUserCreatorFactory(TaskPlannerConfiguration module) {
        // Runs only when assertions are enabled; otherwise a null module fails on the first get().
        assert module != null;
        this.module = module;
    }

    @Override
    public Creator<TaskUser> get() {
        // Null passes straight through, so callers of get() must be ready for a missing factory.
        return module.getTaskUserCreator();
    }

    public static Factory<Creator<TaskUser>> create(TaskPlannerConfiguration module) {
        return new TaskPlannerConfiguration_GetTaskUserCreatorFactory(module);
    }
}
