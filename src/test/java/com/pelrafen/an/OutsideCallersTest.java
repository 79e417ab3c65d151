/*
 * Drives the main activity from outside the app. It covers a launch intent carrying a connection
 * bundle, VIEW intents that import a server list from a content URI or a file, a push
 * notification's starter intent, and messages from a connected watch node. Each scenario waits
 * with AppDriver.runUntil for the expected fragment in the main activity's container, then checks
 * its CAMERA, VIEW_STATE and TIME arguments or the server database. The after hook destroys the
 * watch service, stops the app and clears sent watch messages, so no scenario sees another's
 * state.
 */
package com.pelrafen.an;

import static com.pelrafen.an.JobSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrafen.an.fragment.CameraScrollFragment;
import com.pelrafen.an.fragment.FaceSearchFragment;
import com.pelrafen.an.fragment.FloorPlanFragment;
import com.pelrafen.an.fragment.GeoMapFragment;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.push.NotificationContentMaker;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.wearSync.WearSyncRxService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Other apps, a push notification and a watch open the main screen on a server and camera. */
@RunWith(RobolectricTestRunner.class)
public class OutsideCallersTest {
    /**
     * The camera id the local server must list. The push sends it prefixed with "hosts/", and the
     * app must still land on this plain id.
     */
    private static final String CAMERA = "Server1/DeviceIpint.1/SourceEndpoint.video:0:0";

    /**
     * Set only by tests that create the service; stop destroys it.
     */
    private org.robolectric.android.controller.ServiceController<WearSyncRxService> watchService;

    @After
    public void stop() {
        if (watchService != null) watchService.destroy();
        AppDriver.stop();
        // Sent messages are kept in static API state. Clearing them keeps one test's messages out
        // of the next test's sent() lookups.
        Wearable.MessageApi.clearSentMessages();
    }

    private static String url() throws Exception {
        // The port comes from AppDriver; the trailing slash is part of the expected server URI.
        return "http://127.0.0.1:" + AppDriver.standIn().axxonnext() + "/";
    }

    private static Intent main() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Waits for the camera screen the caller asked for, on a connected server. */
    private static Bundle camera(Activity main) {
        // Allows up to 8000 ms for connecting. A client must exist and the camera fragment must be
        // shown.
        assertTrue("connected", AppDriver.runUntil(8000, () -> App.hasClient() && shown(main) instanceof CameraScrollFragment));
        List<String> ids = new ArrayList<>();
        // The camera has to be in the connected client's list, so the screen belongs to a camera
        // this server actually has.
        for (Camera c : App.getClient().camerasList()) ids.add(c.id);
        assertTrue(ids.toString(), ids.contains(CAMERA));
        return shown(main).getArguments();
    }

    /**
     * Judging by the asserts, time -1 asks for live view and a positive epoch-millisecond value
     * asks for the archive at that moment.
     */
    private static Bundle connection(String uri, long time) {
        Bundle b = new Bundle();
        b.putString("serverUri", uri);
        b.putString("cameraId", CAMERA);
        b.putLong("time", time);
        return b;
    }

    @Test
    public void anotherAppOpensACameraLiveOrInTheArchive() throws Exception {
        App.getDB().putServer(Server.create("Home NX", url(), "demo", "demo"));
        Activity live = AppDriver.launch(main().putExtra("connection", connection(url().replace("//", "//demo:demo@") + "#name=x", -1)));
        Bundle args = camera(live);
        assertEquals(CAMERA, args.getString("CAMERA"));
        assertEquals(CameraViewState.Live.value, args.getInt("VIEW_STATE"));
        // Stops the first screen so the second launch is a new activity with its own intent.
        AppDriver.stop();

        // The given epoch milliseconds must open the archive and come back unchanged as TIME.
        Activity archive = AppDriver.launch(main().putExtra("connection", connection(url().replace("//", "//demo:demo@"), 1_600_000_000_000L)));
        args = camera(archive);
        assertEquals(CameraViewState.Archive.value, args.getInt("VIEW_STATE"));
        assertEquals(1_600_000_000_000L, args.getLong("TIME"));
        // Although the connection URIs asked for the name x, the list must still hold the entry
        // saved as Home NX.
        assertTrue(names().toString(), names().contains("Home NX"));
    }

    private static Intent view(Uri uri) {
        // A VIEW action with data is how another app hands over a file to open.
        return main().setAction(Intent.ACTION_VIEW).setData(uri);
    }

