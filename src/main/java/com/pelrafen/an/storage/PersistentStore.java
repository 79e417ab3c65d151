/*
 * Exposes six settings stored in the given SharedPreferences as typed preference objects, each
 * bound to its own key. Callers read and write the values through the returned objects.
 */
package com.pelrafen.an.storage;

import android.content.SharedPreferences;

import com.inkapplications.preferences.BooleanPreference;
import com.inkapplications.preferences.FloatPreference;
import com.inkapplications.preferences.IntPreference;
import com.inkapplications.preferences.StringPreference;

public class PersistentStore {

    /**
     * Each field's type must match what is stored under its key, since SharedPreferences fails
     * when a key is read with a different type than it was written with.
     */
    private StringPreference ptzMode;
    private FloatPreference ptzSpeed;
    private IntPreference checkNewEventsInterval;
    private IntPreference resolutionWidth;
    private BooleanPreference showFps;
    private IntPreference defaultVideoSettingsFps;


    /**
     * The keys are fixed strings, so renaming one leaves values saved under the old key
     * unreachable.
     */
    public PersistentStore(SharedPreferences sharedPreferences) {

        defaultVideoSettingsFps = new IntPreference(sharedPreferences, "defaultVideoSettingsFps");
        showFps = new BooleanPreference(sharedPreferences, "showFps");
        resolutionWidth = new IntPreference(sharedPreferences, "resolutionWidth");
        checkNewEventsInterval = new IntPreference(sharedPreferences, "checkNewEventsInterval");
        ptzSpeed = new FloatPreference(sharedPreferences, "ptzSpeed");
        ptzMode = new StringPreference(sharedPreferences, "ptzMode");

    }

    public IntPreference getDefaultVideoSettingsFps() {
        return defaultVideoSettingsFps;
    }

    public BooleanPreference getShowFps() {
        return showFps;
    }

    public IntPreference getResolutionWidth() {
        return resolutionWidth;
    }

    public IntPreference getCheckNewEventsInterval() {
        return checkNewEventsInterval;
    }

    public FloatPreference getPtzSpeed() {
        return ptzSpeed;
    }

    public StringPreference getPtzMode() {
        return ptzMode;
    }

}
