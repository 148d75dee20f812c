/*
 * Holds one process-wide task planner configuration in a static field, which Builder.build fills
 * after validating the builder's values. getInstance throws until build has run. As a Dagger
 * module it supplies the data provider, locale, task creator and task user creator. The first two
 * are read through the static instance and the last two through this object's own builder, so
 * build must run before any of them is used.
 */
package dk.daltario.stp.taskplanner;

import dagger.Provides;

import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.process.TaskPlannerDataProvider;
import dk.daltario.stp.taskplanner.error.TaskPlannerException;

import java.util.Locale;

@dagger.Module
public class TaskPlannerConfiguration {
    /**
     * Replaced on every successful build, so the most recent build wins.
     */
    private static TaskPlannerConfiguration taskPlannerConfiguration;
    /**
     * The builder itself serves as the store of values; no copies are taken.
     */
    private Builder builder;

    /**
     * Private, so only Builder.build creates instances.
     */
    private TaskPlannerConfiguration(Builder builder) {
        this.builder = builder;
    }

    public static TaskPlannerConfiguration getInstance() throws TaskPlannerException {
        if (taskPlannerConfiguration == null)
            throw new TaskPlannerException("Task planner configuration not found. Please build it first.");
        return taskPlannerConfiguration;
    }

    @Provides
    public TaskPlannerDataProvider getTaskPlannerDataProvider() {
        // Goes through the static field rather than this object, so it returns the most recently
        // built value.
        return taskPlannerConfiguration.builder.taskPlannerDataProvider;
    }

    @Provides
    public Locale getTaskPlannerLocale() {
        return taskPlannerConfiguration.builder.taskPlannerLocale;
    }

    @Provides
    public Creator<Task> getTaskCreator() {
        // Reads this instance's builder, unlike the two methods above.
        return builder.taskCreator;
    }

    @Provides
    public Creator<TaskUser> getTaskUserCreator() {
        return builder.taskUserCreator;
    }

    public static class Builder {
        private TaskPlannerDataProvider taskPlannerDataProvider;
        private Creator<Task> taskCreator;
        private Creator<TaskUser> taskUserCreator;
        /**
         * Taken from the device default when the builder is created, so build passes the locale
         * check unless setTaskPlannerLocale(null) was called.
         */
        private Locale taskPlannerLocale = Locale.getDefault();

        public Builder() {
        }

        public Builder applyTaskPlannerDataProvider(TaskPlannerDataProvider taskPlannerDataProvider) {
            this.taskPlannerDataProvider = taskPlannerDataProvider;
            return this;
        }

        public Builder setTaskPlannerLocale(Locale taskPlannerLocale) {
            this.taskPlannerLocale = taskPlannerLocale;
            return this;
        }


        public Builder setTaskFactory(Creator<Task> taskCreator) {
            this.taskCreator = taskCreator;
            return this;
        }

        public Builder setTaskUserFactory(Creator<TaskUser> taskUserCreator) {
            this.taskUserCreator = taskUserCreator;
            return this;
        }

        /**
         * The task user factory is not checked here, so it may stay null after a successful build.
         */
        public void build() throws TaskPlannerException {
            if (taskPlannerDataProvider == null)
                throw new TaskPlannerException("No data provider attached to the task planner configuration.");
            if (taskPlannerLocale == null)
                throw new TaskPlannerException("No locale set for the task planner configuration.");
            if (taskCreator == null)
                throw new TaskPlannerException("No task factory set for the task planner configuration.");
            // Because the Builder is kept by reference, setter calls made on it after build change
            // what the configuration returns.
            taskPlannerConfiguration = new TaskPlannerConfiguration(this);
        }
    }
}