    @Test
    public void aSettingsFileOpenedFromAnotherAppAddsItsServers() throws Exception {
        String json = "[\"http://10.0.0.5:80/#name=Shared\"]";
        Uri content = Uri.parse("content://mail.example/attachment/7");
        // The content resolver serves this JSON array of server URIs for the content URI; each URI
        // carries its name in the fragment.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        AppDriver.launch(view(content));
        // The import finishes later, so the database is polled for up to 3000 ms.
        assertTrue(AppDriver.runUntil(3000, () -> names().contains("Shared")));
        AppDriver.stop();

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "office.connectionSettings");
        try (FileWriter w = new FileWriter(file)) {
            w.write("[\"http://10.0.0.6:80/#name=Office\"]");
        }
        // Reading a file URI needs the storage permission. It is granted here, while a later test
        // shows the request the app makes without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        AppDriver.launch(view(Uri.fromFile(file)));
        assertTrue(AppDriver.runUntil(3000, () -> names().contains("Office")));
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Server s : App.getDB().getServers()) names.add(s.getName());
        return names;
    }

    private static Server standInServer() throws Exception {
        Server server = Server.create("Office", url(), "demo", "demo");
        App.getDB().putServer(server);
        // Looks the server up again so the test works with the stored copy, whose getId becomes
        // the push's usp field.
        for (Server s : App.getDB().getServers()) if ("Office".equals(s.getName())) return s;
        throw new AssertionError("no server");
    }

    @Test
    public void thePushNotificationOpensTheEventInTheArchive() throws Exception {
        Server office = standInServer();
        // The cameraId carries a "hosts/" prefix, usp holds the stored server's id, and the time
        // is an ISO instant with six fractional digits.
        RemoteMessage push = new RemoteMessage.Builder("server").setMessageId("m1")
                .addData("cameraName", "Entrance").addData("eventType", "motion").addData("serverName", "Office")
                .addData("time", "2026-12-18T10:00:00.000000Z").addData("cameraId", "hosts/" + CAMERA)
                .addData("usp", String.valueOf(office.getId())).build();
        Intent open = new NotificationContentMaker(RuntimeEnvironment.getApplication(), push).makeStarterIntent();
        Bundle args = camera(AppDriver.launch(open));
        assertEquals(CAMERA, args.getString("CAMERA"));
        assertEquals(CameraViewState.Archive.value, args.getInt("VIEW_STATE"));
        // The fractional digits are all zero, so the expected TIME is the whole-second instant in
        // milliseconds.
        assertEquals(java.time.Instant.parse("2026-12-18T10:00:00Z").toEpochMilli(), args.getLong("TIME"));
    }

    private static List<String> sent(String path) {
        List<String> out = new ArrayList<>();
        for (MessageEvent m : Wearable.MessageApi.getSentMessages())
            if (m.getPath().equals(path)) out.add(new String(m.getData(), StandardCharsets.UTF_8));
        return out;
    }

    private static void fromWatch(String path, String data) {
        // The delivery call must return 1 for the message to count as handed over.
        assertEquals(1, Wearable.MessageApi.deliver(new MessageEvent("watch", path, data.getBytes(StandardCharsets.UTF_8))));
    }

    /** The watch's "go to": the service starts the main screen, which is on top already (single top). */
    private static void goTo(ActivityController<? extends Activity> main, String command, Server server, String more) {
        // Builds the JSON by hand: command, a fixed time, the camera id and the server URI. Extra
        // fields come in through more, which must start with a comma.
        fromWatch("/ARG_WEAR_GOTO_COMMAND", "{\"command\":\"" + command + "\",\"time\":1600000000000,\"cameraId\":\"" + CAMERA
                + "\",\"serverStr\":\"" + server.getUri().toASCIIString() + "\"" + more + "}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.pelrafen.an.utils.actionWearGotoCommand", intent.getAction());
        // pause, newIntent and resume deliver the intent to the running single-top activity
        // instead of starting a new one.
        main.pause().newIntent(intent).resume();
        AppDriver.run(100);
    }

    @Test
    public void theWatchGetsServersAndPreferencesAndItsGoToCommandsAreObeyed() throws Exception {
        // Connecting the node before launch lets the app send its server list and preferences as
        // soon as it starts.
        Wearable.NodeApi.connect(new Node("watch", "Watch"));
        Server office = standInServer();
        ActivityController<? extends Activity> main = AppDriver.launchController(AppDriver.launcherIntent());
        assertTrue(AppDriver.runUntil(3000, () -> !sent("/ARG_WEAR_SERVERS_LIST").isEmpty() && !sent("/ARG_WEAR_PREFERENCES").isEmpty()));
        assertTrue(sent("/ARG_WEAR_SERVERS_LIST").get(0), sent("/ARG_WEAR_SERVERS_LIST").get(0).contains(office.getUri().toASCIIString()));
        // The text demo must not appear anywhere in the server list sent to the watch.
        assertTrue(sent("/ARG_WEAR_SERVERS_LIST").get(0), !sent("/ARG_WEAR_SERVERS_LIST").get(0).contains("demo"));
        assertTrue(sent("/ARG_WEAR_PREFERENCES").toString().contains("ARG_WEAR_PREF_USE_DEMO_SERVERS"));

        // The service is created after the first sends, and the sent messages are cleared so the
        // reply to the config request is checked on its own.
        watchService = Robolectric.buildService(WearSyncRxService.class).create();
        Wearable.MessageApi.clearSentMessages();
        fromWatch("/ARG_WEAR_CONFIG_REQUEST_COMMAND", "1");
        assertTrue(AppDriver.runUntil(3000, () -> !sent("/ARG_WEAR_SERVERS_LIST").isEmpty()));

        Activity a = main.get();
        goTo(main, "GOTO_LIVE", office, "");
        assertEquals(CameraViewState.Live.value, camera(a).getInt("VIEW_STATE"));
        goTo(main, "GOTO_ARCHIVE", office, "");
        // The fragment class stays the same when switching to archive, so the wait checks the
        // VIEW_STATE argument instead.
        assertTrue(AppDriver.runUntil(3000, () -> shown(a) instanceof CameraScrollFragment
                && shown(a).getArguments().getInt("VIEW_STATE") == CameraViewState.Archive.value));
        goTo(main, "GOTO_MAP", office, "");
        assertTrue(AppDriver.runUntil(3000, () -> shown(a) instanceof GeoMapFragment));
        // The plan command carries an ints array and face search a rectangle with coordinates from
        // 0 to 1, appended to the JSON.
        goTo(main, "GOTO_PLAN", office, ",\"ints\":[0,0,0]");
        assertTrue(AppDriver.runUntil(3000, () -> shown(a) instanceof FloorPlanFragment));
        goTo(main, "SEARCH_FACE", office, ",\"rect\":{\"left\":0.1,\"top\":0.1,\"right\":0.5,\"bottom\":0.5}");
        assertTrue(AppDriver.runUntil(3000, () -> shown(a) instanceof FaceSearchFragment));
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void anImportTellsWhatWasThereAlreadyAndAFileNeedsTheStoragePermission() throws Exception {
        // Shared is stored beforehand, so importing Shared and Depot adds only Depot. The toast
        // must join the success and partial texts, and Shared must still appear exactly once.
        App.getDB().putServer(Server.create(java.net.URI.create("http://10.0.0.5:80/#name=Shared")));
        Uri content = Uri.parse("content://mail.example/attachment/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream("[\"http://10.0.0.5:80/#name=Shared\", \"http://10.0.0.7:80/#name=Depot\"]".getBytes(StandardCharsets.UTF_8)));
        AppDriver.launch(view(content));
        assertTrue(AppDriver.runUntil(3000, () -> names().contains("Depot")));
        assertEquals(s(R.string.import_successful) + "\n" + s(R.string.import_was_partial), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, java.util.Collections.frequency(names(), "Shared"));
        AppDriver.stop();

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "yard.connectionSettings");
        try (FileWriter w = new FileWriter(file)) {
            w.write("[\"http://10.0.0.8:80/#name=Yard\"]");
        }
        // Built directly without the storage permission. The activity therefore requests it, which
        // shows up as a started intent with the REQUEST_PERMISSIONS action, and Yard must not be
        // imported.
        ActivityController<MainActivity> asking = Robolectric.buildActivity(MainActivity.class, view(Uri.fromFile(file))).setup();
        AppDriver.run(500);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertTrue(names().toString(), !names().contains("Yard"));
        // This activity was not started through AppDriver, so it is torn down by hand.
        asking.pause().stop().destroy();
    }

    @Test
    public void aGoToForAServerNotInTheListChangesNothing() throws Exception {
        ActivityController<? extends Activity> main = AppDriver.launchController(AppDriver.launcherIntent());
        // Records the client object, or null when there is none. After the commands the same
        // reference must remain, so no new connection was made.
        Object before = App.hasClient() ? App.getClient() : null;
        watchService = Robolectric.buildService(WearSyncRxService.class).create();
        // This server was never stored, so the go-to has no server to match.
        goTo(main, "GOTO_LIVE", Server.create(java.net.URI.create("http://10.0.0.9:80/#name=Gone")), "");
        RemoteMessage push = new RemoteMessage.Builder("server").addData("cameraId", CAMERA)
                .addData("time", "2026-12-18T10:00:00.000000Z").addData("usp", "424242").build();
        Intent open = new NotificationContentMaker(RuntimeEnvironment.getApplication(), push).makeStarterIntent();
        main.pause().newIntent(open).resume();
        AppDriver.run(500);
        assertTrue("no new client", before == (App.hasClient() ? App.getClient() : null));
        // The main screen must stay on the server list.
        assertTrue("" + shown(main.get()), shown(main.get()) instanceof com.pelrafen.an.fragment.ServerListFragment);
    }
}
