/*
 * Wraps one private SharedPreferences file named TinDB for string reads and writes. Utils stores
 * provider settings as JSON and site cookies here.
 */
package com.brarerio.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small key-value store, kept in SharedPreferences.
 */
public class TinDB {
    private final SharedPreferences preferences;

    /**
     * Every instance made in the same app opens the same named file, so a value written through
     * one instance is read through another.
     */
    public TinDB(Context context) {
        preferences = context.getSharedPreferences("TinDB", Context.MODE_PRIVATE);
    }

    /**
     * Returns the value saved under key, or "" when there is none.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to getString at once.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
