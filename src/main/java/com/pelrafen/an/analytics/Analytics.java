/*
 * Wraps Firebase Analytics and Firebase Crash reporting behind a single on/off switch. Each event
 * method builds a Bundle with an item category and named parameters, then hands it to logEvent.
 * logEvent drops the event when reporting is disabled or no Firebase instance exists. An instance
 * starts disabled, so nothing is sent until setEnabled(true). connectForCatchUncaughtExceptions
 * puts crash reporting in front of the previous default handler.
 */
package com.pelrafen.an.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public class Analytics {

    /**
     * Both logEvent and onCrash check this flag, so toggling it stops or resumes events and crash
     * reports together.
     */
    private boolean enabled = false;

    private Analytics() {
    }

    private Analytics(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * logEvent checks this field for null before use.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /// public Properties
    public void setEnabled(boolean value){
        enabled = value;
    }

    public boolean isEnabled(){
        return enabled;
    }


    /// public methods

    public static Analytics create(@NotNull Context context){
        return new Analytics(context);
    }

    /**
     * Connects logger to global exceptions.
     */
    public void connectForCatchUncaughtExceptions(){
        // The previous handler is captured before it is replaced, so the new handler can still
        // pass each exception on. Without this step the platform's usual crash handling would be
        // lost. Each call wraps whatever handler is current, so calling this twice reports each
        // crash twice.
        final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((paramThread, paramThrowable) -> {
            // The report is made before delegating, because the previous handler may end the
            // process.
            onCrash(paramThrowable);

            // When no handler was installed before, the crash is only reported.
            if(null != defaultExceptionHandler) {
                defaultExceptionHandler.uncaughtException(paramThread, paramThrowable);
            }
        });

        Timber.d("fei connected for catch uncaught exceptions");
    }

    /**
     * @Description reports a crash when analytics is enabled
     */
    public void onCrash(@NotNull Throwable e){
        // While disabled, crashes are neither logged nor reported.
        if(!isEnabled()){
            return;
        }
        // An error line is written to the crash log before the throwable itself is reported.
        FirebaseCrash.logcat(Log.ERROR, "FirebaseWrapper", "synthetic crash boOOOOOOM!");
        FirebaseCrash.report(e);
    }

    /**
     * @Description called application start
     */
    public void applicationStart(){
        // A null bundle sends the event with no parameters.
        logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
    }

    /**
     * @Description called login event is triggered
     */
    public void login(boolean succesful, @Nullable String serverKind, @Nullable String serverVersion, int camerasCount){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "login_event");
        args.putBoolean("succesful", succesful);

        // Server details are added only when both kind and version are known. For example, a
        // failed login with a null kind sends just the category and the succesful flag, and
        // camerasCount is then left out too.
        if(null != serverKind && null != serverVersion){
            args.putString("serverKind", serverKind);
            args.putString("serverVersion", serverVersion);
            args.putInt("camerasCount", camerasCount);
        }

        logEvent(FirebaseAnalytics.Event.LOGIN, args);
    }


    /**
     * @Description called when click button on screen
     */
    public void uiAction(@NotNull Object component, @Nullable String action){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_event");
        // Only the simple class name, without its package, is recorded under the key "conponent".
        args.putString("conponent", component.getClass().getSimpleName());
        // A null action is stored as a null value in the bundle.
        args.putString("action", action);

        logEvent(FirebaseAnalytics.Event.VIEW_ITEM, args);
    }

    public void screenShown(@NotNull Object component){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_event");
        args.putString("conponent", component.getClass().getSimpleName());
        args.putString("action", "show");

        // Uses a custom event name but shares uiAction's category and keys, with the action fixed
        // to "show".
        logEvent("screen_shown", args);
    }

    /**
     * @Description called when change value on preference
     */
    public void preferenceChanged(@NotNull String name, @NotNull String value){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "preference_event");
        args.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        args.putString("value", value);

        logEvent("preference_changed", args);
    }

    /**
     * @Description called when select item in drawer
     */
    public void drawerItemSelected(@NotNull String name){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "drawer_event");
        args.putString(FirebaseAnalytics.Param.ITEM_NAME, name);

        logEvent("drawer_item_selected", args);
    }

    /**
     * @Description called when select item in groups frame
     */
    public void groupItemSelected(@NotNull String name, @NotNull String source){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "group_event");
        args.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        args.putString("source", source);

        logEvent("group_selected", args);
    }

    public void layoutItemSelected(String name, String source){
        Bundle args = new Bundle();
        // Layout selections share the "group_event" category and are told apart only by the event
        // name "layout_selected".
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "group_event");
        args.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        args.putString("source", source);

        logEvent("layout_selected", args);
    }

    /**
     * @Description called  when select item in servers frame
     */
    public void serverChanged(@NotNull String name, @NotNull String operation){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "server_event");
        args.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        args.putString("operation", operation);

        logEvent("server_changed", args);
    }

    /**
     * @Description called on import terminated
     */
    public void configImport(boolean succesful){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "import_event");
        // Import outcomes are a boolean, while configExport sends only its category.
        args.putBoolean("succesful", succesful);

        logEvent("config_import", args);
    }

    /**
     * @Description called  on export terminated
     */
    public void configExport(){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "export_event");

        logEvent("config_export", args);
    }

    /**
     * @Description called to load the next portion of events
     */
    public void loadEvents(int portion){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "loadevents_event");
        // The portion number is passed through unchanged as an int parameter.
        args.putInt("portion", portion);

        logEvent("load_events", args);
    }

    /**
     * @Description called on PTZ operation
     */
    public void telemetry(@NotNull String operation){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ptz_event");
        args.putString("operation", operation);

        logEvent("ptz_interaction", args);
    }

    /**
     * @Description called when user send his report
     */
    public void reportFromUser(@Nullable String username, @Nullable String contact, @NotNull String message){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "report_event");
        // Username and contact may be null and are stored as null values; only the message is
        // required.
        args.putString("username", username);
        args.putString("contact", contact);
        args.putString("message", message);

        logEvent("report_from_user", args);
    }


    private void logEvent(String key, Bundle value){
        // Either condition drops the event silently; no error or queueing happens.
        if((!isEnabled()) || null == mFirebaseAnalytics){
            return;
        }

        mFirebaseAnalytics.logEvent(key, value);
    }

}
