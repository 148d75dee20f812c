/*
 * Serializes a list of statistic elements into a JSON body and posts it to a fixed statistics
 * endpoint. The outcome goes to a callback: NoInternetConnection when the network check fails,
 * ServerError when there is no reply or the reply cannot be parsed, and otherwise success with the
 * string list read from the reply. A single static Gson instance handles both directions.
 */
package dk.daltario.stp.statistics.io;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import dk.daltario.stp.statistics.data.model.StatisticElement;
import dk.daltario.stp.statistics.utils.External;

import java.util.List;

public final class Api {
    private static final String STATISTIC_URL = "http://stats.vendor.example/AWService.asmx/SetStatistic";
    /**
     * The same instance builds the request body and parses the reply, so any Gson settings added
     * here affect both.
     */
    private static Gson gson = new GsonBuilder().create();

    // Body wrapper
    private static class BodyWrapper {
        /**
         * Gson writes the list under this key, giving a body shaped like {"statistic":[...]}.
         */
        @SerializedName("statistic")
        List<StatisticElement> statisticElements;

        public BodyWrapper(){}

        public BodyWrapper(List<StatisticElement> statisticElements) {
            this.statisticElements = statisticElements;
        }
    }

    // Response Wrapper
    private static class ResponseWrapper {
        /**
         * The reply's list is read from the field "d". A JSON object without "d" still parses,
         * leaves this null, and null is handed to requestSuccess.
         */
        @SerializedName("d")
        List<String> failedElements;

        public ResponseWrapper() {

        }

        public ResponseWrapper(List<String> failedElements) {
            this.failedElements = failedElements;
        }
    }



    /**
     * The callback may be null; the request is still sent, but its outcome is discarded.
     */
    public static void pushStatistic(Context context, List<StatisticElement> statisticElements, RequestCallback requestCallback) {

        String payload = gson.toJson(new BodyWrapper(statisticElements));
        executeRequest(context, payload, requestCallback);
    }



    private static void executeRequest(Context context, String payload, RequestCallback requestCallback) {
        HttpHelper httpHelper = new HttpHelper();
        if (External.isNetworkAvailable(context)) {
            String response = httpHelper.executePostRequest(STATISTIC_URL, payload);
            // Each branch checks the callback for null separately, so a null callback never stops
            // the POST itself.
            if (response == null && requestCallback != null) {
                requestCallback.requestFailed(RequestErrorType.ServerError);
            } else if (response != null && requestCallback != null) {
                // An empty or non-JSON answer is a ServerError too.
                ResponseWrapper responseWrapper;
                try {
                    responseWrapper = gson.fromJson(response, ResponseWrapper.class);
                } catch (JsonParseException e) {
                    responseWrapper = null;
                }
                if (responseWrapper == null) {
                    requestCallback.requestFailed(RequestErrorType.ServerError);
                } else {
                    requestCallback.requestSuccess(responseWrapper.failedElements);
                }
            }

        } else if (requestCallback != null)
            requestCallback.requestFailed(RequestErrorType.NoInternetConnection);
    }
}
