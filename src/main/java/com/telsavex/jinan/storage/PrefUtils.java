package com.telsavex.jinan.storage;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Static helpers that store and read String values in the app's default SharedPreferences.
 */
public class PrefUtils {

    public static void saveToPrefs(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background,
        // reporting no success or failure.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getFromPrefs(Context context, String key, String defaultValue) {
        // Returns defaultValue when the key has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
