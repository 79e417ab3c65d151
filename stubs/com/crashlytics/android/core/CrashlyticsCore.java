// Stand-in for Crashlytics/Fabric (sends to a crash-report service): keeps keys and logs in memory and writes them to the log.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the custom keys, the user id, the last 256 log lines and the last 64 exceptions.
 */
public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";
    private static final int MAX_LOGS = 256, MAX_EXCEPTIONS = 64;

    private final Map<String, String> keys = new HashMap<>();
    private final ArrayDeque<String> logs = new ArrayDeque<>();
    private final ArrayDeque<Throwable> exceptions = new ArrayDeque<>();
    private String userIdentifier;

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public synchronized void log(int priority, String tag, String message) {
        if (logs.size() == MAX_LOGS) logs.removeFirst();
        logs.addLast(priority + "/" + tag + ": " + message);
    }

    public synchronized void logException(Throwable throwable) {
        if (throwable == null) return;
        if (exceptions.size() == MAX_EXCEPTIONS) exceptions.removeFirst();
        exceptions.addLast(throwable);
        Log.w(TAG, "non-fatal (user " + userIdentifier + ", keys " + keys + ")", throwable);
    }

    public synchronized Map<String, String> getKeys() {
        return new HashMap<>(keys);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }
}
