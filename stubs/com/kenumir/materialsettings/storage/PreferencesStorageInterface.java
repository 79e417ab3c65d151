// Stand-in for the MaterialSettings library (not served): only what this app calls, written from its callers.
package com.kenumir.materialsettings.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Keeps the values in the default shared preferences of the given context. */
public class PreferencesStorageInterface implements StorageInterface {

    private final SharedPreferences preferences;

    public PreferencesStorageInterface(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean load(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public int load(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public long load(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public String load(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
