/*
 * Declares what the graph built from TaskPlannerConfiguration exposes: one injection target, plus
 * provision methods whose types match the configuration's provider methods.
 */
package dk.daltario.stp.taskplanner.data.provider;

import dagger.Component;

import dk.daltario.stp.taskplanner.TaskPlannerConfiguration;
import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.process.TaskPlannerDataProvider;
import dk.daltario.stp.taskplanner.ui.presenter.CreateTaskPresenter;

import java.util.Locale;

/**
 * Dagger component over TaskPlannerConfiguration: injects the create task presenter and hands out
 * the configured provider, locale and factories. DaggerTaskPlannerComponent implements it.
 */
@Component(modules = TaskPlannerConfiguration.class)
public interface TaskPlannerComponent {
    /**
     * Fills the presenter's injected members; this must run before the presenter uses them.
     */
    void inject(CreateTaskPresenter createTaskPresenter);

    TaskPlannerDataProvider getTaskPlannerDataProvider();

    Locale getTaskPlannerLocale();

    Creator<Task> getTaskCreator();

    Creator<TaskUser> getTaskUserCreator();
}
