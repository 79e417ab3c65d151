package com.pelrafen.an.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.AppDriver;
import com.pelrafen.an.MediaExportService;
import com.pelrafen.an.R;
import com.pelrafen.an.model.Server;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Peek;

/** The single camera's tools: PTZ of both server kinds, dewarping, sound, fullscreen, the map; export; screenshots. */
@RunWith(RobolectricTestRunner.class)
public class CameraToolsTest {
    private static final String PTZ_ID = "Server1/DeviceIpint.3/TelemetryControl.0";

    // ---- driving the screens ----

    /** Leaves the app as the user does, so that no player of this test goes on into the next one. */
    @After
    public void leave() {
        AppDriver.stop();
    }

    /** Starts the app, taps the server's row, then the camera's cell in the grid; returns the activity. */
    static Activity openCamera(int port, String camera) throws Exception {
        App.getInstance().getPreferences().save("prefUseVlcPlayer", false);
        App.getDB().putServer(Server.create("Stand-in " + port, "http://127.0.0.1:" + port + "/", "demo", "demo"));
        Activity activity = AppDriver.launch(AppDriver.launcherIntent());
        click(find(activity.getWindow().getDecorView(), "Stand-in " + port));
        assertTrue(AppDriver.runUntil(10000, () -> App.hasClient() && activity.findViewById(R.id.cameraList) != null));
        RecyclerView grid = activity.findViewById(R.id.cameraList);
        for (int i = 0; cell(grid, camera) == null && i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            AppDriver.run(100);
        }
        View cell = cell(grid, camera);
        tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
        assertTrue(AppDriver.runUntil(5000, () -> page(activity) != null));
        return activity;
    }

