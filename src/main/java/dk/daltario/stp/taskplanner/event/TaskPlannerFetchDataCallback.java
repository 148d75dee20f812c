/*
 * Generic over the fetched type; a failure carries no reason, only the call itself.
 */
package dk.daltario.stp.taskplanner.event;

/**
 * Result of an asynchronous request to the task planner's data provider: the data, or a failure.
 */
public interface TaskPlannerFetchDataCallback<T> {
    void onDataFetchSuccess(T data);

    void onDataFetchFail();
}
