/*
 * Stores received push notifications, as PushItem rows, and reads them back per user, newest
 * first. The single-item insert reports success only for exactly one changed row. The bulk insert
 * runs those single inserts as one ORMLite batch and counts how many succeeded. Errors are logged
 * and turned into false, zero or an empty list instead of being thrown.
 */
package dk.daltario.dialognet.data.storage;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import dk.daltario.dialognet.data.entity.PushItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class HistoryDao extends BaseDaoImpl<PushItem, Long> {

    private static final String TAG = "HistoryDao";


    protected HistoryDao(ConnectionSource connectionSource, Class<PushItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * A null item returns false without touching the database.
     */
    public boolean insertItem(PushItem push) {
        boolean result = false;

        if (push != null) {
            int affectedItems = 0;

            try {
                CreateOrUpdateStatus status = createOrUpdate(push);
                affectedItems = status.getNumLinesChanged();
            }
            catch (SQLException e) {
                Log.e(TAG, "Can't insert history record.");
            }

            result = affectedItems == 1;
        }

        return result;
    }


    public int insertAllItems(final List<PushItem> pushItems) {
        int affectedItems = 0;

        try {
            // callBatchTasks runs the whole loop as one ORMLite batch on this DAO's connection.
            // For example, three items where one is null and two are written return 2.
            affectedItems = callBatchTasks(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception{
                    int affected = 0;

                    for (PushItem item : pushItems) {
                        if (insertItem(item)) {
                            // track only affected items
                            affected++;
                        }
                    }

                    return affected;
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Can't insert history items.", e);
        }

        return affectedItems;
    }


    /**
     * Filters on the userId column and sorts by date descending. If the query throws, an empty
     * list is returned instead of an error.
     */
    public List<PushItem> getHistoryItems(Long userId) {
        List<PushItem> result;

        try {
            QueryBuilder<PushItem,Long> builder = queryBuilder();
            builder.where().eq("userId", userId);
            builder.orderBy("date", false);
            PreparedQuery<PushItem> prepare = builder.prepare();
            result = query(prepare);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't retrieve history for user = " + userId);
            result = new ArrayList<>();
        }


        return result;
    }
}
