/*
 * Models an account, with Gson mapping server JSON keys to fields. A single static current user is
 * kept in step with Preferences. login() writes this instance's fields to Preferences, rebuilds
 * current from them, and then loads current's per-user files. These are favorites, keyed by login
 * and home location name, the update keys, and the notifications, stored through Notifications
 * under the login. logout() zeroes the stored id and rebuilds current, so isLogged() then reports
 * false. Because file names come from the login and home location, those must be set before
 * favorites or notifications are loaded or saved.
 */
package dk.daltario.dialognet.data.entity;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.data.storage.Preferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class  User {

    private static final String TAG = "User";

    @SerializedName("id")
    private long id;

    @SerializedName("fldUsername")
    private String login;

    @SerializedName("fldPassword")
    private String password;

    @SerializedName("fldName")
    private String userName;

    @SerializedName("fldEmail")
    private String email;

    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("fldUserHome")
    private String userHome;

    private long rootLocationId;
    private String rootLocationName;

    private long homeLocationId;
    private String homeLocationName;

    private String aliasLocation;

    @SerializedName("fldCreateMessage")
    private boolean canCreateMessage;
    @SerializedName("fldCreateEvent")
    private boolean canCreateEvent;
    @SerializedName("fldCreateComment")
    private boolean canCreateComment;
    @SerializedName("fldCreateMedia")
    private boolean canCreateMedia;
    @SerializedName("fldCreateArticle")
    private boolean canCreateArticle;

    private @SerializedName("fldCommonLogin") boolean commonUser;
    /**
     * Defaults to epoch 0, the same value logout() stores, so getTime() in login() has a value
     * even if the JSON omits the field.
     */
    private @SerializedName("fldUserFirstLogin") Date firstUserLogin = new Date(0);

    @Expose private List<PushItem> notifications;
    @Expose private static User current;
    @Expose private List<Long> favorites;

    public static final String UPDATE_KEYS = "update_keys";
    /**
     * Starts empty; loadUpdateKeys() replaces it with the stored set.
     */
    @Expose private Set<String> updateKeys = new HashSet<String>();

    public User() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Reuses the existing instance when there is one, so references held elsewhere see the
     * refreshed values. Every field is read back from the keys login() wrote. The long stored for
     * FIRST_USER_LOGIN is turned back into a Date. type, favorites, notifications and updateKeys
     * are not restored here; login() loads the last three separately.
     */
    public static void initCurrent() {
        Preferences preferences = Preferences.getInstance();
        if (null == current) {
            current = new User();
        }
        current.setId(preferences.getLong(UserFields.ID));
        current.setLogin(preferences.getString(UserFields.LOGIN));
        current.setEmail(preferences.getString(UserFields.EMAIL));
        current.setPassword(preferences.getString(UserFields.PASSWORD));
        current.setUserName(preferences.getString(UserFields.USERNAME));
        current.setName(preferences.getString(UserFields.NAME));
        current.setUserHome(preferences.getString(UserFields.USER_HOME));
        current.setRootLocationId(preferences.getLong(UserFields.CURRENT_ROOT_ID));
        current.setRootLocationName(preferences.getString(UserFields.CURRENT_ROOT_NAME));
        current.setHomeLocationId(preferences.getLong(UserFields.CURRENT_HOME_ID));
        current.setHomeLocationName(preferences.getString(UserFields.CURRENT_HOME_NAME));
        current.setCommonUser(preferences.getBoolean(UserFields.COMMON_LOGIN));
        current.setCanCreateMessage(preferences.getBoolean(UserFields.CAN_CREATE_MESSAGE));
        current.setCanCreateComment(preferences.getBoolean(UserFields.CAN_CREATE_COMMENT));
        current.setCanCreateEvent(preferences.getBoolean(UserFields.CAN_CREATE_EVENT));
        current.setCanCreateMedia(preferences.getBoolean(UserFields.CAN_CREATE_MEDIA));
        current.setCanCreateArticle(preferences.getBoolean(UserFields.CAN_CREATE_ARTICLE));

        current.setAliasLocation(preferences.getString(UserFields.ALIAS_LOCATION));
        current.setFirstUserLogin(new Date(preferences.getLong(UserFields.FIRST_USER_LOGIN)));
    }

    /**
     * Builds current from Preferences on first access, so callers never have to call initCurrent()
     * themselves.
     */
    public static User getCurrent(){
        if (null == current) {
            initCurrent();
        }
        return current;
    }

    /**
     * Copies only id, login, password, userName, name and userHome into the existing current, and
     * requires current to exist already. Preferences are not written, so a later initCurrent()
     * restores the stored values.
     */
    public static void setCurrent(User user) {
        current.setId(user.getId());
        current.setLogin(user.getLogin());
        current.setPassword(user.getPassword());
        current.setUserName(user.getUserName());
        current.setName(user.getName());
        current.setUserHome(user.getUserHome());
    }

    /**
     * The load calls below act on current, not this. current now holds the values as Preferences
     * returned them.
     */
    public void login() {
        Preferences preferences = Preferences.getInstance();
        preferences.set(UserFields.ID, id);
        preferences.set(UserFields.LOGIN, login);
        preferences.set(UserFields.EMAIL, email);
        preferences.set(UserFields.PASSWORD, password);
        preferences.set(UserFields.USERNAME, userName);
        preferences.set(UserFields.NAME, name);
        preferences.set(UserFields.USER_HOME, userHome);
        preferences.set(UserFields.CURRENT_ROOT_ID, rootLocationId);
        preferences.set(UserFields.CURRENT_ROOT_NAME, rootLocationName);
        preferences.set(UserFields.CURRENT_HOME_ID, homeLocationId);
        preferences.set(UserFields.CURRENT_HOME_NAME, homeLocationName);
        preferences.set(UserFields.ALIAS_LOCATION, aliasLocation);
        preferences.set(UserFields.COMMON_LOGIN, commonUser);

        preferences.set(UserFields.CAN_CREATE_MESSAGE, canCreateMessage);
        preferences.set(UserFields.CAN_CREATE_EVENT, canCreateEvent);
        preferences.set(UserFields.CAN_CREATE_COMMENT, canCreateComment);
        preferences.set(UserFields.CAN_CREATE_MEDIA, canCreateMedia);
        preferences.set(UserFields.CAN_CREATE_ARTICLE, canCreateArticle);
        preferences.set(UserFields.CAN_CREATE_ARTICLE, canCreateArticle);
        preferences.set(UserFields.FIRST_USER_LOGIN, firstUserLogin.getTime());
        // Must come before loadFavorites(), whose file name uses current's login and home location
        // name.
        initCurrent();
        current.loadFavorites();
        current.loadUpdateKeys();
        current.loadNotifications();
    }

    /**
     * Only the id, the push registration values and FIRST_USER_LOGIN are reset; the login,
     * password and other fields stay in Preferences.
     */
    public void logout() {
        Preferences preferences = Preferences.getInstance();
        preferences.set(UserFields.ID, 0L);
        preferences.set("pushDeviceId", 0L);
        preferences.set("registration_id", "");
        preferences.set(UserFields.FIRST_USER_LOGIN, 0L);
        // Runs while this instance still has its login, because the notifications file name comes
        // from it.
        removeAllNotifications();
        // Nulling current makes initCurrent() build a fresh instance, so references to the old
        // current keep the old data.
        current = null;
        User.initCurrent();
    }

    public boolean isLogged() {
        // Checks the static current rather than this instance.
        return current.id != 0; // User is not logged in if id equals zero.
    }

    public void saveFavorites() {
        // Each login and home location pair has its own file: login "user1" with home "Home" gives
        // "user1_Home", and a null home name gives "user1_null".
        String filename = getLogin() + "_" + getHomeLocationName();
        try (FileOutputStream fos = DialogNetApplication.getInstance().openFileOutput(filename, Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(favorites);
            oos.close();
        } catch (Exception e) {
            Log.e(TAG, "Can't save favorites:", e);
        }
    }

    /**
     * Writes the empty set too, so the stored keys are cleared as well as the in-memory ones.
     */
    public void clearUpdateKeys() {
        if (null == updateKeys) {
            updateKeys = new HashSet<String>();
        }
        updateKeys.clear();
        saveUpdateKeys();
    }

    /**
     * Every added key triggers a full rewrite of the set; adding a key already present still
     * rewrites the file.
     */
    public void addUpdateKey(String key) {
        if (null == updateKeys) {
            updateKeys = new HashSet<String>();
        }
        updateKeys.add(key);
        saveUpdateKeys();
    }

    private void saveUpdateKeys() {
        // One fixed file name for all users, unlike the favorites and notifications files, which
        // are keyed by login.
        String filename = UPDATE_KEYS;
        try (FileOutputStream fos = DialogNetApplication.getInstance().openFileOutput(filename, Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(updateKeys);
            oos.close();
        } catch (Exception e) {
            Log.e(TAG, "Can't save favorites:", e);
        }
    }

    private void loadUpdateKeys() {
        try {
            String filename = UPDATE_KEYS;
            FileInputStream fis = DialogNetApplication.getInstance().openFileInput(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            updateKeys = (HashSet<String>) ois.readObject();
            ois.close();
        } catch (Exception e) {
            Log.e(TAG, "Can't load favorites.");
            updateKeys = new HashSet<String>();
        } finally {
            if (null == updateKeys) {
                updateKeys = new HashSet<String>();
            }
        }
    }

    /**
     * Call after the login and home location name are set; otherwise the name points to another
     * file and the load falls back to an empty list.
     */
    public void loadFavorites() {
        try {
            String filename = getLogin() + "_" + getHomeLocationName();
            FileInputStream fis = DialogNetApplication.getInstance().openFileInput(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            favorites = (ArrayList)ois.readObject();
            ois.close();

        } catch (Exception e) {
            Log.e(TAG, "Can't load favorites.");
            favorites = new ArrayList<Long>();
        }
    }

    public void addToFavorites(Node node) {
        if (null != node) {
            if (null == favorites) {
            favorites = new ArrayList<Long>();
        }
            // Duplicates are skipped, and the file is written only when the list actually changes.
            if (!favorites.contains(node.getId())) {
                favorites.add(node.getId());
                saveFavorites();
            }
        }
    }

    public void removeFromFavorites(Node node) {
        if (null != node) {
            if (null != favorites) {
                // Nothing is written if the id is absent or the list was never loaded.
                if (favorites.contains(node.getId())) {
                    favorites.remove(node.getId());
                    saveFavorites();
                }
            }
        }
    }

    public boolean isFavorite(Node node) {
        if (null != node && null != favorites) {
            return favorites.contains(node.getId());
        }
        return false;
    }

    public boolean hasFavorites() {
        return  null != favorites && !favorites.isEmpty();
    }

    public List<Long> getFavorites() {
        // An empty or null list gives a new list, so changes to it are not kept. Otherwise the
        // live list is returned, and changes to it reach disk only at the next save.
        if (null == favorites || favorites.isEmpty()) {
            return new ArrayList<Long>();
        }
        return  favorites;
    }

    public List<PushItem> loadNotifications() {
        notifications = Notifications.loadNotifications(getLogin());
        return notifications;
    }

    public List<PushItem> getNotifications() {
        // Re-reads the file on every call, so the result reflects disk rather than any in-memory
        // changes.
        notifications = Notifications.loadNotifications(getLogin());
        if (null == notifications) {
            return new ArrayList<PushItem>();
        }
        return notifications;
    }

    public void addNotification(PushItem push) {
        // A null cached list makes Notifications start a new one. Reloading afterwards brings the
        // cache in line with what was written.
        Notifications.addToNotifications(getLogin(), push, notifications);
        notifications = Notifications.loadNotifications(getLogin());
    }

    public void removeFromNotifications(PushItem push) {
        // The reload matters because removal changes the list in place and a null cached list
        // writes nothing.
        Notifications.removeFromNotifications(getLogin(), push, notifications);
        notifications = Notifications.loadNotifications(getLogin());
    }

    public void removeAllNotifications() {
        Notifications.removeAllNotifications(getLogin());
        // Sets an empty list rather than reloading, since the file was just written with an empty
        // list.
        notifications = new ArrayList<PushItem>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserHome() {
        return userHome;
    }

    public void setUserHome(String userHome) {
        this.userHome = userHome;
    }

    public long getRootLocationId() {
        return rootLocationId;
    }

    public void setRootLocationId(long rootLocationId) {
        this.rootLocationId = rootLocationId;
    }

    public String getRootLocationName() {
        return rootLocationName;
    }

    public void setRootLocationName(String rootLocationName) {
        this.rootLocationName = rootLocationName;
    }

    public long getHomeLocationId() {
        return homeLocationId;
    }

    public void setHomeLocationId(long homeLocationId) {
        this.homeLocationId = homeLocationId;
    }

    public String getHomeLocationName() {
        return homeLocationName;
    }

    public void setHomeLocationName(String homeLocationName) {
        this.homeLocationName = homeLocationName;
    }

    public boolean isCanCreateMessage() {
        return canCreateMessage;
    }

    public void setCanCreateMessage(boolean canCreateMessage) {
        this.canCreateMessage = canCreateMessage;
    }

    public boolean isCanCreateEvent() {
        return canCreateEvent;
    }

    public void setCanCreateEvent(boolean canCreateEvent) {
        this.canCreateEvent = canCreateEvent;
    }

    public boolean isCanCreateComment() {
        return canCreateComment;
    }

    public void setCanCreateComment(boolean canCreateComment) {
        this.canCreateComment = canCreateComment;
    }

    public boolean isCanCreateMedia() {
        return canCreateMedia;
    }

    public void setCanCreateMedia(boolean canCreateMedia) {
        this.canCreateMedia = canCreateMedia;
    }

    public boolean isCanCreateArticle() {
        return canCreateArticle;
    }

    public void setCanCreateArticle(boolean canCreateArticle) {
        this.canCreateArticle = canCreateArticle;
    }

    public boolean isCommonUser() {
        return commonUser;
    }

    public void setCommonUser(boolean commonUser) {
        this.commonUser = commonUser;
    }

    public String getAliasLocation() {
        return aliasLocation;
    }

    public void setAliasLocation(String aliasLocation) {
        this.aliasLocation = aliasLocation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getFirstUserLogin() {
        return firstUserLogin;
    }

    public void setFirstUserLogin(Date firstUserLogin) {
        this.firstUserLogin = firstUserLogin;
    }

    /**
     * Preferences keys that login() writes and initCurrent() reads back. Renaming one makes
     * previously stored values unreadable.
     */
    public interface UserFields{
        String ID = "userId";
        String LOGIN = "userLogin";
        String PASSWORD = "userPassword";
        String NAME = "name";
        String TYPE = "type";
        String USERNAME = "userName";
        String USER_HOME = "userHome";
        String EMAIL = "email";
        String CURRENT_ROOT_ID = "currentRootId";
        String CURRENT_ROOT_NAME= "currentRootName";
        String CURRENT_HOME_ID= "currentHomeId";
        String CURRENT_HOME_NAME= "currentHomeName";

        String ALIAS_LOCATION = "aliasLocation";

        String CAN_CREATE_MESSAGE = "createMessage";
        String CAN_CREATE_EVENT = "createEvent";
        String CAN_CREATE_COMMENT = "createComment";
        String CAN_CREATE_MEDIA = "createMedia";
        String CAN_CREATE_ARTICLE = "createArticle";

        String COMMON_LOGIN = "commonUserLogin";
        String FIRST_USER_LOGIN = "firstUserLogin";
    }

}
