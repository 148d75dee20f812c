/*
 * A singleton, created on first use, wraps the application's default SharedPreferences. It reaches
 * them through DialogNetApplication.getInstance, so it works from code without a context once the
 * application object exists. Reads pass their default straight through. Each write opens its own
 * editor and applies it.
 */
package dk.daltario.dialognet.data.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dk.daltario.dialognet.DialogNetApplication;

/**
 * The app's key-value settings, over the default SharedPreferences of the application. Whole
 * numbers are kept as longs only, so an int that is set is read back with getLong.
 */
public class Preferences {

    private static Preferences instance;

    private final SharedPreferences preferences;

    private Preferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Synchronized so that two threads asking at the same time build only one wrapper. It must not
     * be called before the application object exists, as the context would then be null.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences(PreferenceManager.getDefaultSharedPreferences(DialogNetApplication.getInstance()));
        }
        return instance;
    }

    /**
     * Null when the key is not set.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * 0 when the key is not set.
     */
    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * False when the key is not set.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public void set(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // this sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void set(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void set(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void clearAll() {
        // Removes every key in the app's default preferences, not only the keys written through
        // these setters.
        preferences.edit().clear().apply();
    }
}
