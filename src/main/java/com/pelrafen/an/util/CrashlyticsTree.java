/*
 * Forwards each Timber log line to the Crashlytics log and any attached throwable as a logged
 * exception; release builds drop VERBOSE and DEBUG lines before anything is sent.
 */
package com.pelrafen.an.util;

import android.util.Log;

import com.pelrafen.an.BuildConfig;
import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if ("release".equals(BuildConfig.BUILD_TYPE) && (priority == Log.VERBOSE || priority == Log.DEBUG)) {
            return;
        }

        Crashlytics.getInstance().core.log(priority, tag, message);

        if (t != null) {
            Crashlytics.getInstance().core.logException(t);
        }
    }
}
