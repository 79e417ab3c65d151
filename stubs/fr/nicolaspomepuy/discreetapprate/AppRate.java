// Stand-in for the discreet app rate library (not served): only what this app calls, written from its callers.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches in its own preferences and, from a number of launches on, asks the user to rate
 * the app in the store. "Rate" and "No thanks" end the asking; "Later" starts the count again.
 */
public class AppRate {

    private static final String PREFS = "discreet_app_rate";
    private static final String KEY_COUNT = "launch_count";
    private static final String KEY_DONE = "asked_for_good";
    private static final int LAUNCHES_BEFORE_ASKING = 10;

    private final Activity activity;
    private final SharedPreferences prefs;

    private AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public static AppRate with(Activity activity) {
        return new AppRate(activity);
    }

    /** Counts this launch and shows the prompt once the count is reached. */
    public void checkAndShow() {
        if (prefs.getBoolean(KEY_DONE, false)) return;
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count < LAUNCHES_BEFORE_ASKING) return;
        new AlertDialog.Builder(activity)
                .setMessage("Do you like this app? Please rate it in the store.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    openStore();
                })
                .setNegativeButton("No thanks", (dialog, which) -> prefs.edit().putBoolean(KEY_DONE, true).apply())
                .setNeutralButton("Later", (dialog, which) -> prefs.edit().putInt(KEY_COUNT, 0).apply())
                .setCancelable(false)
                .show();
    }

    private void openStore() {
        Uri page = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
        } catch (ActivityNotFoundException e) {
            // No store app on the device: the page is left unopened.
        }
    }
}
