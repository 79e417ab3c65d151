package com.pelrafen.an;

import static com.pelrafen.an.JobSteps.preset;
import static com.pelrafen.an.JobSteps.shown;
import static com.pelrafen.an.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrafen.an.fragment.CloudAuthFragment;
import com.pelrafen.an.model.Server;
import com.squareup.phrase.Phrase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The cloud account and the outside callers of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudAndCallersTest {

    /**
     * Dismisses shown dialogs, ends the activities AppDriver launched and restarts RxJava's
     * schedulers, so nothing from this test reaches the next.
     */
    @org.junit.After
    public void stop() {
        AppDriver.stop();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Before
    public void cloudOnThisMachine() throws Exception {
        preset("prefCloudUrl", "http://127.0.0.1:" + AppDriver.standIn().cloud() + "/");
        App.invalidateCloudClient();
    }

    /**
     * Needs the view to exist, be VISIBLE itself and be shown through all its ancestors; a missing
     * id counts as not visible.
     */
    private static boolean visible(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE && v.isShown();
    }

    /** From the server list's cloud panel to the login form, once the stored tokens are checked. */
    private static void openCloud(Activity main) {
        // After the tap, the login fragment must be the one shown, and the progress bar of the
        // stored-token check must hide within 5 seconds.
        tap(main.findViewById(R.id.layCloudStatus));
        assertTrue(shown(main) instanceof CloudAuthFragment);
        assertTrue(AppDriver.runUntil(5000, () -> !visible(main, R.id.pbAuthCheckWaiter)));
    }

    /**
     * Does not wait; callers poll for the outcome with runUntil.
     */
    private static void logIn(Activity main, String login, String password) {
        ((EditText) main.findViewById(R.id.etLogin)).setText(login);
        ((EditText) main.findViewById(R.id.etPassword)).setText(password);
        tap(main.findViewById(R.id.btnLogin));
    }

    private static String loginError(String causer) {
        return Phrase.from(s(R.string.loggin_error_message)).put("causer", causer).format().toString();
    }

    private static void logOut(Activity main) {
        tap(main.findViewById(R.id.btnLogout));
        assertTrue(AppDriver.runUntil(5000, () -> visible(main, R.id.layAuthorisation)));
    }

    @Test
    public void cloudAccountLogsInListsItsServersAndLogsOut() throws Exception {
        StandInServer.startHttps();
        Activity main = AppDriver.launchController(AppDriver.launcherIntent()).get();
        openCloud(main);
        assertTrue(visible(main, R.id.layAuthorisation));

        logIn(main, "demo@mail.example", "wrong");
        // A wrong password must produce the formatted login error as the latest toast and keep the
        // login form visible.
        assertTrue(AppDriver.runUntil(5000, () -> loginError("AxxonNet").equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(visible(main, R.id.layAuthorisation));

        logIn(main, "demo@mail.example", "demo123");
        // The login ends on the server list (the account's list synced), with the cloud's servers.
        assertTrue(AppDriver.runUntil(8000, () -> !JobSteps.all(main, "Office (cloud)").isEmpty() && !JobSteps.all(main, "Shop (cloud)").isEmpty()));
        assertFalse(App.getInstance().getPreferences().load("prefAxxonCloudRefreshToken", "").isEmpty());
        tap(main, "Office (cloud)");
        // Waits up to 10 seconds for a client connected to the tapped server, then checks that it
        // is stored as a cloud server and lists cameras.
        assertTrue(AppDriver.runUntil(10000, () -> App.hasClient() && App.getClient().serverInfo().getName().equals("Office (cloud)")));
        assertTrue(App.getDB().isCloudServer(App.getClient().serverInfo()));
        assertFalse(App.getClient().camerasList().isEmpty());

        // Posting the event and running the looper brings the login fragment back, so
        // openCloudShown checks it without a tap.
        App.getEventBus().post(new com.pelrafen.an.events.ShowLoginFragmentEvent(true));
        AppDriver.run(100);
        openCloudShown(main);
        assertEquals("demo@mail.example", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());

        // The debug button drops the access token: the refresh token gets a new pair.
        String refresh = App.getInstance().getPreferences().load("prefAxxonCloudRefreshToken", "");
        tap(main.findViewById(R.id.btnPut));
        // The wait ends once a refresh token different from the one before the tap is stored.
        assertTrue(AppDriver.runUntil(5000, () -> !refresh.equals(App.getInstance().getPreferences().load("prefAxxonCloudRefreshToken", refresh))));
        assertTrue(AppDriver.runUntil(2000, () -> !JobSteps.all(main, "tokens successfully updated").isEmpty()));
        logOut(main);
        assertTrue(App.getDB().getCloudServers().isEmpty());
        // The default "x" differs from the expected empty string, so a fallback to the default
        // would fail this check.
        assertEquals("", App.getInstance().getPreferences().load("prefAxxonCloudRefreshToken", "x"));
    }

    @Test
    public void theServerListTravelsThroughTheCloudAccountAtLogin() throws Exception {
        // The account data is filled in before launch with one server and a config hash, while the
        // local database already holds "Mine".
        java.util.Map<String, String> account = standin.Peek.userData("demo@mail.example");
        account.put("prefAxxonCloudServerList1", "[\"http://10.0.0.7:80/#name=Depot\"]");
        account.put("prefAxxonCloudConfigHash1", "12345");
        App.getDB().putServer(Server.create("Mine", "http://127.0.0.1:1234/", "ann", "secret"));
        Activity main = AppDriver.launchController(AppDriver.launcherIntent()).get();
        openCloud(main);
        logIn(main, "demo@mail.example", "demo123");
        // The app announces the import and shows the list, which now holds the account's server beside the local one.
        assertTrue(AppDriver.runUntil(8000, () -> s(R.string.import_successful).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shown(main) instanceof com.pelrafen.an.fragment.ServerListFragment);
        assertTrue(App.getDB().getLocalServers().toString(), App.getDB().getLocalServers().stream().map(Server::getName).collect(java.util.stream.Collectors.toList()).containsAll(List.of("Depot", "Mine")));
        String merged = account.get("prefAxxonCloudServerList1");
        assertTrue(merged, merged.contains("Depot") && merged.contains("Mine"));
        // The stored config hash must equal the decimal String.hashCode of the merged list string.
        assertEquals(String.valueOf(merged.hashCode()), account.get("prefAxxonCloudConfigHash1"));
    }

    private static void openCloudShown(Activity main) {
        assertTrue(shown(main) instanceof CloudAuthFragment);
        assertTrue(AppDriver.runUntil(5000, () -> !visible(main, R.id.pbAuthCheckWaiter)));
    }

    @Test
    public void savedConnectionsGoToTheCallingApp() throws Exception {
        Server mine = Server.create("Mine", "http://127.0.0.1:1234/", "ann", "secret");
        App.getDB().putServer(mine);
        // Only an app signed with this app's key gets them: another app's request opens the app as usual.
        Signature key = new Signature("0a0b");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{key};
        // A caller with a different signature gets the normal screen: the activity does not finish
        // and sets no result.
        ActivityController<MainActivity> other = exportFor("com.example.other", new Signature("0c0d"));
        assertFalse(other.get().isFinishing());
        assertEquals(null, shadowOf(other.get()).getResultIntent());
        // Built directly rather than through AppDriver, this controller is not on AppDriver's
        // list, so it is destroyed here.
        other.destroy();
        Activity main = exportFor("com.example.companion", key).get();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The result's "config" extra is a JSON array of strings and must hold the saved server's
        // share URI in ASCII form.
        List<String> config = new Gson().fromJson(shadowOf(main).getResultIntent().getStringExtra("config"), new TypeToken<List<String>>() {
        }.getType());
        assertTrue(config.toString(), config.contains(App.getDB().getServerById(mine.getId()).getShareUri().toASCIIString()));
    }

    /**
     * Installs a package for the caller with the given signature, marks it as the calling activity
     * and only creates MainActivity with the export extra, so the result is read after onCreate
     * alone.
     */
    private static ActivityController<MainActivity> exportFor(String caller, Signature key) {
        PackageInfo info = new PackageInfo();
        info.packageName = caller;
        info.signatures = new Signature[]{key};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.pelrafen.an.utils.actionExportConfig", true));
        shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller + ".Caller"));
        return controller.create();
    }
}
