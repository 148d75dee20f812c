/*
 * An empty failedElements list means the server accepted every element.
 */
package dk.daltario.stp.statistics.io;

import java.util.List;

/**
 * Outcome of Api.pushStatistic: the ids of the elements the server did not accept, or the error.
 */
public interface RequestCallback {

    void requestSuccess(List<String> failedElements);

    void requestFailed(RequestErrorType errorType);
}
