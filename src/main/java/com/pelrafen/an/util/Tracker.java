package com.pelrafen.an.util;

import com.pelrafen.an.App;
import com.pelrafen.an.model.ServerKind;
import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Records the outcome of the last login to a real (not demo) server, so that crash reports tell
 * which server kind and version the user was on.
 */
public class Tracker {

    private Tracker() {
    }

    public static void loginSuccessful(ServerKind serverKind, String serverVersion, int camerasCount) {
        Timber.i("login successful: %s %s, %d cameras", serverKind, serverVersion, camerasCount);
        if (!App.getInstance().isCrashlyticsEnabled()) return;
        Crashlytics.setBool("login_successful", true);
        Crashlytics.setString("server_kind", String.valueOf(serverKind));
        Crashlytics.setString("server_version", String.valueOf(serverVersion));
        // The camera count is already set as "cameras" by the caller.
    }

    public static void loginFailed() {
        Timber.i("login failed");
        if (!App.getInstance().isCrashlyticsEnabled()) return;
        Crashlytics.setBool("login_successful", false);
    }
}
