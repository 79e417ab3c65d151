// Stand-in for Crashlytics/Fabric (sends to a crash-report service): keeps keys and logs in memory and writes them to the log.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * The kit given to Fabric.with; its static calls go to the core of the started kit (or of a
 * fallback kit when Fabric was not started).
 */
public class Crashlytics extends Kit {
    private static final Crashlytics FALLBACK = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        Crashlytics started = Fabric.getKit(Crashlytics.class);
        return started != null ? started : FALLBACK;
    }

    public static void setBool(String key, boolean value) {
        getInstance().core.setString(key, Boolean.toString(value));
    }

    public static void setInt(String key, int value) {
        getInstance().core.setString(key, Integer.toString(value));
    }

    public static void setString(String key, String value) {
        getInstance().core.setString(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        getInstance().core.setUserIdentifier(identifier);
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }
}
