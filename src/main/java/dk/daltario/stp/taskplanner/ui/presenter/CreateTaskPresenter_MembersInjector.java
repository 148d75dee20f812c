/*
 * Fills the taskCreator field of a CreateTaskPresenter from a Provider of Creator<Task>. The
 * injector is built once around that provider, and each injectMembers call asks the provider for a
 * fresh value and assigns it.
 */
package dk.daltario.stp.taskplanner.ui.presenter;

import dagger.MembersInjector;

import dk.daltario.stp.taskplanner.data.entity.Creator;
import dk.daltario.stp.taskplanner.data.entity.Task;

import javax.inject.Provider;

public final class CreateTaskPresenter_MembersInjector implements MembersInjector<CreateTaskPresenter> {
  private final Provider<Creator<Task>> taskCreatorProvider;

  public CreateTaskPresenter_MembersInjector(Provider<Creator<Task>> taskCreatorProvider) {
    assert taskCreatorProvider != null;
    this.taskCreatorProvider = taskCreatorProvider;
  }

  public static MembersInjector<CreateTaskPresenter> create(
      Provider<Creator<Task>> taskCreatorProvider) {
    return new CreateTaskPresenter_MembersInjector(taskCreatorProvider);
  }

  @Override
  public void injectMembers(CreateTaskPresenter instance) {
    // A null instance is rejected before the provider is asked for anything; the static
    // injectTaskCreator has no such check.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.taskCreator = taskCreatorProvider.get();
  }

  public static void injectTaskCreator(
      CreateTaskPresenter instance, Provider<Creator<Task>> taskCreatorProvider) {
    instance.taskCreator = taskCreatorProvider.get();
  }
}
