/*
 * Drives the whole app under Robolectric from the launcher intent, as a user would. Servers are
 * stored in App's database, the activity is launched through AppDriver, and views are found by
 * their shown text and clicked. Servers answer from StandInServer on local ports, and tests adjust
 * its behaviour through the shared StandInServer.options(); one test also runs its own HttpServer.
 * Waiting goes through AppDriver.runUntilTicking so that delayed posts on the looper get to run.
 * Checks read the connection message, dialogs, toasts, the fragment in R.id.container and the
 * activities started.
 */
package com.pelrafen.an.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrafen.an.App;
import com.pelrafen.an.AppDriver;
import com.pelrafen.an.BuildConfig;
import com.pelrafen.an.MainActivity;
import com.pelrafen.an.R;
import com.pelrafen.an.SettingsActivity;
import com.pelrafen.an.fragment.CameraScrollFragment;
import com.pelrafen.an.fragment.EventsFragment;
import com.pelrafen.an.fragment.FaceSearchFragment;
import com.pelrafen.an.fragment.FloorPlanFragment;
import com.pelrafen.an.fragment.GeoMapFragment;
import com.pelrafen.an.fragment.MulticamFragment;
import com.pelrafen.an.fragment.ScreenshotsFragment;
import com.pelrafen.an.fragment.ServerListFragment;
import com.pelrafen.an.fragment.ServerStatisticTabs;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.rx.events.RxBus;
import com.pelrafen.an.util.MainThreadBus;
import com.squareup.otto.Bus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Connecting to each kind of server, the drawer after connecting, and macros: from the launcher, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

    // ---- helpers: the user's part ----

    /**
     * The client, the cloud client and the buses are static in App: a test starts with none of the
     * earlier tests' (whose activities stay registered on the buses), as the app does.
     */
    private static void clearAppStatics() throws Exception {
        // Each row is a static field of App and the value written into it: the two clients become
        // null, and the buses become new empty instances.
        Object[][] fields = {{"client", null}, {"cloudClient", null},
                {"bus", new MainThreadBus(new Bus())}, {"rxBus", new RxBus()}};
        for (Object[] f : fields) {
            // getDeclaredField finds private fields too; setAccessible is needed before writing
            // them, and set(null, ...) works because the fields are static.
            java.lang.reflect.Field field = App.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
    }

    @Before
    public void setUp() throws Exception {
        clearAppStatics();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.stop();
        clearAppStatics();
    }

    private static Server addServer(String name, int port, String user, String password) throws Exception {
        // Every server points at the loopback host on the given port, where the test's server
        // listens.
        Server server = Server.create(name, "http://127.0.0.1:" + port + "/", user, password);
        server.setId(Server.ID_UNKNOWN);
        App.getDB().putServer(server);
        return server;
    }

    private static Server stored(String name) {
        // Reads the database afresh, so it sees what the app wrote since, such as the version,
        // scheme, port or failure count; null if no server has the name.
        for (Server s : App.getDB().getServers()) if (s.getName().equals(name)) return s;
        return null;
    }

    private static MainActivity start() throws Exception {
        // Started through the launcher intent, the same start path a user takes.
        return (MainActivity) AppDriver.launch(AppDriver.launcherIntent());
    }

    private static Fragment shown(MainActivity activity) {
        // The current screen is whatever fragment fills R.id.container, or null if none does.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View find(View view, String text) {
        return find(view, t -> t.equals(text));
    }

    private static View find(View view, Predicate<String> text) {
        // Depth-first; a view that is not VISIBLE ends the search in its whole subtree, so text
        // behind a hidden screen is not found, and a null root, as from dialog(), gives null.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        // Only TextViews match, by their whole shown text, and the first in child order wins.
        if (view instanceof TextView && text.test(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view that shows the text (its first clickable ancestor), then runs the looper. */
    private static void tap(View root, String text) {
        tap(root, t -> t.equals(text));
    }

    private static void tap(View root, Predicate<String> text) {
        // After finding the text, climbs to the nearest ancestor with a click listener, as a list
        // row handles the click rather than its label; at the top of the tree it clicks whatever
        // it reached.
        View view = find(root, text);
        assertNotNull("a view with the text shown", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppDriver.run(100);
    }

    private static View window(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static boolean shows(MainActivity activity, String text) {
        return AppDriver.texts(activity).contains(text);
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is closed, which find then treats as no
        // match.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    private static boolean dialogShows(String text) {
        return find(dialog(), text) != null;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text null, so equals comparisons fail
        // rather than throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static DrawerLayout drawerLayout(View view) {
        // Unlike find, this search and recycler's ignore visibility and return the first view of
        // the type in depth-first order.
        if (view instanceof DrawerLayout) return (DrawerLayout) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerLayout found = drawerLayout(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Scrolls the list, row by row, until a row shows the text; whether one does. */
    private static boolean reveal(RecyclerView list, Predicate<String> text) {
        // Stops as soon as the text shows or after one pass over every row; scrollToPosition
        // brings each row on screen so its views can be searched. With an empty adapter only the
        // final check runs.
        for (int i = 0; find(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppDriver.run(20);
        }
        return find(list, text) != null;
    }

    /** The drawer's sliding panel, opened. */
    private static View openDrawer(MainActivity activity) {
        DrawerLayout layout = drawerLayout(window(activity));
        // Opened without animation, so one short looper run is enough for it to lay out.
        layout.openDrawer(Gravity.START, false);
        AppDriver.run(100);
        // In a DrawerLayout the content child has no gravity; the child with a gravity is the
        // sliding panel, returned so later searches stay inside it.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (((DrawerLayout.LayoutParams) layout.getChildAt(i).getLayoutParams()).gravity != Gravity.NO_GRAVITY)
                return layout.getChildAt(i);
        throw new AssertionError("no drawer");
    }

    /** Opens the drawer, waits for the item (a group's name may carry the level's dots), taps it. */
    private static void drawerItem(MainActivity activity, String text) {
        View slider = openDrawer(activity);
        // Accepts the exact text or text after a space, so a group shown with leading level dots
        // still matches.
        Predicate<String> item = t -> t.equals(text) || t.endsWith(" " + text);
        RecyclerView list = recycler(slider);
        // Waits up to 8 s for the item, which may appear only after loading, scrolling the
        // drawer's list row by row when it is not yet on screen.
        assertTrue(text + " in the drawer", AppDriver.runUntilTicking(8000, () -> find(slider, item) != null || reveal(list, item)));
        tap(slider, item);
    }

    /** Opens the drawer's server list (a tap on its account header) and taps the entry. */
    private static void accountItem(MainActivity activity, String current, String text) {
        View slider = openDrawer(activity);
        // The current server's name is shown in the account header; tapping it swaps the drawer's
        // list for the servers and the manage entry.
        tap(slider, current);
        assertTrue(text + " in the drawer", AppDriver.runUntilTicking(8000, () -> find(slider, text) != null));
        tap(slider, text);
    }

    private static boolean connectedTo(MainActivity activity, String name) {
        // All three must hold: a client exists, it is for this server, and the newest connection
        // message is the success text for this name, so a stale success for another server does
        // not count.
        return App.hasClient() && App.getClient().serverInfo().getName().equals(name)
                && activity.getString(R.string.connected_to_server).replace("{server_name}", name).equals(lastSnackbar(activity));
    }

    private static String lastSnackbar(MainActivity activity) {
        List<String> texts = AppDriver.texts(activity);
        // Scans from the newest text back and returns the first one that begins like a success or
        // failure message with the server name left out.
        for (int i = texts.size() - 1; i >= 0; i--) {
            String t = texts.get(i);
            if (t.startsWith(activity.getString(R.string.connected_to_server).replace("{server_name}", ""))
                    || t.startsWith(activity.getString(R.string.failed_to_connect_to_server).replace("{server_name}", "")))
                return t;
        }
        return null;
    }

    /** Taps the server in the server list and waits for the connection and the camera grid. */
    private static void connectFromList(MainActivity activity, String name) {
        // The server list may be longer than the screen, so the row is scrolled into view first.
        reveal(shown(activity).getView().findViewById(R.id.serverList), t -> t.equals(name));
        tap(window(activity), name);
        // Connecting is asynchronous; success means the connected message plus the camera grid
        // replacing the list.
        assertTrue("connected to " + name, AppDriver.runUntilTicking(15000,
                () -> connectedTo(activity, name) && shown(activity) instanceof MulticamFragment));
    }

    private static MainActivity launchAndConnect(String name, int port) throws Exception {
        addServer(name, port, "demo", "demo");
        MainActivity activity = start();
        connectFromList(activity, name);
        return activity;
    }

    /** Waits up to 15 s for the condition, the looper's clock following the time that passes, so that delayed posts run. */
    private static void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, AppDriver.runUntilTicking(15000, condition));
    }

    /** The configuration files the clients keep in the app's cache folder. */
    private static File[] configFiles(MainActivity activity) {
        // listFiles returns null when the folder cannot be listed, and that case reads as no
        // files.
        File[] files = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".config"));
        return files == null ? new File[0] : files;
    }

    // ---- connecting ----

    @Test
    public void connectsToEachKindAndSwitchesServerFromTheDrawer() throws Exception {
        // Starts the servers for both kinds, each on its own port.
        StandInServer.Ports ports = AppDriver.standIn();
        addServer("Intl", ports.intellect(), "demo", "demo");
        MainActivity activity = launchAndConnect("Next", ports.axxonnext());

        // the version probe named the kind and the version, kept with the server
        assertEquals(ServerKind.AxxonNext, App.getClient().serverKind());
        // The stored version is the kind's first server name from BuildConfig, a space, and the
        // version the server reported.
        assertTrue(stored("Next").getServerVersion().startsWith(BuildConfig.SERVER_NAME_AXXONNEXT[0] + " "));
        assertTrue(stored("Next").getServerVersion().endsWith(StandInServer.options().axxonnextVersion));
        assertEquals(5, App.getClient().camerasList().size());

        // the other kind, chosen in the drawer's server list
        accountItem(activity, "Next", "Intl");
        // Switching is asynchronous too; the same success check now names the second server.
        waitFor("connected to the second kind", () -> connectedTo(activity, "Intl"));
        assertEquals(ServerKind.Intellect, App.getClient().serverKind());
        assertTrue(stored("Intl").getServerVersion().startsWith(BuildConfig.SERVER_NAME_INTELLECT[0] + " "));
        assertEquals(5, App.getClient().camerasList().size());

        // manage servers goes back to the server list
        accountItem(activity, "Intl", activity.getString(R.string.drawer_manage_accounts));
        // Manage servers leads back to ServerListFragment in the container.
        waitFor("server list", () -> shown(activity) instanceof ServerListFragment);
    }

    @Test
    public void wrongCredentialsAndAnUnknownKindShowTheirErrors() throws Exception {
        // Right server, wrong password: connecting must fail with the authorisation error.
        addServer("Locked", AppDriver.standIn().axxonnext(), "demo", "wrong");
        // Port 0 lets the system choose a free port, read back below with getAddress().
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with a short plain-text body: a server that replies but is of
        // neither known kind.
        other.createContext("/", exchange -> {
            byte[] body = "Recorder 2.1".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            addServer("Other", other.getAddress().getPort(), "demo", "demo");
            MainActivity activity = start();
            String failed = activity.getString(R.string.failed_to_connect_to_server);

            tap(window(activity), "Locked");
            // The shown message is the failure template with the name filled in, followed directly
            // by the reason text.
            waitFor("authorisation error", () -> shows(activity,
                    failed.replace("{server_name}", "Locked") + activity.getString(R.string.authorisation_error)));
            assertFalse(App.hasClient());
            // The stored failure counter reads one after this single attempt.
            assertEquals(Long.valueOf(1), stored("Locked").getFailedToConnect());

            tap(window(activity), "Other");
            waitFor("wrong kind", () -> shows(activity,
                    failed.replace("{server_name}", "Other") + activity.getString(R.string.wrong_server_kind)));
            assertFalse(App.hasClient());
            assertEquals(Long.valueOf(1), stored("Other").getFailedToConnect());
            // After both failures the app stays on the server list.
            assertTrue(shown(activity) instanceof ServerListFragment);
        } finally {
            // stop(0) closes the extra server at once, even if the test failed.
            other.stop(0);
        }
    }

    @Test
    public void redirectToHttpsIsAskedOrFollowed() throws Exception {
        int plain = AppDriver.standIn().axxonnext();
        // A second port serves HTTPS, and redirectHttps makes the plain port redirect there.
        int https = StandInServer.startHttps();
        StandInServer.options().redirectHttps = true;
        try {
            addServer("Asked", plain, "demo", "demo");
            addServer("Auto", plain, "demo", "demo");
            // With automatic redirect off, the app must ask before changing the address.
            App.getInstance().getPreferences().save("prefAutoRedirectHttpToHttps", false);
            MainActivity activity = start();

            tap(window(activity), "Asked");
            // The dialog offers the redirect's address with the HTTPS port.
            waitFor("the new address asked", () -> dialogShows("https://127.0.0.1:" + https));
            // Save connects and also rewrites the stored server's scheme and port.
            tap(dialog(), activity.getString(R.string.save));
            waitFor("connected over https", () -> connectedTo(activity, "Asked"));
            assertEquals("https", stored("Asked").getScheme());
            assertEquals(https, stored("Asked").getPort());

            // Switched on before the second server is tapped, so Auto follows the redirect with no
            // dialog.
            App.getInstance().getPreferences().save("prefAutoRedirectHttpToHttps", true);
            accountItem(activity, "Asked", activity.getString(R.string.drawer_manage_accounts));
            waitFor("server list", () -> shown(activity) instanceof ServerListFragment);
            tap(window(activity), "Auto");
            waitFor("connected over https without asking", () -> connectedTo(activity, "Auto"));
            assertEquals("https", stored("Auto").getScheme());
            assertEquals(https, stored("Auto").getPort());
        } finally {
            // The options are shared by every test, so the redirect is turned off again whatever
            // happened.
            StandInServer.options().redirectHttps = false;
        }
    }

    @Test
    public void cameraConfigurationIsKeptInTheFileCache() throws Exception {
        MainActivity activity = launchAndConnect("Next", AppDriver.standIn().axxonnext());
        File[] files = configFiles(activity);
        // One server is connected, so there is exactly one configuration file.
        assertEquals(1, files.length);
        File cache = files[0];
        // The file holds the server's camera configuration, which names a Warehouse camera.
        assertTrue(Files.readString(cache.toPath()).contains("Warehouse"));

        // the next connection starts from the file, then reloads it from the server
        Files.writeString(cache.toPath(), Files.readString(cache.toPath()).replace("Warehouse", "Cached store"));
        accountItem(activity, "Next", activity.getString(R.string.drawer_manage_accounts));
        waitFor("server list", () -> shown(activity) instanceof ServerListFragment);
        connectFromList(activity, "Next");
        // Right after connecting, the cameras carry the edited name, so the client started from
        // the file rather than from the server.
        assertTrue(App.getClient().camerasList().stream().anyMatch(c -> c.name.contains("Cached store")));
        // Later the file gets the server's names back; a read that fails mid-write counts as not
        // yet, and the wait goes on.
        waitFor("file reloaded from the server", () -> {
            try {
                return Files.readString(cache.toPath()).contains("Warehouse");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void configurationAutoUpdateAsksToReconnect() throws Exception {
        App.getInstance().getPreferences().save("prefConfigAutoupdate", true);
        // Turns on automatic configuration updates with the interval value 3, so that an update
        // runs within the wait below.
        App.getInstance().getPreferences().save("prefConfigAutoupdateInterval", 3);
        MainActivity activity = launchAndConnect("Next", AppDriver.standIn().axxonnext());

        // the kept configuration lacks a camera the server has: the update finds it changed
        File cache = configFiles(activity)[0];
        // Drops the last camera from the kept JSON, so what the server sends next differs from the
        // file.
        JsonObject config = new JsonParser().parse(Files.readString(cache.toPath())).getAsJsonObject();
        JsonArray cameras = config.getAsJsonArray("cameras");
        cameras.remove(cameras.size() - 1);
        Files.writeString(cache.toPath(), config.toString());

        waitFor("asked to reconnect", () -> dialogShows(activity.getString(R.string.config_updated_message)));
        // Kept to tell the reconnect apart: a new client object must replace this one.
        Object before = App.getClient();
        tap(dialog(), activity.getString(android.R.string.yes));
        waitFor("connected again", () -> App.getClient() != before && connectedTo(activity, "Next"));
    }

    @Test
    public void connectionLostBannerAndItsReturn() throws Exception {
        StandInServer.Ports ports = AppDriver.standIn();
        MainActivity activity = launchAndConnect("Next", ports.axxonnext());
        String lost = activity.getString(R.string.connection_lost), restored = activity.getString(R.string.connection_restored);
        // Right after connecting, no lost banner is shown.
        assertFalse(shows(activity, lost));

        StandInServer.Options options = StandInServer.options();
        // Stopping every server cuts the connection; the shared options are kept so the servers
        // can be restarted.
        StandInServer.stop();
        try {
            assertTrue("lost", AppDriver.runUntilTicking(20000, () -> shows(activity, lost)));
        } finally {
            // Restarting on the same ports lets the client reach the addresses it used before.
            options.axxonnextPort = ports.axxonnext();
            options.intellectPort = ports.intellect();
            options.cloudPort = ports.cloud();
            options.httpsPort = -1;
            StandInServer.start(options);
        }
        // The restored banner appears once requests succeed again, then hides on its own within 8
        // s.
        assertTrue("restored", AppDriver.runUntilTicking(10000, () -> shows(activity, restored)));
        assertTrue("banner hides", AppDriver.runUntilTicking(8000, () -> !shows(activity, restored)));
    }

    // ---- the drawer ----

    @Test
    public void drawerOpensEachScreenGroupAndLayout() throws Exception {
        StandInServer.Ports ports = AppDriver.standIn();
        // Points the cloud client at the cloud port and logs in before launching, so the drawer
        // includes the cloud entry tapped below.
        App.getInstance().getPreferences().save("prefCloudUrl", "http://127.0.0.1:" + ports.cloud() + "/");
        App.getCloudClient().user().login("demo@mail.example", "demo123", "").blockingGet();
        MainActivity activity = launchAndConnect("Next", ports.axxonnext());

        // Each drawer entry, by its string resource, paired with the fragment that must then fill
        // the container; the cameras entry comes last and returns to the grid.
        Object[][] items = {
                {R.string.menu_events, EventsFragment.class},
                {R.string.drawer_item_geomap, GeoMapFragment.class},
                {R.string.drawer_item_face_search, FaceSearchFragment.class},
                {R.string.server_statistics, ServerStatisticTabs.class},
                {R.string.screenshots, ScreenshotsFragment.class},
                {R.string.cameras, MulticamFragment.class},
        };
        for (Object[] item : items) {
            drawerItem(activity, activity.getString((Integer) item[0]));
            Class<?> screen = (Class<?>) item[1];
            waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(activity)));
        }
        // Floor plans are not offered on this kind of server, so no plan entry is visible.
        assertTrue(find(window(activity), activity.getString(R.string.drawer_item_plan)) == null);

        drawerItem(activity, activity.getString(R.string.drawer_item_settings));
        // Settings is a separate activity; getNextStartedActivity takes the intent the tap
        // started.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        drawerItem(activity, activity.getString(R.string.cloud_name));
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The cloud entry opens the cloud's address for viewing, without the trailing slash of
        // prefCloudUrl.
        assertEquals("http://127.0.0.1:" + ports.cloud(), site.getDataString());

        // a group of several cameras opens the grid, a layout too
        drawerItem(activity, "Outdoor");
        // A group of several cameras opens the grid, with the group label and the group's name in
        // the action bar subtitle.
        waitFor("group grid", () -> shown(activity) instanceof MulticamFragment
                && activity.getSupportActionBar().getSubtitle() != null
                && activity.getSupportActionBar().getSubtitle().toString().equals(activity.getString(R.string.group) + ": Outdoor"));
        drawerItem(activity, "Overview");
        // A layout sets the subtitle the same way, with the layout label.
        waitFor("layout grid", () -> activity.getSupportActionBar().getSubtitle() != null
                && activity.getSupportActionBar().getSubtitle().toString().equals(activity.getString(R.string.layout) + ": Overview"));
    }

    @Test
    public void secondKindOpensFloorPlansAndAOneCameraGroupWithItsObjectActions() throws Exception {
        MainActivity activity = launchAndConnect("Intl", AppDriver.standIn().intellect());
        // This kind has no face search entry, but it does have floor plans.
        assertTrue(find(window(activity), activity.getString(R.string.drawer_item_face_search)) == null);
        drawerItem(activity, activity.getString(R.string.drawer_item_plan));
        waitFor("floor plan", () -> shown(activity) instanceof FloorPlanFragment);

        // region 1.1 holds one camera: its group opens that camera
        drawerItem(activity, "1.1");
        // A group of only one camera opens that camera itself instead of a grid.
        waitFor("camera", () -> shown(activity) instanceof CameraScrollFragment);

        // On a camera screen the macro menu lists that camera's object actions.
        shadowOf(activity).clickMenuItem(R.id.menu_macroactions);
        waitFor("the camera's actions", () -> dialogShows("Arm") && dialogShows("Disarm"));
        tap(dialog(), "Arm");
        // Success is a toast from the message template with the action's name filled in.
        waitFor("action run", () -> toast().equals(activity.getString(R.string.macro_action_executed_success_message)
                .replace("{action_description}", "Arm")));
    }

    // ---- macros ----

    @Test
    public void macrosRunOnBothKinds() throws Exception {
        StandInServer.Ports ports = AppDriver.standIn();
        addServer("Intl", ports.intellect(), "demo", "demo");
        MainActivity activity = launchAndConnect("Next", ports.axxonnext());
        String done = activity.getString(R.string.macro_action_executed_success_message);

        shadowOf(activity).clickMenuItem(R.id.menu_macroactions);
        // The first kind lists both macros, and one of them is run.
        waitFor("macro list", () -> dialogShows("Alarm at the entrance") && dialogShows("Lights on"));
        tap(dialog(), "Lights on");
        waitFor("macro run", () -> toast().equals(done.replace("{action_description}", "Lights on")));

        accountItem(activity, "Next", "Intl");
        // After switching, the grid must be back before the menu is used.
        waitFor("connected to the second kind", () -> connectedTo(activity, "Intl") && shown(activity) instanceof MulticamFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_macroactions);
        waitFor("macro list", () -> dialogShows("Alarm at the entrance"));
        tap(dialog(), "Alarm at the entrance");
        waitFor("macro run", () -> toast().equals(done.replace("{action_description}", "Alarm at the entrance")));
    }

    @Test
    public void anOldServerSaysMacrosAreNotSupported() throws Exception {
        int port = AppDriver.standIn().axxonnext();
        StandInServer.Options options = StandInServer.options();
        String version = options.axxonnextVersion;
        // A version below the one named in the not-supported string's key; it is restored in
        // finally because the options are shared.
        options.axxonnextVersion = "4.0.2.4493";
        try {
            MainActivity activity = launchAndConnect("Old", port);
            shadowOf(activity).clickMenuItem(R.id.menu_macroactions);
            // On this server the macro menu shows the not-supported text instead of a list.
            waitFor("not supported", () -> dialogShows(activity.getString(R.string.macro_action_is_not_supported__until_4_0_2_4494_text)));
        } finally {
            options.axxonnextVersion = version;
        }
    }
}
