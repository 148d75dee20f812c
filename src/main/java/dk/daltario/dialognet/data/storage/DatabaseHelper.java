/*
 * Opens the app's SQLite database through ORMLite as a single shared helper, creates the Node,
 * Event and PushItem tables, and hands out cached DAOs for them. The database name and version
 * come from app resources. On any version change, onUpgrade resets the stored preferences and the
 * logged user, then drops and recreates all three tables, so all stored rows are lost.
 */
package dk.daltario.dialognet.data.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Event;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * Read when the class loads, so the application instance must already exist before this class
     * is first touched.
     */
    public static final String DATABASE_NAME = DialogNetApplication.getInstance().getString(R.string.database_name);
    public static final int DATABASE_VERSION = DialogNetApplication.getInstance().getResources().getInteger(R.integer.database_version);


    private static DatabaseHelper instance;

    private EventDao eventDao;
    private NodeDao nodeDao;
    private HistoryDao historyDao;


    /**
     * Lazily builds one helper bound to the application context, so no activity context is held by
     * the singleton. The method is synchronized, so two threads cannot create two helpers.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(DialogNetApplication.getInstance().getApplicationContext());
        }
        return instance;
    }


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // The tables are created in order. An SQLException is only logged, so tables after the one
        // that failed are not created and the caller is not told.
        try {
            TableUtils.createTable(connectionSource, Node.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, PushItem.class);
        }
        catch (SQLException e) {
            Log.e(TAG, "Could not create new table for Thing", e);
        }
    }


    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The current user is read before clearAll so the same user object survives the
        // preferences wipe and login() can be called on it. Clearing preferences also erases the
        // push registration id that GcmUtils stores there. A failure here does not stop the tables
        // from being rebuilt below.
        try {
            // reset logged user
            User currentUser = User.getCurrent();
            Preferences.getInstance().clearAll();
            currentUser.login();
        }
        catch (Exception e) {
            Log.e(TAG, "Can't remove user data", e);
        }
        try {
            // Passing true ignores errors, so a table that does not exist does not abort the drop
            // of the others.
            TableUtils.dropTable(connectionSource, Node.class, true);
            TableUtils.dropTable(connectionSource, Event.class, true);
            TableUtils.dropTable(connectionSource, PushItem.class, true);

            // after we drop the old databases, we create the new ones
            onCreate(sqLiteDatabase, connectionSource);
        }
        catch (SQLException e) {
            Log.e(TAG, "Could not upgrade the table for Thing", e);
        }
    }


    /**
     * Created on first call and then reused for the helper's lifetime. Unlike getNodeDao, this
     * method is not synchronized.
     */
    public EventDao getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = new EventDao(getConnectionSource(), Event.class);
        }

        return eventDao;
    }


    public synchronized NodeDao getNodeDao() throws SQLException {
        if (nodeDao == null) {
            nodeDao = new NodeDao(getConnectionSource(), Node.class);
        }

        return nodeDao;
    }


    /**
     * Serves the PushItem table, which holds the push notification history.
     */
    public HistoryDao getHistoryDao() throws SQLException {
        if (historyDao == null) {
            historyDao = new HistoryDao(getConnectionSource(), PushItem.class);
        }

        return historyDao;
    }
}
