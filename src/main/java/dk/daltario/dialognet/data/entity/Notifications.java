/*
 * Keeps a per-user list of PushItem objects on disk with Java serialization, in an app-private
 * file named after the username. Callers hold the list in memory and pass it in. The add and
 * remove methods change that list and then rewrite the whole file. Loading falls back to an empty
 * list on any failure, including a file that does not exist yet.
 */
package dk.daltario.dialognet.data.entity;

import android.content.Context;
import android.util.Log;

import dk.daltario.dialognet.DialogNetApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Notifications {

    private static final String TAG = "Notifications";

    public static void saveNotifications(String username, List<PushItem> notifications) {
        // MODE_PRIVATE replaces any earlier file, so each save stores the complete list, not a
        // delta.
        try (FileOutputStream fos = DialogNetApplication.getInstance().openFileOutput(username, Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(notifications);
            // Closing the object stream flushes its buffered bytes before try-with-resources
            // closes the file stream.
            oos.close();
        } catch (Exception e) {
            Log.e(TAG, "Can't save notifications.");
        }
    }

    public static List<PushItem> loadNotifications(String username) {
        List<PushItem> result;
        try {
            FileInputStream fis = DialogNetApplication.getInstance().openFileInput(username);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Unchecked cast; the file holds whatever list saveNotifications last wrote.
            result =(ArrayList)ois.readObject();
            ois.close();

        } catch (Exception e) {
            Log.e(TAG, "Can't load notifications.");
            // A missing file on first use also lands here, so a new user starts with an empty
            // list.
            result = new ArrayList<PushItem>();
        }
        return result;
    }

    /**
     * A non-null list is changed in place, so the caller sees the addition. A null list is
     * replaced only locally, so the caller learns the new content only by reloading. Duplicates
     * are detected with PushItem.equals and cause no write.
     */
    public static void addToNotifications(String username, PushItem push, List<PushItem> notifications) {
        if (null != push) {
            if (null == notifications) {
                notifications = new ArrayList<PushItem>();
            }
            if (!notifications.contains(push)) {
                notifications.add(push);
                saveNotifications(username, notifications);
            }
        }
    }

    public static void removeFromNotifications(String username, PushItem push, List<PushItem> notifications) {
        if (null != push) {
            if (null != notifications) {
                PushItem forRemove = null;
                for (PushItem current: notifications) {
                    // Matches on text and owner rather than equals. If several items match, the
                    // last one wins and only that one is removed.
                    if (current.getText().equals(push.getText()) && current.getOwner().equals(push.getOwner())) {
                        forRemove = current;
                    }
                }
                if (null != forRemove) {
                    notifications.remove(forRemove);
                }
                // The file is rewritten even when nothing matched. With a null list nothing is
                // written at all.
                saveNotifications(username, notifications);
            }
        }
    }

    public static void removeAllNotifications(String username) {
        // Writes an empty list instead of deleting the file, so a later load returns an empty list
        // without logging an error.
        saveNotifications(username, new ArrayList<PushItem>());
    }

}