    private static View cell(RecyclerView grid, String camera) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (find(grid.getChildAt(i), camera) != null) return grid.getChildAt(i);
        return null;
    }

    /** The view of the camera page shown in the pager. */
    static View page(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof CameraScrollFragment && f.isAdded())
                for (Fragment c : f.getChildFragmentManager().getFragments())
                    if (c instanceof CameraFragment && c.getUserVisibleHint() && c.getView() != null) return c.getView();
        return null;
    }

    /** Opens the navigation drawer, as a swipe from the edge does. */
    static boolean openDrawer(View view) {
        if (view instanceof android.support.v4.widget.DrawerLayout) {
            ((android.support.v4.widget.DrawerLayout) view).openDrawer(android.view.Gravity.START, false);
            AppDriver.run(300);
            return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (openDrawer(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** The shown TextView whose text contains the given one. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the nearest clickable view at or above the given one. */
    static void click(View view) {
        assertNotNull(view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppDriver.run(100);
    }

    static void longClick(View view) {
        assertNotNull(view);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        AppDriver.run(100);
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        AppDriver.run(100);
    }

    /** Lets the main looper's clock run on, so delayed work (long presses) comes due. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, AppDriver.runUntil(15000, condition));
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** GET on the stand-in as another user, as a second client of the server would. */
    static String get(int port, String path, String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static double pan() {
        return Peek.ptz(3)[0];
    }

    // ---- PTZ ----

    /** Holds the stick to the right until the camera turns, lets go until it stops; returns the pan speed seen. */
    static double joystickRight(View page) {
        View stick = page.findViewById(R.id.joystick);
        assertTrue(stick.getWidth() > 0);
        float cy = stick.getHeight() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, cy);
        touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth() * 2, cy);
        waitFor("camera turns", () -> Peek.ptz(3)[3] > 0);
        double speed = Peek.ptz(3)[3];
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth() * 2, cy);
        waitFor("camera stops", () -> Peek.ptz(3)[3] == 0);
        return speed;
    }

    /** Holds the zoom-in button until the camera zooms, lets go until it stops; returns the zoom speed seen. */
    static double zoomIn(View page) {
        View in = page.findViewById(R.id.btnZoomIn);
        touch(in, MotionEvent.ACTION_DOWN, 1, 1);
        waitFor("camera zooms", () -> Peek.ptz(3)[5] > 0);
        double speed = Peek.ptz(3)[5];
        touch(in, MotionEvent.ACTION_UP, 1, 1);
        waitFor("zoom stops", () -> Peek.ptz(3)[5] == 0);
        return speed;
    }

    static void goToPreset(View page, String name, double pan) {
        click(find(page, name));
        waitFor("at " + name, () -> Math.abs(pan() - pan) < 0.01);
    }

    static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.run(100);
    }

    /** Opens the PTZ page: the control session is taken, the stick and zoom buttons shown. */
    static View startPtz(Activity activity) {
        View page = page(activity);
        waitFor("PTZ available", () -> page.findViewById(R.id.btnPtz).isEnabled());
        click(page.findViewById(R.id.btnPtz));
        waitFor("PTZ page", () -> page.findViewById(R.id.lay_ptz_page).isShown() && page.findViewById(R.id.joystick).getWidth() > 0);
        return page;
    }

    @Test
    public void ptzOfAnAxxonNextCamera() throws Exception {
        int port = AppDriver.standIn().axxonnext();
        Activity activity = openCamera(port, "Lobby PTZ");
        View page = startPtz(activity);
        assertTrue("session taken", Peek.ptz(3)[6] != 0);

        // Newer servers take the stick's fraction and the zoom's step as fractions.
        assertEquals(1.0, joystickRight(page), 0.01);
        assertEquals(0.5, zoomIn(page), 0.01);

        // Presets: the server's list, go, add (at the current place), update, delete.
        click(page.findViewById(R.id.btnPtzPresets));
        waitFor("presets shown", () -> find(page, "Door") != null && find(page, "Desk") != null);
        goToPreset(page, "Desk", 35);
        click(page.findViewById(R.id.ptz_add_preset));
        dialog().getInputEditText().setText("Window");
        click(dialog().getActionButton(DialogAction.POSITIVE));
        waitFor("preset added", () -> Peek.presets(3).containsValue("Window") && find(page, "Window") != null);
        goToPreset(page, "Door", -40);
        longClick(find(page, "Window"));
        click(find(dialog().getView(), "Update preset"));
        AppDriver.run(500);
        goToPreset(page, "Desk", 35);
        goToPreset(page, "Window", -40);
        longClick(find(page, "Window"));
        click(find(dialog().getView(), "Delete preset"));
        waitFor("preset deleted", () -> !Peek.presets(3).containsValue("Window") && find(page, "Window") == null);

        // A double tap turns the camera to the tapped point; a long press and drag zooms to the area.
        View zoomView = page.findViewById(R.id.zoom_view);
        doubleTap(zoomView, zoomView.getWidth() * 0.9f, zoomView.getHeight() / 2f);
        waitFor("turned to the point", () -> pan() > -40 + 1);
        double zoom = Peek.ptz(3)[2];
        float x = zoomView.getWidth() / 2f, y = zoomView.getHeight() / 2f;
        touch(zoomView, MotionEvent.ACTION_DOWN, x, y);
        idleFor(1000);
        touch(zoomView, MotionEvent.ACTION_MOVE, x + 20, y + 20);
        touch(zoomView, MotionEvent.ACTION_UP, x + 20, y + 20);
        waitFor("zoomed to the area", () -> Peek.ptz(3)[2] > zoom + 0.1);

        // Closing the page gives the session back.
        click(page.findViewById(R.id.btnPtz));
        waitFor("session released", () -> Peek.ptz(3)[6] == 0);
    }

    @Test
    public void ptzSessionHeldByAnotherUserIsRefused() throws Exception {
        int port = AppDriver.standIn().axxonnext();
        Activity activity = openCamera(port, "Lobby PTZ");
        View page = page(activity);
        waitFor("PTZ available", () -> page.findViewById(R.id.btnPtz).isEnabled());
        String id = get(port, "control/telemetry/session/acquire/" + PTZ_ID + "?session_priority=5", "admin", "admin123").replaceAll("\\D", "");
        try {
            click(page.findViewById(R.id.btnPtz));
            waitFor("refused", () -> activity.getString(R.string.cant_get_session).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(((CompoundButton) page.findViewById(R.id.btnPtz)).isChecked());
            assertFalse(page.findViewById(R.id.lay_ptz_page).isShown());
        } finally {
            get(port, "control/telemetry/session/release/" + PTZ_ID + "?session_id=" + id, "admin", "admin123");
        }
    }

    /** Servers before 4.3.0.8268 describe PTZ through list/info; before 4.1.1.7323 they take whole steps of the speed setting. */
    @Test
    public void ptzOfAnOlderAxxonNextServerSendsWholeSteps() throws Exception {
        int port = AppDriver.standIn().axxonnext();
        String version = Peek.axxonnextVersion("4.1.0.7000");
        try {
            View page = startPtz(openCamera(port, "Lobby PTZ"));
            // Speed 25% of the continuous range -100..100: a full stick sends 25, the zoom 25.
            assertEquals(0.25, joystickRight(page), 0.01);
            assertEquals(0.25, zoomIn(page), 0.01);
            click(page.findViewById(R.id.btnPtz));
            waitFor("session released", () -> Peek.ptz(3)[6] == 0);
        } finally {
            Peek.axxonnextVersion(version);
        }
    }

    @Test
    public void ptzOfAnIntellectCamera() throws Exception {
        Activity activity = openCamera(AppDriver.standIn().intellect(), "Lobby PTZ");
        View page = startPtz(activity);
        assertFalse(page.findViewById(R.id.ptz_add_preset).isShown());

        click(page.findViewById(R.id.btnPtzPresets));
        waitFor("presets shown", () -> find(page, "Door") != null && find(page, "Desk") != null);
        goToPreset(page, "Door", -40);

        // The stick sends repeated steps to the right while held.
        View stick = page.findViewById(R.id.joystick);
        click(page.findViewById(R.id.btnPtzMoving));
        float cy = stick.getHeight() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, cy);
        touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth() - 1, cy);
        waitFor("camera turns right", () -> pan() > -40 + 3);
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth() - 1, cy);

        double zoom = Peek.ptz(3)[2];
        View in = page.findViewById(R.id.btnZoomIn);
        touch(in, MotionEvent.ACTION_DOWN, 1, 1);
        waitFor("camera zooms in", () -> Peek.ptz(3)[2] > zoom);
        touch(in, MotionEvent.ACTION_UP, 1, 1);

        AppDriver.run(300);
        double before = pan();
        View zoomView = page.findViewById(R.id.zoom_view);
        doubleTap(zoomView, zoomView.getWidth() * 0.9f, zoomView.getHeight() / 2f);
        waitFor("turned to the point", () -> pan() > before + 1);
    }

    // ---- export ----

    /** Opens the export dialog from the camera's menu, as the user does, storage permission given. */
    static android.app.Dialog openExport(Activity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric keeps the public folders apart from the external storage directory, where the provider's roots are.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
        waitFor("archive known", () -> {
            shadowOf(activity).clickMenuItem(R.id.menu_export_media);
            AppDriver.run(300);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnExport) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the minute the given minutes from now for one end of the export range; returns it. */
    static long pickEnd(android.app.Dialog export, int end, int minutes) {
        click(export.findViewById(end));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.add(java.util.Calendar.MINUTE, minutes);
        AppDriver.setPicker(picker, at);
        click(find(picker, RuntimeEnvironment.getApplication().getString(android.R.string.ok)));
        return at.getTimeInMillis();
    }

    /** Runs the service the app started, as Android would; further commands go through the returned controller. */
    static ServiceController<MediaExportService> runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("export service started", intent);
        return Robolectric.buildService(MediaExportService.class, intent).create().startCommand(0, 1);
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static Notification notification(String title) {
        for (Notification n : notifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** Sends an action of a notification and returns the intent it starts (an activity, or the service). */
    static Intent send(PendingIntent action) throws Exception {
        action.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The content uri the app's provider gives other apps for the file. */
    static android.net.Uri uri(File file) {
        return android.support.v4.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.pelrafen.an.provider_movie", file);
    }

    @Test
    public void exportVideoOfAnAxxonNextCamera() throws Exception {
        Activity activity = openCamera(AppDriver.standIn().axxonnext(), "Entrance");
        android.app.Dialog dialog = openExport(activity);
        // Previews of both ends of the range load from the archive.
        waitFor("previews", () -> ((ImageView) dialog.findViewById(R.id.ivImage1)).getDrawable() != null
                && ((ImageView) dialog.findViewById(R.id.ivImage2)).getDrawable() != null);
        assertTrue(((TextView) dialog.findViewById(R.id.tvLength)).getText().length() > 0);
        // The times picked for both ends, half an hour ago and two minutes later, are the ones exported.
        long from = pickEnd(dialog, R.id.layImage1, -30);
        pickEnd(dialog, R.id.layImage2, -28);
        click(dialog.findViewById(R.id.btnExport));
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        long begin = started.getLongExtra("begin", 0);
        assertTrue(begin + " for " + from, Math.abs(begin - from) < 60_000);
        assertEquals(120_000, started.getLongExtra("end", 0) - begin);

        ServiceController<MediaExportService> service = runService();

        assertNotNull("progress shown", notification(activity.getString(R.string.export)));
        waitFor("export finished", () -> notification(activity.getString(R.string.export_success)) != null);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "axxon2");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".avi"));
        assertTrue(files[0].length() > 1000);

        // Open and Share hand the saved file to other apps.
        Notification done = notification(activity.getString(R.string.export_success));
        Intent open = send(done.actions[0].actionIntent);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri(files[0]), open.getData());
        Intent share = send(done.actions[1].actionIntent);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(uri(files[0]), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // A second export, cancelled from its progress notification: nothing more is saved, and the service stops.
        click(openExport(activity).findViewById(R.id.btnExport));
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        Notification progress = notification(activity.getString(R.string.export));
        assertNotNull(progress);
        service.withIntent(send(progress.actions[0].actionIntent)).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AppDriver.run(2000);
        assertEquals(1, dir.listFiles().length);
    }

    /** An intellect server exports frames only; the saved frame is then a screenshot to browse, open, share and delete. */
    /** Robolectric's ImageDecoder can't open file descriptors: a file:// image is read as a stream instead. */
    @Implements(ImageView.class)
    public static class ShadowFileImageView extends org.robolectric.shadows.ShadowView {
        @RealObject ImageView real;

        @Implementation
        protected void setImageURI(android.net.Uri uri) {
            real.setImageBitmap(android.graphics.BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    @Test
    @Config(shadows = ShadowFileImageView.class)
    public void exportFrameOfAnIntellectCameraAndBrowseScreenshots() throws Exception {
        Activity activity = openCamera(AppDriver.standIn().intellect(), "Entrance");
        android.app.Dialog dialog = openExport(activity);
        waitFor("format locked to a frame", () -> !dialog.findViewById(R.id.tgSwitch).isShown() && !dialog.findViewById(R.id.layImage2).isShown());
        click(dialog.findViewById(R.id.btnExport));
        runService();
        waitFor("export finished", () -> notification(activity.getString(R.string.export_success)) != null);
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "axxon2").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg") && files[0].length() > 1000);

        assertTrue(openDrawer(activity.getWindow().getDecorView()));
        waitFor("drawer open", () -> find(activity.getWindow().getDecorView(), activity.getString(R.string.screenshots)) != null);
        click(find(activity.getWindow().getDecorView(), activity.getString(R.string.screenshots)));
        RecyclerView list = activity.findViewById(R.id.itemsList);
        waitFor("screenshot listed", () -> list != null && list.getChildCount() == 1);

        // A tap shows it zoomable, with Share and Open.
        click(list.getChildAt(0));
        assertNotNull(dialog().getView().findViewById(R.id.zoom_view));
        click(dialog().getActionButton(DialogAction.POSITIVE));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(uri(files[0]), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        click(list.getChildAt(0));
        click(dialog().getActionButton(DialogAction.NEGATIVE));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri(files[0]), open.getData());

        // A long press selects it; Delete in the selection bar removes the file and the row.
        longClick(list.getChildAt(0));
        click(activity.findViewById(R.id.menu_delete));
        assertFalse(files[0].exists());
        waitFor("row removed", () -> list.getAdapter().getItemCount() == 0 && list.getChildCount() == 0);
    }

    // ---- the camera page's other tools ----

    /** Waits until the page's picture has changed twice: its player runs, and has told the page it started. */
    static void playing(View page) {
        ImageView image = page.findViewById(R.id.cameraImage);
        Object[] last = {image.getDrawable()};
        int[] changes = {0};
        waitFor("pictures", () -> {
            if (image.getDrawable() != null && image.getDrawable() != last[0]) {
                changes[0]++;
                last[0] = image.getDrawable();
            }
            return changes[0] >= 2;
        });
    }

    /** With auto-detection on, a fisheye picture switches dewarping on and sets the radius by itself; an ordinary one doesn't. */
    @Test
    public void fisheyeCameraIsDewarpedByItself() throws Exception {
        App.getInstance().getPreferences().save("prefAutoDewarp", true);
        App.getInstance().getPreferences().save("prefDewarpAutoAdjust", true);
        Activity activity = openCamera(AppDriver.standIn().axxonnext(), "Parking");
        View page = page(activity);
        waitFor("dewarped", ((CompoundButton) page.findViewById(R.id.swDewarp))::isChecked);
        assertTrue(page.findViewById(R.id.dewarpView).isShown());
        // The lit circle touches the frame's top and bottom: a radius a little below x1.00.
        String radius = ((TextView) page.findViewById(R.id.tvRadiusCorrection)).getText().toString();
        assertTrue(radius, radius.compareTo("x0.85") > 0 && radius.compareTo("x1.00") < 0);

        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        AppDriver.run(300);
        View other = page(activity);
        assertEquals("Lobby PTZ", ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getSubtitle());
        playing(other);
        assertFalse(((CompoundButton) other.findViewById(R.id.swDewarp)).isChecked());
    }

    /** Sound from the camera, talking to it, fullscreen, dewarping, then the camera on the geo map. */
    @Test
    public void soundTalkFullscreenDewarpAndMapOfAnIntellectCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Bytes written to each audio track (players of earlier tests may still be writing to theirs).
        java.util.Map<Object, Integer> played = new java.util.concurrent.ConcurrentHashMap<>();
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.merge(track, data.length, Integer::sum));
        // The microphone hears a tone.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) audioData[i] = (byte) (i * 7);
                return size;
            }
        });
        Activity activity = openCamera(AppDriver.standIn().intellect(), "Entrance");
        View page = page(activity);

        // Sound: the speaker button mutes and unmutes the camera's microphone.
        CompoundButton speaker = page.findViewById(R.id.btnCameraSpeaker);
        waitFor("sound available", speaker::isEnabled);
        if (!speaker.isChecked()) click(speaker);
        java.util.Map<Object, Integer> muted = new java.util.HashMap<>(played);
        AppDriver.run(1000);
        java.util.Set<Object> others = new java.util.HashSet<>();
        played.forEach((track, bytes) -> {
            if (!bytes.equals(muted.get(track))) others.add(track);
        });
        click(speaker);
        java.util.concurrent.atomic.AtomicReference<Object> ours = new java.util.concurrent.atomic.AtomicReference<>();
        waitFor("sound plays", () -> {
            played.forEach((track, bytes) -> {
                if (!others.contains(track) && bytes - muted.getOrDefault(track, 0) > 8000) ours.set(track);
            });
            return ours.get() != null;
        });
        click(speaker);
        AppDriver.run(500);
        int heard = played.get(ours.get());
        AppDriver.run(1000);
        assertTrue("muted", played.get(ours.get()) - heard < 4000);

        // Talk: the microphone's sound goes to the camera's speaker until the button is pressed again.
        View mic = page.findViewById(R.id.btnMic);
        assertTrue(mic.isShown() && mic.isEnabled());
        click(mic);
        waitFor("speaker hears", () -> Peek.audioReceived("SPEAKER:1") > 0);
        click(mic);

        // Fullscreen hides the page's tools until it is left.
        click(page.findViewById(R.id.btnFullscreenOn));
        assertFalse(page.findViewById(R.id.lay_top_views).isShown());
        assertTrue(page.findViewById(R.id.btnFullscreenOff).isShown());
        click(page.findViewById(R.id.btnFullscreenOff));
        assertTrue(page.findViewById(R.id.lay_top_views).isShown());

        // Dewarp: on, floor, radius x1.50; leaving the camera keeps its state.
        click(page.findViewById(R.id.btnDewarp));
        click(page.findViewById(R.id.swDewarp));
        assertTrue(page.findViewById(R.id.dewarpView).isShown());
        click(page.findViewById(R.id.rbCameraPositionFloor));
        android.widget.SeekBar radius = page.findViewById(R.id.sbRadiusCorrector);
        radius.setProgress(radius.getMax() * 3 / 4);
        assertEquals("x1.50", ((TextView) page.findViewById(R.id.tvRadiusCorrection)).getText().toString());
        String cameraId = null;
        for (com.pelrafen.an.model.Camera c : App.getClient().camerasList()) if (c.name.startsWith("Entrance")) cameraId = c.id;
        long hash = App.getClient().serverInfo().getShareUri().toString().hashCode() * cameraId.hashCode();

        // The map: the camera's menu shows it on the geo map.
        shadowOf(activity).clickMenuItem(R.id.menu_goto_map);
        waitFor("geo map shown", () -> {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                if (f instanceof GeoMapFragment && f.isResumed()) return true;
            return false;
        });
        assertNotNull("dewarp state saved", App.getDB().getDewarpState(hash));
        // Leaving the camera frees its audio track.
        assertEquals(android.media.AudioTrack.STATE_UNINITIALIZED, ((android.media.AudioTrack) ours.get()).getState());
    }
}
