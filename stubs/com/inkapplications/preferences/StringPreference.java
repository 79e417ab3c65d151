// Stand-in for the inkapplications preferences library (not served): only what this app calls, written from its callers.
package com.inkapplications.preferences;

import android.content.SharedPreferences;

/** A string value kept in the given preferences under one key. */
public class StringPreference {

    private final SharedPreferences preferences;
    private final String key;

    public StringPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }
}
