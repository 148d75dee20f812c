/*
 * Wraps ORMLite access to the Event table. It offers insert-or-update and delete that return a
 * boolean for exactly one changed row, plus a lookup that ties an event to a Node by the node's id
 * and start date. Null arguments and SQL errors are never thrown: the methods log them and return
 * false or null.
 */
package dk.daltario.dialognet.data.storage;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import dk.daltario.dialognet.data.entity.Event;
import dk.daltario.dialognet.data.entity.Node;

import java.sql.SQLException;
import java.util.List;

public class EventDao extends BaseDaoImpl<Event, Long> {

    private static final String TAG = "EventDao";


    protected EventDao(ConnectionSource connectionSource, Class<Event> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns true only when createOrUpdate reports exactly one changed row. A null item or an
     * SQLException gives false, and the exception is logged without its stack trace.
     */
    public boolean insertItem(Event item) {
        boolean result = false;

        if (item != null) {
            int affected = 0;

            try {
                CreateOrUpdateStatus status = createOrUpdate(item);
                affected = status.getNumLinesChanged();
            }
            catch (SQLException e) {
                Log.e(TAG, "Can't insert event record.");
            }

            result = affected == 1;
        }

        return result;
    }


    public boolean deleteItem(Event event) {
        boolean result = false;

        if (event != null) {
            try {
                // Deletes by the entity's id, so true means a row with that id existed and was
                // removed.
                int changed = delete(event);
                result = changed == 1;
            }
            catch (SQLException e) {
                Log.e(TAG, "Can't delete event.");
            }
        }

        return result;
    }


    /**
     * Finds the event whose nodeId equals node.getId() and whose eventDate equals
     * node.getStartDate(). The same node with a different start date counts as a different event.
     */
    public Event getItem(Node node) {
        Event event = null;

        if (node != null) {
            try {
                QueryBuilder<Event, Long> builder = queryBuilder();
                Where<Event,Long> where = builder.where();
                where.and(where.eq("nodeId", node.getId()), where.eq("eventDate", node.getStartDate()));
                PreparedQuery<Event> prepare = builder.prepare();
                List<Event> results = this.query(prepare);
                // For example, a result list of two rows returns the first one, and an empty list
                // returns null, the same as a failed query.
                event = results == null ? null : (results.isEmpty() ? null : results.get(0));
            }
            catch (SQLException e) {
                Log.e(TAG, "Can't execute search.");
            }
        }

        return event;
    }


    /**
     * Runs the same query as getItem and loads the matching rows, then reports true if at least
     * one row came back. A null node or an SQLException gives false.
     */
    public boolean isExist(Node node) {
        boolean result = false;

        if (node != null) {
            try {
                QueryBuilder<Event, Long> builder = queryBuilder();
                Where<Event,Long> where = builder.where();
                where.and(where.eq("nodeId", node.getId()), where.eq("eventDate", node.getStartDate()));
                PreparedQuery<Event> prepare = builder.prepare();
                List<Event> results = this.query(prepare);
                result = results == null ? false : (!results.isEmpty());
            }
            catch (SQLException e) {
                Log.e(TAG, "Can't execute search.");
            }
        }

        return result;
    }
}
