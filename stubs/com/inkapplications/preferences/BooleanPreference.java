// Stand-in for the inkapplications preferences library (not served): only what this app calls, written from its callers.
package com.inkapplications.preferences;

import android.content.SharedPreferences;

/** A boolean value kept in the given preferences under one key. */
public class BooleanPreference {

    private final SharedPreferences preferences;
    private final String key;

    public BooleanPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }
}
