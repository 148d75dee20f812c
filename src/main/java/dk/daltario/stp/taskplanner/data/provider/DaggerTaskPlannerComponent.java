/*
 * Dagger component that binds the TaskPlannerConfiguration module methods to providers. Its
 * Builder requires a configuration instance. initialize creates one provider per module method,
 * plus a members injector for CreateTaskPresenter that is built from the task creator provider.
 * Each getter and inject call is passed to the matching provider or injector, so values come from
 * the configuration at call time.
 */
package dk.daltario.stp.taskplanner.data.provider;

import dagger.MembersInjector;
import dagger.internal.Preconditions;

import dk.daltario.stp.taskplanner.TaskPlannerConfiguration;
import dk.daltario.stp.taskplanner.TaskPlannerConfiguration_GetTaskCreatorFactory;
import dk.daltario.stp.taskplanner.TaskPlannerConfiguration_GetTaskPlannerDataProviderFactory;
import dk.daltario.stp.taskplanner.TaskPlannerConfiguration_GetTaskPlannerLocaleFactory;
import dk.daltario.stp.taskplanner.TaskPlannerConfiguration_GetTaskUserCreatorFactory;
import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.process.TaskPlannerDataProvider;
import dk.daltario.stp.taskplanner.ui.presenter.CreateTaskPresenter;
import dk.daltario.stp.taskplanner.ui.presenter.CreateTaskPresenter_MembersInjector;

import java.util.Locale;

import javax.inject.Provider;

public final class DaggerTaskPlannerComponent implements TaskPlannerComponent {
  /**
   * No scoping wrapper is applied to these providers; each is the plain factory from initialize.
   */
  private Provider<Creator<Task>> getTaskCreatorProvider;

  private Provider<TaskPlannerDataProvider> getTaskPlannerDataProvider;

  private Provider<Locale> getTaskPlannerLocaleProvider;

  private Provider<Creator<TaskUser>> getTaskUserCreatorProvider;

  private MembersInjector<CreateTaskPresenter> createTaskPresenterMembersInjector;

  private DaggerTaskPlannerComponent(Builder builder) {
    // Runs only when assertions are enabled; the real guard is the configuration check in
    // Builder.build.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // Must be created before the injector below, which takes it as an argument; if the order were
    // swapped, the injector would receive null.
    this.getTaskCreatorProvider =
        TaskPlannerConfiguration_GetTaskCreatorFactory.create(builder.taskPlannerConfiguration);

    this.createTaskPresenterMembersInjector =
        CreateTaskPresenter_MembersInjector.create(getTaskCreatorProvider);

    this.getTaskPlannerDataProvider =
        TaskPlannerConfiguration_GetTaskPlannerDataProviderFactory.create(
            builder.taskPlannerConfiguration);

    this.getTaskPlannerLocaleProvider =
        TaskPlannerConfiguration_GetTaskPlannerLocaleFactory.create(
            builder.taskPlannerConfiguration);

    this.getTaskUserCreatorProvider =
        TaskPlannerConfiguration_GetTaskUserCreatorFactory.create(
            builder.taskPlannerConfiguration);
  }

  @Override
  public void inject(CreateTaskPresenter createTaskPresenter) {
    // From initialize, the task creator is the only dependency given to this injector.
    createTaskPresenterMembersInjector.injectMembers(createTaskPresenter);
  }

  @Override
  public TaskPlannerDataProvider getTaskPlannerDataProvider() {
    // Calls the provider each time instead of caching the result here, so a newer configuration's
    // value can show through.
    return getTaskPlannerDataProvider.get();
  }

  @Override
  public Locale getTaskPlannerLocale() {
    return getTaskPlannerLocaleProvider.get();
  }

  @Override
  public Creator<Task> getTaskCreator() {
    return getTaskCreatorProvider.get();
  }

  @Override
  public Creator<TaskUser> getTaskUserCreator() {
    return getTaskUserCreatorProvider.get();
  }

  public static final class Builder {
    private TaskPlannerConfiguration taskPlannerConfiguration;

    private Builder() {}

    /**
     * Throws IllegalStateException when taskPlannerConfiguration was never called, so a component
     * never exists without its module.
     */
    public TaskPlannerComponent build() {
      if (taskPlannerConfiguration == null) {
        throw new IllegalStateException(TaskPlannerConfiguration.class.getCanonicalName() + " must be set");
      }
      return new DaggerTaskPlannerComponent(this);
    }

    public Builder taskPlannerConfiguration(TaskPlannerConfiguration taskPlannerConfiguration) {
      // Rejects null immediately with a NullPointerException, before build is reached.
      this.taskPlannerConfiguration = Preconditions.checkNotNull(taskPlannerConfiguration);
      return this;
    }
  }
}
