// Stand-in for Crashlytics/Fabric (sends to a crash-report service): keeps keys and logs in memory and writes them to the log.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A part that Fabric.with starts.
 */
public abstract class Kit {
    protected void onStart(Context context) {
    }
}
