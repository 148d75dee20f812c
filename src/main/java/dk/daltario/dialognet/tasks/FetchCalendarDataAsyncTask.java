/*
 * Walks day by day from startTime to finishTime on a background thread and collects, as yyyyMMdd
 * strings, the days on which currentNode has stored children or generated repeat occurrences.
 * Repeatable events are loaded once and expanded for each day by RepeatednessUtils. The list goes
 * to the listener's onStopTask on the UI thread.
 */
package dk.daltario.dialognet.tasks;

import android.os.AsyncTask;
import android.util.Log;

import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.data.storage.NodeDao;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.RepeatednessUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class FetchCalendarDataAsyncTask extends AsyncTask<Void, Void, List<String>> {

    private static final String TAG = "FetchCalendarData";

    private OnFetchTaskListener listener;
    private Node currentNode;
    private DatabaseHelper databaseHelper;

    private long startTime;
    private long finishTime;

    public FetchCalendarDataAsyncTask(long startTime, long finishTime, Node currentNode, OnFetchTaskListener listener) {
        this.databaseHelper = DatabaseHelper.getInstance();
        this.listener = listener;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.currentNode = currentNode;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        // A day that has both stored children and repeat occurrences is added twice, so entries
        // can repeat.
        List<String> existDates = new ArrayList<>();

        Calendar currentDate = new GregorianCalendar();
        currentDate.setTimeInMillis(startTime);
        DateUtils.setTimeToMidnight(currentDate);

        Calendar finishDate = new GregorianCalendar();
        finishDate.setTimeInMillis(finishTime);
        DateUtils.setTimeToMidnight(currentDate);

        List<Node> repeatableNodesList;
        List<Node> nodeList;

        // Loaded once before the loop and reused for every day.
        repeatableNodesList = getNodeDao().getRepeatableEvents(currentNode);

        // Starts at the midnight of startTime and stops after the last midnight not later than
        // finishTime; a start at 15:00 on day 1 and a finish at 09:00 on day 3 checks days 1, 2
        // and 3.
        while (currentDate.compareTo(finishDate) <= 0) {
            nodeList = getNodeDao().getAllChildByDay(currentNode, currentDate.getTime());
            if (!nodeList.isEmpty()) {
                existDates.add(DateUtils.dateToString(currentDate, "yyyyMMdd"));
            }

            nodeList = RepeatednessUtils.generateRepeatableEvents(currentDate.getTime(), repeatableNodesList);
            if (!nodeList.isEmpty()) {
                existDates.add(DateUtils.dateToString(currentDate, "yyyyMMdd"));
            }

            // Calendar rolls over month and year ends.
            currentDate.add(Calendar.DATE, 1);
        }

        return existDates;
    }

    @Override
    protected void onPostExecute(List<String> existDates) {
        listener.onStopTask(existDates);
    }

    /**
     * Returns null after logging when the helper throws SQLException.
     */
    private NodeDao getNodeDao() {
        NodeDao nodeDao = null;
        try {
            nodeDao = databaseHelper.getNodeDao();
        } catch (SQLException e) {
            Log.e(TAG, "Can't get node dao.");
        }

        return nodeDao;
    }

    public interface OnFetchTaskListener {
        void onStopTask(List<String> dateStringList);
    }
}
