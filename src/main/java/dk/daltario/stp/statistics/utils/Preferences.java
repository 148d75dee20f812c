/*
 * Wraps one private SharedPreferences file in a process-wide singleton, with typed getters and
 * setters keyed by string. Each key must be read with the type it was written with, because
 * SharedPreferences throws ClassCastException on a mismatch.
 */
package dk.daltario.stp.statistics.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The statistics module's own stored values (the identity Statistics sends with every element),
 * kept in a SharedPreferences file so they outlive the process. Missing values read as "", 0 and
 * false.
 */
public final class Preferences {

    private static final String FILE_NAME = "stp_statistics";

    private static Preferences instance;

    private final SharedPreferences sharedPreferences;

    private Preferences(Context context) {
        // Only the application context is kept, so the singleton never holds an activity; only the
        // first caller's context is used, and later ones are ignored.
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
        return instance;
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public long getLong(String key) {
        return sharedPreferences.getLong(key, 0);
    }

    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void set(String key, String value) {
        // apply() changes the in-memory values at once and writes the file in the background, so a
        // read right after this already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void set(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public void set(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
