package com.pelrafen.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrafen.an.model.Server;

import java.io.File;
import java.nio.file.Files;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The server list's jobs, from the launcher through MainActivity and ServerListFragment, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerListJobsTest {

    // ---- helpers: the user's part, with the Android clock kept moving (snackbars, delayed toasts) ----

    private static void tick(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private static boolean until(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            tick(50);
        }
        return true;
    }

    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        tick(100);
    }

    private static String standInUrl() throws Exception {
        return "http://127.0.0.1:" + AppDriver.standIn().axxonnext() + "/";
    }

    private static Server stored(String name, String user, String password) throws Exception {
        Server server = Server.create(name, standInUrl(), user, password);
        server.setId(Server.ID_UNKNOWN);
        server.setId(App.getDB().putServer(server));
        return server;
    }

    private Activity launch() throws Exception {
        Activity activity = AppDriver.launch(AppDriver.launcherIntent());
        tick(200);
        return activity;
    }

    /** The app's event buses are static: end this test's screens, as leaving them would, so that they take no later test's events. */
    @After
    public void leave() {
        AppDriver.stop();
    }

    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown view with the text, in the activity's window or in the shown dialog's. */
    private static View shown(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (found == null && dialog != null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), text);
        return found;
    }

    /** The row of the server list that shows the server's name. */
    private static View row(Activity activity, String name) {
        for (View v = find(activity.findViewById(R.id.serverList), name); v != null; v = (View) v.getParent())
            if (v.findViewById(R.id.btnDelete) != null) return v;
        return null;
    }

    private static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    private static void fill(MaterialDialog dialog, String name, String url, String user, String password) {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        ((EditText) dialog.findViewById(R.id.user)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id, String key, String value) {
        return activity.getString(id).replace("{" + key + "}", value);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<Server> local(String name) {
        List<Server> found = new ArrayList<>();
        for (Server s : App.getDB().getLocalServers())
            if (name.equals(s.getName())) found.add(s);
        return found;
    }

    // ---- jobs ----

    @Test
    public void addServerChecksTheFormThenSaves() throws Exception {
        Activity activity = launch();
        click(activity.findViewById(R.id.fab));
        MaterialDialog dialog = dialog();

        fill(dialog, "  ", standInUrl(), "demo", "demo");
        click(dialog.getActionButton(DialogAction.POSITIVE));
        assertEquals(activity.getString(R.string.empty_server_name), toast());

        for (String bad : Arrays.asList("", "http://bad host/", "my_server:8080")) {
            fill(dialog, "Office", bad, "demo", "demo");
            ShadowToast.reset();
            click(dialog.getActionButton(DialogAction.POSITIVE));
            assertEquals(bad, activity.getString(R.string.invalid_url_message), toast());
        }
        assertTrue(dialog.isShowing());
        assertTrue(App.getDB().getLocalServers().isEmpty());

        fill(dialog, "Office", "127.0.0.1:" + AppDriver.standIn().axxonnext(), "demo", "demo");
        click(dialog.getActionButton(DialogAction.POSITIVE));
        assertFalse(dialog.isShowing());
        Server saved = local("Office").get(0);
        assertEquals(text(activity, R.string.server_added_success_message, "server_name", "Office")
                .replace("{server_id}", String.valueOf(saved.getId())), toast());
        assertEquals(AppDriver.standIn().axxonnext(), saved.getPort());
        assertEquals("demo", saved.getUserInfoPassword());
        assertNotNull(row(activity, "Office"));
    }

    @Test
    public void testConnectionReportsBothOutcomesAndSavesNothing() throws Exception {
        Activity activity = launch();
        click(activity.findViewById(R.id.fab));
        MaterialDialog dialog = dialog();

        fill(dialog, "Lab", standInUrl(), "demo", "demo");
        click(dialog.getActionButton(DialogAction.NEUTRAL));
        String connected = text(activity, R.string.connected_to_message, "server_name", "Lab");
        assertTrue(toast(), until(5000, () -> connected.equals(toast())));

        fill(dialog, "Lab", standInUrl(), "demo", "wrong");
        click(dialog.getActionButton(DialogAction.NEUTRAL));
        String failed = text(activity, R.string.failed_to_connect_to_message, "server_name", "Lab");
        assertTrue(toast(), until(5000, () -> failed.equals(toast())));

        assertTrue(dialog.isShowing());
        assertTrue(App.getDB().getLocalServers().isEmpty());
    }

    @Test
    public void editServerKeepsItsId() throws Exception {
        Server server = stored("Office", "demo", "demo");
        Activity activity = launch();
        click(row(activity, "Office").findViewById(R.id.btnEdit));
        MaterialDialog dialog = dialog();
        assertEquals("Office", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        assertEquals("demo", ((EditText) dialog.findViewById(R.id.password)).getText().toString());

        ((EditText) dialog.findViewById(R.id.name)).setText("Head office");
        ((EditText) dialog.findViewById(R.id.user)).setText("admin");
        click(dialog.getActionButton(DialogAction.POSITIVE));

        assertEquals(1, App.getDB().getLocalServers().size());
        Server changed = App.getDB().getServerById(server.getId());
        assertEquals("Head office", changed.getName());
        assertEquals("admin", changed.getUserInfoLogin());
        assertNotNull(row(activity, "Head office"));
        assertNull(row(activity, "Office"));
    }

    @Test
    public void deleteServerThenUndo() throws Exception {
        Server server = stored("Office", "demo", "demo");
        Activity activity = launch();
        click(row(activity, "Office").findViewById(R.id.btnDelete));

        assertTrue(App.getDB().getLocalServers().isEmpty());
        assertTrue(until(2000, () -> row(activity, "Office") == null));
        String removed = text(activity, R.string.server_removed_message, "server_name", "Office");
        assertTrue(until(2000, () -> shown(activity, removed) != null));

        click(shown(activity, activity.getString(R.string.undo_action)));
        assertEquals(server.getId(), App.getDB().getLocalServers().get(0).getId());
        assertTrue(until(2000, () -> row(activity, "Office") != null));
    }

    @Test
    public void demoServersCannotBeDeletedButCanBeHidden() throws Exception {
        Activity activity = launch();
        String demoName = Server.create(URI.create(activity.getResources().getStringArray(R.array.demo_servers)[0])).getName();
        View demoRow = row(activity, demoName);
        assertEquals(View.GONE, demoRow.findViewById(R.id.btnDelete).getVisibility());
        assertEquals(View.GONE, demoRow.findViewById(R.id.btnEdit).getVisibility());
        TextView label = demoRow.findViewById(R.id.btnDemo);
        assertEquals(activity.getString(R.string.demo), label.getText().toString());

        click(label);
        MaterialDialog dialog = dialog();
        assertEquals(activity.getString(R.string.demo_server_message), dialog.getContentView().getText().toString());
        click(dialog.getActionButton(DialogAction.POSITIVE));

        assertTrue(until(2000, () -> row(activity, demoName) == null));
        assertNull(shown(activity, activity.getString(R.string.server_list_header_demo)));
        assertFalse(App.getInstance().getPreferences().load("prefShowDemoServers", true));
        assertTrue(App.getDB().getDemoServers().isEmpty());
    }

    @Test
    public void shareServerAsQrCode() throws Exception {
        stored("Office", "admin", "admin123");
        Activity activity = launch();
        click(row(activity, "Office").findViewById(R.id.btnShareQR));

        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.ivQrCode);
        assertTrue(until(5000, () -> image.getDrawable() instanceof BitmapDrawable));
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();

        URI shared = URI.create(text);
        assertEquals("axxonnexthttp", shared.getScheme());
        assertEquals("admin:admin123", shared.getUserInfo());
        assertEquals(AppDriver.standIn().axxonnext(), shared.getPort());
        assertTrue(text, shared.getFragment().contains("name=Office"));
    }

    @Test
    public void importServerFromScannedQrText() throws Exception {
        Server mine = stored("Mine", "demo", "demo");
        Activity main = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        assertTrue(menu(main).performIdentifierAction(R.id.menu_qr_scanner, 0));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QrScannerActivity.class.getName(), next.getComponent().getClassName());
        QrScannerActivity scanner = (QrScannerActivity) AppDriver.launch(next);

        // a code that is not a server: the scanner says so and scans on
        scanner.handleResult(new Result("hello", null, null, BarcodeFormat.QR_CODE));
        tick(100);
        MaterialDialog failed = dialog();
        assertNotNull(find(failed.getCustomView(), scanner.getString(R.string.qr_import_failed)));
        assertEquals(scanner.getString(R.string.qr_scan_again), failed.getActionButton(DialogAction.POSITIVE).getText().toString());
        click(failed.getActionButton(DialogAction.POSITIVE));
        assertFalse(scanner.isFinishing());

        // another device's server, with that device's id, which is this device's server's id too
        String code = "axxonnexthttp://admin:admin123@127.0.0.1:" + AppDriver.standIn().intellect() + "/#id=" + mine.getId() + "&name=Lab";
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        tick(100);
        MaterialDialog found = dialog();
        assertNotNull(find(found.getCustomView(), scanner.getString(R.string.qr_import_successful)));
        assertNotNull(find(found.getCustomView(), "Lab"));
        click(found.getActionButton(DialogAction.POSITIVE));
        assertTrue(scanner.isFinishing());

        assertEquals(1, local("Mine").size());
        Server lab = local("Lab").get(0);
        assertEquals("admin", lab.getUserInfoLogin());
        assertEquals(AppDriver.standIn().intellect(), lab.getPort());
        assertTrue(until(2000, () -> row(main, "Lab") != null && row(main, "Mine") != null));
    }

    @Test
    public void exportLocalSettingsThroughTheShareMenu() throws Exception {
        stored("Office", "admin", "admin123");
        stored("Old", "demo", "demo");
        Activity activity = launch();
        click(row(activity, "Old").findViewById(R.id.btnDelete));
        String type = "application/axxonnext+connectionsettings";
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_share).isVisible());
        // the share menu's provider hands this intent to the chosen app (its chooser asks the package manager, which fails here)
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        java.lang.reflect.Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        Object chooser = get.invoke(null, activity, android.support.v7.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);

        Intent sent = (Intent) getIntent.invoke(chooser);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(type, sent.getType());
        Uri file = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelrafen.an.contentprovider", file.getAuthority());
        // the provider's file, read directly (opening its descriptor needs java.io opened to Robolectric)
        String json = new String(Files.readAllBytes(new File(activity.getCacheDir(), file.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        String[] servers = new Gson().fromJson(json, String[].class);
        assertEquals(json, 1, servers.length);
        Server back = Server.create(URI.create(servers[0]));
        assertEquals("Office", back.getName());
        assertEquals("admin123", back.getUserInfoPassword());
    }

    @Test
    public void autoconnectCountsDownToTheLastSeenServer() throws Exception {
        Server older = stored("Older", "demo", "demo");
        older.setLastSeen(System.currentTimeMillis() - 60_000);
        App.getDB().putServer(older);
        Server newer = stored("Newer", "demo", "demo");
        newer.setLastSeen(System.currentTimeMillis() - 1_000);
        App.getDB().putServer(newer);
        App.getInstance().getPreferences().save("prefAutoconnect", true);

        Activity activity = launch();
        String countdown = activity.getString(R.string.autoconnect_countdown_message).replace("{server}", "Newer");
        assertTrue(until(4000, () -> shown(activity, countdown.replace("{time}", "4")) != null));
        assertTrue(until(3000, () -> shown(activity, countdown.replace("{time}", "2")) != null));
        assertTrue(until(8000, () -> App.getDB().getServerById(newer.getId()).isActive()));
        assertFalse(App.getDB().getServerById(older.getId()).isActive());
    }
}
