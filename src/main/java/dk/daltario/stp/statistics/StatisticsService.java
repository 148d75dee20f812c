/*
 * An IntentService, so queued intents are handled one after another on a single background thread,
 * and the service stops itself when the queue is empty. Each element is wrapped in a one-item list
 * for Api.pushStatistic, and the callback only writes to the log.
 */
package dk.daltario.stp.statistics;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import dk.daltario.stp.statistics.data.model.StatisticElement;
import dk.daltario.stp.statistics.io.Api;
import dk.daltario.stp.statistics.io.RequestCallback;
import dk.daltario.stp.statistics.io.RequestErrorType;

import java.util.Collections;
import java.util.List;

/**
 * Sends the statistic element that Statistics.next puts under the extra "StatisticElement", one
 * intent at a time on the service's worker thread, and logs the outcome.
 */
public class StatisticsService extends IntentService {

    public static final String TAG = "StatisticsService";

    public StatisticsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null if the extra is missing; it is then passed on as a list holding null.
        StatisticElement statisticElement =
                (StatisticElement) intent.getSerializableExtra("StatisticElement");
        Api.pushStatistic(this, Collections.singletonList(statisticElement), new RequestCallback() {
            @Override
            public void requestSuccess(List<String> failedElements) {
                // Nothing is retried on either outcome; the result only goes to the log.
                Log.i(TAG, "Statistic sent, not accepted: " + failedElements);
            }

            @Override
            public void requestFailed(RequestErrorType errorType) {
                Log.w(TAG, "Statistic not sent: " + errorType);
            }
        });
    }
}
