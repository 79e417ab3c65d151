/*
 * Robolectric tests that drive the app from its launcher intent through AppDriver and the JobSteps
 * helpers, each checking both what the screens show and what ends up in the app's preferences or
 * singletons. openSettings and page walk the toolbar menu and settings rows, and next() hands over
 * each activity that a tap starts. The fingerprint tests configure the system service's shadow and
 * store the lock preference before launch, so the launcher lands on the lock screen. Preferences,
 * shown dialogs and the started-activity queue are shared state inside a test, and the After
 * method stops the app after each test.
 */
package com.pelrafen.an;

import static com.pelrafen.an.JobSteps.choose;
import static com.pelrafen.an.JobSteps.dialog;
import static com.pelrafen.an.JobSteps.next;
import static com.pelrafen.an.JobSteps.preset;
import static com.pelrafen.an.JobSteps.press;
import static com.pelrafen.an.JobSteps.tap;
import static com.pelrafen.an.JobSteps.text;
import static com.pelrafen.an.JobSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.kenumir.materialsettings.storage.StorageInterface;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.Sorting;
import com.pelrafen.an.storage.SingleCameraFps;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.phrase.Phrase;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Settings, about, the fingerprint lock and the start-up prompts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Runs after every test, passed or failed, so each test starts from a fresh launch rather than
     * from the screens left by the previous one.
     */
    @org.junit.After
    public void stop() {
        AppDriver.stop();
    }


    /**
     * Reads labels through the application's resources, so the texts the tests look for are the
     * ones the screens display.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The app's own preference store; the second argument of load is the fallback returned when a
     * key is missing, so a fallback that differs from the expected value proves that a write
     * happened.
     */
    private static StorageInterface prefs() {
        return App.getInstance().getPreferences();
    }

    /** From the server list's menu to the settings' first page. */
    private static Activity openSettings(ActivityController<? extends Activity> main) throws Exception {
        // performIdentifierAction returns false when no menu item handles the id, so the assertion
        // catches a missing settings entry.
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        // Pausing and stopping main moves it to the background as opening another screen does,
        // which is what lets settingsPagesSaveWhatTheAppReads later restart it.
        main.pause().stop();
        Activity settings = next().get();
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /**
     * Opens a settings sub-page from the common page, which stays alive so the next page can be
     * opened from it.
     */
    private static Activity page(Activity common, int title) throws Exception {
        tap(common, s(title));
        return next().get();
    }

    /**
     * The switch is taken as the last child of the titled row; any other widget in that position
     * fails here with a ClassCastException.
     */
    private static SwitchCompat switchOf(Activity page, int title) {
        ViewGroup group = (ViewGroup) JobSteps.row(page, s(title));
        return (SwitchCompat) group.getChildAt(group.getChildCount() - 1);
    }

    @Test
    public void settingsPagesSaveWhatTheAppReads() throws Exception {
        ActivityController<? extends Activity> main = AppDriver.launchController(AppDriver.launcherIntent());
        Activity common = openSettings(main);

        Activity connection = page(common, R.string.connection);
        tap(connection, s(R.string.connection_speed));
        // Picks the first entry of the list dialog; the row's summary must then show the slow
        // label, and the app's frame rate must equal SLOW exactly (delta 0).
        choose(0);
        text(connection, s(R.string.connection_speed_value_slow));
        assertEquals(SingleCameraFps.SLOW.Value, App.getInstance().getFps(), 0);

        Activity video = page(common, R.string.video_parameters);
        tap(video, s(R.string.play_method));
        // The third play method both enables RTSP and stores prefUseVlcPlayer as true, so one
        // choice sets two values.
        choose(2);
        text(video, video.getResources().getStringArray(R.array.play_method_labels)[2]);
        assertTrue(App.getInstance().getUseRTSP());
        assertTrue(prefs().load("prefUseVlcPlayer", false));

        Activity ptz = page(common, R.string.ptz);
        tap(ptz, s(R.string.ptz_moving_speed));
        choose(3);
        // Entry 3 stores 100; the fallback of 25 would fail the assertion if nothing had been
        // written.
        assertEquals(100, prefs().load("prefPtzMovingSpeed", 25));

        Activity ui = page(common, R.string.ui);
        tap(ui, s(R.string.camera_sorting_mode));
        choose(2);
        text(ui, s(R.string.sort_by_server));
        // valueOf throws on any string that is not a constant name, including the empty fallback,
        // so a missing key fails the test.
        assertEquals(Sorting.Cameras.ByServer, Sorting.Cameras.valueOf(prefs().load("prefCamerasSortingMode", "")));
        tap(ui, s(R.string.fingerprint_lock));
        assertTrue(prefs().load("prefFingerprints", false));
        tap(ui, s(R.string.theme));
        choose(0);
        // A theme choice finishes the UI page so that it is rebuilt; lightUi is the new instance,
        // whose summary shows the light theme.
        assertTrue(ui.isFinishing());
        Activity lightUi = next().get();
        text(lightUi, s(R.string.light_theme));

        // Back in the server list, the main screen starts again in the light theme.
        main.restart().resume();
        // After 100 ms the old main activity has finished and a new MainActivity has started;
        // assertNotSame shows it was recreated rather than reused.
        AppDriver.run(100);
        assertTrue(main.get().isFinishing());
        ActivityController<? extends Activity> again = next();
        assertTrue(again.get() instanceof MainActivity);
        assertNotSame(main.get(), again.get());
        assertTrue(again.get().getTheme().obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.isLightTheme}).getBoolean(0, false));
    }

    /** The switches whose listener used to write another key than their own now show what the app stored. */
    @Test
    public void switchesShowTheValuesOtherScreensStored() throws Exception {
        // All three keys are stored as false before the screens open, so an unchecked switch
        // reflects the stored value, and tapping must then write true under the same key.
        preset("prefEventsAutoupdate", false);
        preset("prefShowImageInNotification", false);
        preset("defaultShowLiveOnMap", false);
        Activity common = openSettings(AppDriver.launchController(AppDriver.launcherIntent()));

        Activity events = page(common, R.string.menu_events);
        assertFalse(switchOf(events, R.string.events_autoupdate).isChecked());
        assertFalse(switchOf(events, R.string.events_show_image_in_notification).isChecked());
        tap(events, s(R.string.events_autoupdate));
        assertTrue(prefs().load("prefEventsAutoupdate", false));

        Activity maps = page(common, R.string.drawer_item_geomap);
        assertFalse(switchOf(maps, R.string.show_live_video_on_map).isChecked());
        tap(maps, s(R.string.show_live_video_on_map));
        assertTrue(prefs().load("defaultShowLiveOnMap", false));
    }

    @Test
    public void cloudUrlMustEndWithSlash() throws Exception {
        Activity common = openSettings(AppDriver.launchController(AppDriver.launcherIntent()));
        Activity debug = page(common, R.string.debug);
        String before = App.getCloudUrl();
        // The debug page first shows the current cloud URL as its summary.
        text(debug, before);
        tap(debug, s(R.string.title_cloud_server_url));
        // A URL without a trailing slash gets an error dialog and leaves the stored URL unchanged;
        // after dismissing it, the same URL with a slash is accepted and shown.
        type("http://127.0.0.1:9/api");
        MaterialDialog error = dialog();
        assertEquals(s(R.string.wrong_cloud_url), error.getContentView().getText().toString());
        assertEquals(before, App.getCloudUrl());
        press(error, DialogAction.POSITIVE);
        type("http://127.0.0.1:9/api/");
        assertEquals("http://127.0.0.1:9/api/", App.getCloudUrl());
        text(debug, "http://127.0.0.1:9/api/");
    }

    @Test
    public void aboutShowsVersionAndSendsAReport() throws Exception {
        Activity common = openSettings(AppDriver.launchController(AppDriver.launcherIntent()));
        tap(common, s(R.string.about));
        // The about window is a dialog fragment found by its tag in the settings activity's
        // support fragment manager.
        DialogFragment about = (DialogFragment) ((AppCompatActivity) common).getSupportFragmentManager().findFragmentByTag("aboutFragment");
        Dialog window = about.getDialog();
        assertTrue(window.isShowing());
        assertEquals("2.17.0.2415", ((android.widget.TextView) window.findViewById(R.id.tvVersion)).getText().toString());
        tap(window.findViewById(R.id.btnPrivacyPolicy));
        // getNextStartedActivity removes the intent it returns, so each button's intent is checked
        // right after its own tap.
        assertEquals(s(R.string.href_privacy_policy), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        tap(window.findViewById(R.id.btnHelp));
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help document opens through the docs viewer URL, with the help link appended as its
        // url parameter.
        assertEquals("http://docs.google.com/viewer?url=" + s(R.string.href_help), help.getDataString());
        tap(window.findViewById(R.id.btnRate));
        assertEquals("market://details?id=com.pelrafen.an", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        tap(window.findViewById(R.id.btnReport));
        // The report form's three fields are filled directly; the positive button then logs a
        // report_from_user analytics event.
        MaterialDialog report = dialog();
        ((EditText) report.getCustomView().findViewById(R.id.name)).setText("Ann");
        ((EditText) report.getCustomView().findViewById(R.id.contact)).setText("ann@mail.example");
        ((EditText) report.getCustomView().findViewById(R.id.message)).setText("The map is empty");
        press(report, DialogAction.POSITIVE);
        // Keeps the last matching event; if none was logged, sent stays null and the next line
        // fails with a NullPointerException.
        Bundle sent = null;
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(common).getLoggedEvents())
            if (event.first.equals("report_from_user")) sent = event.second;
        assertEquals("The map is empty", sent.getString("message"));
        assertEquals("ann@mail.example", sent.getString("contact"));
    }

    private static ShadowFingerprintManager fingerprints() {
        // Shadow.extract returns Robolectric's shadow of the system fingerprint service, which
        // sets hardware presence and enrolled fingers.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /** The callback the sensor service holds while the lock listens (the shadow itself calls only two of its methods). */
    private static FingerprintManager.AuthenticationCallback sensor() {
        // Read by reflection from a static field of the shadow, so a test can deliver help and
        // error callbacks that the shadow has no method for.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    private static Activity lockScreen() throws Exception {
        // Hardware, one enrolled finger and the stored lock preference must all be in place before
        // launch for the launcher to open ActivityFingerprint.
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        preset("prefFingerprints", true);
        Activity lock = AppDriver.launchController(AppDriver.launcherIntent()).get();
        assertTrue(lock instanceof ActivityFingerprint);
        return lock;
    }

    /**
     * Whether a snackbar shows the text within its 1.5 s. Robolectric's free-running frames move the clock on to the
     * end of the screen's colour animations (2 s) within one pass of the looper, past the snackbar's time; paused,
     * they move only with the clock that this advances in small steps.
     */
    private static boolean snackbarShows(Activity activity, String text) {
        ShadowChoreographer.setPaused(true);
        try {
            // At most 40 steps of 50 ms, which covers 2 s of clock; the check runs before each
            // step, so text already on screen counts at zero time.
            for (int step = 0; step < 40; step++) {
                if (!JobSteps.all(activity, text).isEmpty()) return true;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            return false;
        } finally {
            // The frame paused for the next step would hold the looper's other messages back: let it run.
            ShadowChoreographer.setPaused(false);
            // One more 50 ms step runs the frame that was held back while paused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void fingerprintLockOpensTheAppOnAMatch() throws Exception {
        Activity lock = lockScreen();
        text(lock, s(R.string.fingepprint_scan));

        // A finger that does not match, or the sensor's help, gives a hint and leaves the screen locked and
        // listening for the next reading.
        fingerprints().authenticationFails();
        // A failed match shows the failure hint; help text is passed through as the snackbar's
        // text as given.
        assertTrue(snackbarShows(lock, s(R.string.fingerprint_failed)));
        sensor().onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST, "Move the finger slower");
        assertTrue(snackbarShows(lock, "Move the finger slower"));
        // After 300 ms no activity has started and the lock is not finishing, so the screen keeps
        // listening.
        AppDriver.run(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        fingerprints().authenticationSucceeds();
        // A match finishes the lock within 4 s and starts MainActivity with extraFpValidated set
        // to true, which then shows the demo server header.
        assertTrue(AppDriver.runUntil(4000, lock::isFinishing));
        Activity main = next().get();
        assertTrue(main instanceof MainActivity);
        assertTrue(main.getIntent().getBooleanExtra("extraFpValidated", false));
        assertFalse(main.isFinishing());
        text(main, s(R.string.server_list_header_demo));
    }

    /** A sensor error shows its hint; the app's exit 5 s later is timed by a clock that this test never moves that far. */
    @Test
    public void fingerprintSensorErrorShowsTheErrorHint() throws Exception {
        // Rx computation work runs on this virtual clock; triggerActions runs only the actions due
        // at its current time, which it never advances, so work delayed by 5 s stays pending.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            Activity lock = lockScreen();
            sensor().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
            clock.triggerActions();
            AppDriver.run(100);
            text(lock, s(R.string.fingerprint_auth_error));
            assertEquals(View.VISIBLE, lock.findViewById(R.id.tvHint2).getVisibility());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // Clearing the handler returns Rx to its default computation scheduler for the tests
            // that follow.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void oldServerWarningUnlessSuppressed() throws Exception {
        int intellect = AppDriver.standIn().intellect();
        StandInServer.Options options = StandInServer.options();
        String version = options.intellectVersion;
        options.intellectVersion = "4.8.1";
        try {
            App.getDB().putServer(Server.create("Old intellect", "http://127.0.0.1:" + intellect + "/", "demo", "demo"));
            Activity main = AppDriver.launchController(AppDriver.launcherIntent()).get();
            tap(main, "Old intellect");
            assertTrue(AppDriver.runUntil(8000, App::hasClient));
            // Phrase fills the server_version placeholder with the client's display version,
            // giving the exact text expected in the dialog.
            String warning = Phrase.from(s(R.string.warning_old_server))
                    .put("server_version", App.getClient().serverInfo().getServerVersionForDisplay()).format().toString();
            assertEquals(warning, dialog().getContentView().getText().toString());
            press(dialog(), DialogAction.POSITIVE);

            // With suppression stored, a second connection must show no warning; first keeps the
            // old client so the wait below ends only when a new one exists.
            preset("prefSuppressOldServerWarning", true);
            Object first = App.getClient();
            main.finish();
            // Clearing the shown-dialog list means only dialogs from the second connection are
            // examined.
            ShadowDialog.reset();
            tap(AppDriver.launchController(AppDriver.launcherIntent()).get(), "Old intellect");
            assertTrue(AppDriver.runUntil(8000, () -> App.getClient() != first));
            // The extra 200 ms gives a late warning time to appear before the check.
            AppDriver.run(200);
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof MaterialDialog && ((MaterialDialog) d).getContentView() != null)
                    assertFalse(warning.equals(((MaterialDialog) d).getContentView().getText().toString()));
        } finally {
            options.intellectVersion = version;
        }
    }

    /**
     * Returns the update advice only if the latest dialog is a showing MaterialDialog with the
     * update_app title; otherwise it returns null.
     */
    private static MaterialDialog updateAdvice() {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (!(latest instanceof MaterialDialog) || !latest.isShowing()) return null;
        MaterialDialog d = (MaterialDialog) latest;
        return s(R.string.update_app).equals(d.getTitleView().getText().toString()) ? d : null;
    }

    @Test
    public void startUpPromptsFollowTheirRules() throws Exception {
        ActivityController<? extends Activity> main = AppDriver.launchController(AppDriver.launcherIntent());
        // The intro's own condition leaves it out for this package: the launcher lands in the server list.
        assertTrue(main.get() instanceof MainActivity);
        // The first launch clears prefFirstLaunch.
        assertFalse(prefs().load("prefFirstLaunch", true));

        // The update advice: "later" puts it off for a day, "never" for good.
        press(updateAdvice(), DialogAction.NEUTRAL);
        // Clearing the list and cycling pause/resume gives the advice a chance to show again; just
        // after "later" it must not.
        ShadowDialog.reset();
        main.pause().resume();
        assertNull(updateAdvice());
        // The shown time is moved 25 h back (90,000,000 ms), more than the day of 86,400,000 ms
        // that "later" waits; the L suffix keeps the product in long arithmetic.
        preset("prefUpdateAdviceShownTime", System.currentTimeMillis() - 25 * 3600_000L);
        main.pause().resume();
        press(updateAdvice(), DialogAction.NEGATIVE);
        assertTrue(prefs().load("prefUpdateNever", false));
        ShadowDialog.reset();
        main.pause().resume();
        assertNull(updateAdvice());

        // The rate prompt comes at the tenth start.
        for (int i = 2; i < 10; i++) Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).create().destroy();
        // The launch counts as the first start and the loop adds starts 2 to 9, with no rate
        // prompt so far; the next creation, the tenth, shows it as an AlertDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).create();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
