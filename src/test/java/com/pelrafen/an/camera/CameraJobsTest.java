/*
 * Robolectric tests that drive the app the way a user would, from the launcher through the camera
 * grid to the one-camera pager, and check what the screens show and which HTTP requests reach the
 * local test server. connect stores a server record, launches the launcher, taps that server and
 * waits for a client; openGrid then opens the Cameras item in the drawer, and openCamera taps a
 * cell to reach the pager. Every view helper reads the activity field, so connect must run first;
 * preferences and server options are set before that because they shape what the grid and the
 * player ask for. Checks poll with AppDriver.runUntil, and each test gets a fresh request log,
 * closed in the @After step, which also removes the shown screen.
 */
package com.pelrafen.an.camera;

import static com.pelrafen.an.AppDriver.findType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrafen.an.App;
import com.pelrafen.an.AppDriver;
import com.pelrafen.an.MainActivity;
import com.pelrafen.an.R;
import com.pelrafen.an.fragment.CameraFragment;
import com.pelrafen.an.fragment.CameraScrollFragment;
import com.pelrafen.an.fragment.MulticamFragment;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;
import com.pelrafen.an.util.PreferredVideoStream;
import com.pelrafen.an.view.CustomViewPager;
import com.pelrafen.an.view.Timeline;
import com.pelrafen.an.view.VlcVideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The camera grid and the single camera screen, reached from the launcher through a connection to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * A new log for each test, created before the app starts; tests ask it with requested whether
     * a matching request was made, and one test clears its lines to look only at later requests.
     */
    private AppDriver.HttpLog http;
    /**
     * Set by connect; stays null in a test that fails before launch, which is why the teardown
     * checks it.
     */
    private MainActivity activity;

    @Before
    public void recordRequests() {
        // Created before any test code so that requests from the very first screen are already in
        // the log.
        http = new AppDriver.HttpLog();
    }

    /** Takes the screen away, so its players stop before the next test's app starts. */
    @After
    public void stopRecording() {
        // The log is closed first, then the screen is removed, and AppDriver.stop comes last.
        http.close();
        if (activity != null && shown() != null) {
            // commitNowAllowingStateLoss removes the fragment at once, without a state-saved
            // exception, so its players are torn down before AppDriver.stop.
            activity.getSupportFragmentManager().beginTransaction().remove(shown()).commitNowAllowingStateLoss();
            AppDriver.run(100);
        }
        AppDriver.stop();
    }

    // ---- driving the app ----

    private void connect(int port) throws Exception {
        // The record must be in the database before launch so the launcher lists it; its name is
        // the text that the next tap searches for, and the port chooses which server kind answers.
        App.getDB().putServer(Server.create("Stand-in", "http://127.0.0.1:" + port + "/", "demo", "demo"));
        activity = (MainActivity) AppDriver.launch(AppDriver.launcherIntent());
        tap(find(root(), "Stand-in"));
        // App::hasClient turns true only after the tap has connected, and up to 8 seconds are
        // allowed.
        assertTrue("connected", AppDriver.runUntil(8000, App::hasClient));
    }

    /** Connects, then picks the drawer's Cameras item. */
    private RecyclerView openGrid() throws Exception {
        // The default port, used by every grid test except the one for the second server kind.
        return openGrid(AppDriver.standIn().axxonnext());
    }

    private RecyclerView openGrid(int port) throws Exception {
        connect(port);
        // The drawer opens without animation, so its items become findable after a short wait
        // rather than after the slide.
        findType(root(), android.support.v4.widget.DrawerLayout.class).openDrawer(android.support.v4.view.GravityCompat.START, false);
        AppDriver.runUntil(3000, () -> find(root(), activity.getString(R.string.cameras)) != null);
        tap(find(root(), activity.getString(R.string.cameras)));
        // Both the fragment type and at least one laid-out cell are required, so callers can look
        // cells up by name straight away.
        assertTrue("grid shown", AppDriver.runUntil(3000, () -> shown() instanceof MulticamFragment && cells().size() > 0));
        return grid();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private Fragment shown() {
        // The fragment in the main container is the current screen; it is the grid or the camera
        // pager depending on the step.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private RecyclerView grid() {
        // Only valid while the shown fragment has a view containing cameraList, that is, while the
        // grid is on screen.
        return shown().getView().findViewById(R.id.cameraList);
    }

    /**
     * Reads the adapter, not the views, so it gives the full order of cameras, including cells
     * that are scrolled away; names are trimmed because the adapter's names can carry surrounding
     * spaces.
     */
    private List<String> order() {
        com.pelrafen.an.adapter.MulticamAdapter shownCameras = (com.pelrafen.an.adapter.MulticamAdapter) grid().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < shownCameras.getItemCount(); i++) names.add(shownCameras.getItem(i).name.trim());
        return names;
    }

    /**
     * Only the children that are laid out now, in view order and untrimmed; the grid test with six
     * cells after resizing relies on this count.
     */
    private List<String> cells() {
        List<String> names = new ArrayList<>();
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.cameraName)).getText().toString());
        return names;
    }

    private View cell(String name) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.cameraName)).getText().toString().trim())) return grid.getChildAt(i);
        // The message lists the visible cells, which shows at once whether the camera was scrolled
        // away or filtered out.
        throw new AssertionError(name + " not in " + cells());
    }

    private static Bitmap picture(View view) {
        Drawable d = ((ImageView) view.findViewById(R.id.cameraImage)).getDrawable();
        // Null while the image view holds no bitmap, for example before the first frame or when a
        // player other than the image view is drawing.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Waits until the image view under the view shows a new picture, twice, which only a running stream does. */
    private static boolean showsMovingPictures(View view) {
        // Single-element arrays because the lambda can only capture effectively final locals but
        // must update the last picture and the count between polls.
        Bitmap[] last = {picture(view)};
        int[] changes = {0};
        return AppDriver.runUntil(6000, () -> {
            Bitmap now = picture(view);
            // The comparison is by object identity, not by pixels: a new Bitmap object counts as a
            // change. The first picture after null counts as one change, so two changes need at
            // least one more frame to replace it.
            if (now != null && now != last[0]) {
                changes[0]++;
                last[0] = now;
            }
            return changes[0] >= 2;
        });
    }

    private static void tap(View view) {
        assertTrue("view shown", view != null);
        while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // A short run after each click gives the app a turn to react before the caller checks the
        // result.
        AppDriver.run(100);
    }

    private static View find(View view, String text) {
        // Invisible and gone views are skipped together with all their children, so hidden dialogs
        // or pages never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the text as a CharSequence, so styled text matches on its
        // characters alone. The search is depth first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item handled the id; the message names the
        // resource, e.g. menu item action_search.
        assertTrue("menu item " + activity.getResources().getResourceEntryName(id), toolbar.getMenu().performIdentifierAction(id, 0));
        AppDriver.run(100);
    }

    /** Opens one camera from the grid by tapping its cell; returns its page. */
    private View openCamera(String name) throws Exception {
        com.pelrafen.an.adapter.MulticamAdapter cameras = (com.pelrafen.an.adapter.MulticamAdapter) grid().getAdapter();
        // The loop does not stop at the first match, so the grid scrolls to the last position
        // whose name equals the given one; the equality here is exact and untrimmed.
        for (int i = 0; i < cameras.getItemCount(); i++) if (cameras.getItem(i).name.equals(name)) grid().scrollToPosition(i);
        AppDriver.run(200);
        View cell = cell(name);
        long t = SystemClock.uptimeMillis();
        // getX and getY are relative to the grid, which is the coordinate space the grid's own
        // touch events use, so the point is the cell's centre.
        float x = cell.getX() + cell.getWidth() / 2f, y = cell.getY() + cell.getHeight() / 2f;
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point make a tap for the grid's touch handling,
        // where performClick on the cell would skip it.
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue("camera opened", AppDriver.runUntil(3000, () -> shown() instanceof CameraScrollFragment && page() != null));
        // The action bar subtitle is checked against the camera name, so a tap that opened a
        // neighbour fails here.
        assertEquals(name, activity.getSupportActionBar().getSubtitle());
        return page().getView();
    }

    private CameraFragment page() {
        for (Fragment f : shown().getChildFragmentManager().getFragments())
            if (f instanceof CameraFragment && f.getUserVisibleHint() && f.isResumed() && f.getView() != null) return (CameraFragment) f;
        return null;
    }

    private static void pref(String key, Object value) {
        // The branch is chosen by the runtime type; an Integer is saved as an int, and any other
        // non-null value must be a String or the cast throws ClassCastException.
        if (value instanceof Boolean) App.getInstance().getPreferences().save(key, (Boolean) value);
        else if (value instanceof Integer) App.getInstance().getPreferences().save(key, (Integer) value);
        else App.getInstance().getPreferences().save(key, (String) value);
    }

    /** Drags the seek bar's thumb from its start to the given part of its width, as a finger would. */
    private static void drag(SeekBar bar, float part) {
        long t = SystemClock.uptimeMillis();
        // The target lies inside the padded track: with width 200, paddings of 10 each and part 1,
        // to is 10 + 1 × 180 = 190, the right end of the track.
        float y = bar.getHeight() / 2f, to = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // The press starts at the left padding, where the thumb of a bar at zero sits, so the move
        // that follows drags it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        AppDriver.run(100);
    }

    /** The row of a list that shows the text. */
    private static View row(View list, String text) {
        View row = find(list, text);
        assertTrue(text + " listed", row != null);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    // ---- camera grid ----

    @Test
    public void gridPlaysLiveCellsAndShowsCameraStates() throws Exception {
        openGrid();
        View entrance = cell("Entrance"), backDoor = cell("Back door");
        // Moving pictures in a cell come only from a running stream, and the next line checks that
        // they were asked for as MJPEG.
        assertTrue("live pictures", showsMovingPictures(entrance));
        assertTrue(http.requested("format=mjpeg"));
        // An offline camera is shown by its overlay turning visible, which can come a while after
        // the cell itself.
        assertTrue("offline shown", AppDriver.runUntil(5000, () -> backDoor.findViewById(R.id.layOffline).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, entrance.findViewById(R.id.layOffline).getVisibility());
        assertTrue("groups of the camera", AppDriver.runUntil(3000, () -> ((TextView) entrance.findViewById(R.id.cameraDescription)).getText().toString().contains("Outdoor")));
    }

    @Test
    public void gridOnAnOlderServerTakesSnapshotsAndStatesFromVideoOrigins() throws Exception {
        // Live cells are switched off, so the grid has to fetch snapshots instead of an MJPEG
        // stream.
        pref("prefLiveStream", false);
        StandInServer.Options options = StandInServer.options();
        String version = options.axxonnextVersion;
        // An older server version makes the app take snapshots and read camera states from the
        // video origins.
        options.axxonnextVersion = "4.2.0.7940";
        try {
            openGrid();
            View backDoor = cell("Back door");
            assertTrue("snapshots", showsMovingPictures(cell("Entrance")));
            assertTrue(http.requested("live/media/snapshot/"));
            assertFalse(http.requested("format=mjpeg"));
            assertTrue("offline shown", AppDriver.runUntil(5000, () -> backDoor.findViewById(R.id.layOffline).getVisibility() == View.VISIBLE));
            assertTrue(http.requested("video-origins"));
        } finally {
            // Restored in finally, so the old version string comes back whether the assertions
            // pass or fail.
            options.axxonnextVersion = version;
        }
    }

    @Test
    public void gridSearchesByNameAndOpensTheTappedCamera() throws Exception {
        openGrid();
        com.miguelcatalan.materialsearchview.MaterialSearchView search = activity.findViewById(R.id.search_view);
        menu(R.id.action_search);
        // The second argument submits the query; the expected result shows the match ignores case,
        // since lobby finds Lobby PTZ.
        search.setQuery("lobby", true);
        AppDriver.run(300);
        assertEquals(List.of("Lobby PTZ"), cells());
        openCamera("Lobby PTZ");
    }

    @Test
    public void gridSizeChooserAndFullscreen() throws Exception {
        openGrid();
        menu(R.id.action_grid_size);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.btnPreset0));
        tap(find(dialog.getWindow().getDecorView(), activity.getString(android.R.string.ok)));
        // The first preset stores 3 columns and 2 rows; the span count then asserted is 2, and the
        // test pins both values.
        assertEquals(3, App.getInstance().getPreferences().load("prefMulticamColumns", 1));
        assertEquals(2, App.getInstance().getPreferences().load("prefMulticamRows", 1));
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        AppDriver.run(300);
        // With more rows and columns in use, at least four cells must be laid out.
        assertTrue(cells().size() >= 4);

        menu(R.id.action_fullscreen);
        assertFalse(activity.getSupportActionBar().isShowing());
        View exit = shown().getView().findViewById(R.id.btnFullscreen);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.btnFullscreenContainer).getVisibility());
        ((CompoundButton) exit).setChecked(false);
        AppDriver.run(100);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void gridFollowsTheManualOrderAndHidesSwitchedOffCameras() throws Exception {
        // The sort dialog edits a manual order only when manual sorting is chosen.
        pref("prefCamerasSortingMode", "Manual");
        openGrid();
        ServerSetting order = new ServerSetting(App.getClient().serverInfo().getId());
        List<ServerSetting.CameraSetting> cameras = new ArrayList<>();
        // Camera 9 of the saved order is no longer on the server: the dialog skips it and keeps it saved.
        for (int n : new int[]{4, 2, 9, 3, 1, 5}) cameras.add(new ServerSetting.CameraSetting("Server1/DeviceIpint." + n + "/SourceEndpoint.video:0:0", true));
        order.setCameraSettings(cameras);
        App.getDB().putServerSetting(order);
        menu(R.id.action_cameras_sort);
        // The dialog is reached through its fragment tag because it lives in its own window,
        // outside root().
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CamerasSortFragment");
        AppDriver.run(300);
        View rows = dialog.getDialog().findViewById(R.id.rvItems);
        // The row's switch for Entrance is unchecked, which hides that camera from the grid once
        // the dialog is saved.
        findType(row(rows, "Entrance"), CompoundButton.class).setChecked(false);
        tap(dialog.getDialog().findViewById(R.id.btnSave));
        AppDriver.run(300);
        assertEquals(List.of("Warehouse", "Parking", "Lobby PTZ", "Back door"), order());
        // Six settings remain after saving: the five cameras plus device 9, which the server lacks
        // but the saved list keeps.
        assertEquals(6, App.getDB().getServerSetting(App.getClient().serverInfo().getId()).getCameraSettings().size());
    }

    @Test
    public void sortDialogMovesACameraByDragging() throws Exception {
        pref("prefCamerasSortingMode", "Manual");
        openGrid();
        menu(R.id.action_cameras_sort);
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CamerasSortFragment");
        RecyclerView rows = dialog.getDialog().findViewById(R.id.rvItems);
        // All five cameras must be bound as rows before their positions are measured.
        assertTrue("listed", AppDriver.runUntil(3000, () -> rows.getChildCount() == 5));
        // A long press on Back door, the first row, then a drag down over three rows.
        View first = row(rows, "Back door");
        // by is 3.5 row heights: with 40 px rows it is 140 px, and each of the 35 steps moves 4
        // px, so the row ends up past three others.
        float x = first.getWidth() / 2f, y = first.getY() + first.getHeight() / 2f, by = first.getHeight() * 3.5f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for a full second lets the long-press timeout fire, which starts
        // the drag before any move arrives.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        for (int i = 1; i <= 35; i++) {
            // Event times go from t + 1020 to t + 1700 and the up comes at t + 2000, so every
            // event is later than the press, with a 20 ms run after each move.
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + 20 * i, MotionEvent.ACTION_MOVE, x, y + by * i / 35, 0));
            AppDriver.run(20);
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + by, 0));
        AppDriver.run(300);
        tap(dialog.getDialog().findViewById(R.id.btnSave));
        AppDriver.run(300);
        // Back door moves from first place to fourth, while the three cameras it passed each move
        // up one place.
        assertEquals(List.of("Entrance", "Lobby PTZ", "Parking", "Back door", "Warehouse"), order());
    }

    /** The second server kind's grid: snapshots by its frame command, the order of its ids, the PTZ badge from its objects. */
    @Test
    public void gridOfAnIntellectServerTakesSnapshotsInIdOrderAndMarksPtz() throws Exception {
        pref("prefLiveStream", false);
        // ById orders by device number, so the expected order is devices 1 to 5.
        pref("prefCamerasSortingMode", "ById");
        openGrid(AppDriver.standIn().intellect());
        assertEquals(List.of("Entrance", "Parking", "Lobby PTZ", "Warehouse", "Back door"), order());
        assertTrue("snapshots", showsMovingPictures(cell("Entrance")));
        assertTrue(http.requested("command=frame.video"));
        // This server kind's frame request carries no imageWidth parameter, unlike a request with
        // a size.
        assertFalse(http.requested("imageWidth="));
        // INVISIBLE, not GONE: the badge's slot is kept for a camera without PTZ.
        assertEquals(View.INVISIBLE, cell("Entrance").findViewById(R.id.ptzIndicator).getVisibility());
        // Position 2 in id order is Lobby PTZ; scrolling makes its cell laid out so that cell can
        // find it.
        grid().scrollToPosition(2);
        assertTrue("PTZ badge", AppDriver.runUntil(3000, () -> cells().stream().anyMatch(n -> n.trim().equals("Lobby PTZ"))
                && cell("Lobby PTZ").findViewById(R.id.ptzIndicator).getVisibility() == View.VISIBLE));
    }

    // ---- one camera ----

    @Test
    public void cameraPlaysLiveMjpegAndSwipesToTheNextCamera() throws Exception {
        pref("prefUseVlcPlayer", false);
        // The thread name is read before any playback starts and checked after frames arrive, so
        // renaming the main thread during playback fails the test.
        String mainThread = Thread.currentThread().getName();
        openGrid();
        View page = openCamera("Entrance");
        assertTrue("live pictures", showsMovingPictures(page));
        assertEquals("the main thread keeps its name", mainThread, Thread.currentThread().getName());
        CustomViewPager pager = shown().getView().findViewById(R.id.pager);
        int at = pager.getCurrentItem();
        // Moving the pager on by one opens the next camera's page; the subtitle must change and
        // that page must play.
        pager.setCurrentItem(at + 1);
        AppDriver.run(300);
        assertNotEquals("Entrance", activity.getSupportActionBar().getSubtitle());
        assertTrue("next camera plays", showsMovingPictures(page().getView()));
    }

    @Test
    public void cameraPlaysLiveThroughTheVlcPlayer() throws Exception {
        // The preference stores the ordinal of the chosen stream variant, and prefUseVlcPlayer is
        // left as it was.
        pref("prefVideoStreamVariant2", PreferredVideoStream.QUALITY.ordinal());
        openGrid();
        View page = openCamera("Entrance");
        // Both conditions are needed: the VLC view is in the page and the image view used for
        // MJPEG frames is gone.
        assertTrue("vlc playing", AppDriver.runUntil(6000, () -> findType(page, VlcVideoView.class) != null
                && page.findViewById(R.id.cameraImage).getVisibility() == View.GONE));
    }

    private Timeline openArchive(String camera) throws Exception {
        openGrid();
        View page = openCamera(camera);
        // The archive menu is used only after the intervals have been requested, and a further 500
        // ms lets their answer arrive.
        assertTrue("archive found", AppDriver.runUntil(5000, () -> http.requested("archive/contents/intervals/")));
        AppDriver.run(500);
        menu(R.id.menu_archive);
        Timeline timeline = page.findViewById(R.id.timeline);
        assertEquals(View.VISIBLE, timeline.getVisibility());
        // A positive timeline time together with a picture shows that a still frame of the archive
        // has been loaded.
        assertTrue("still frame at the archive end", AppDriver.runUntil(6000, () -> timeline.getDatetime() > 0 && picture(page) != null));
        return timeline;
    }

    @Test
    public void cameraPlaysTheArchiveAsMjpegWithTheTimelineAndTheDatePicker() throws Exception {
        pref("prefUseVlcPlayer", false);
        Timeline timeline = openArchive("Entrance");
        long end = timeline.getDatetime();
        // The archive opens at its end, within a minute of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - end) < 60_000);

        tap(timeline.findViewById(R.id.first_interval));
        // 23 × 3600_000 is 82,800,000 ms, so the first interval must start more than 23 hours
        // before the end.
        assertTrue("first", AppDriver.runUntil(5000, () -> timeline.getDatetime() < end - 23 * 3600_000L));
        long first = timeline.getDatetime();
        tap(timeline.findViewById(R.id.next_interval));
        assertTrue("next", AppDriver.runUntil(5000, () -> timeline.getDatetime() > first));
        long next = timeline.getDatetime();
        // 600_000 ms: the next interval starts at most ten minutes after the first.
        assertTrue(next - first <= 600_000);
        tap(timeline.findViewById(R.id.prev_interval));
        assertTrue("prev", AppDriver.runUntil(5000, () -> timeline.getDatetime() < next));

        tap(timeline.findViewById(R.id.play));
        long from = timeline.getDatetime();
        // Playback must move the timeline by more than 400 ms of archive time.
        assertTrue("playing", AppDriver.runUntil(5000, () -> timeline.getDatetime() > from + 400));
        assertTrue(http.requested("format=mjpeg"));
        tap(timeline.findViewById(R.id.btn_speed));
        drag(timeline.findViewById(R.id.sbr_speed), 1f);
        // Dragging the speed bar to its far end shows x32, and the stream has to be asked for
        // again with that speed.
        assertEquals("x32", ((TextView) timeline.findViewById(R.id.btn_speed)).getText().toString());
        assertTrue("faster", AppDriver.runUntil(3000, () -> http.requested("speed=32")));
        tap(timeline.findViewById(R.id.pause));
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.play).getVisibility());
        // a pause while the playback is still starting stops it too
        timeline.findViewById(R.id.play).performClick();
        // Only the pending messages on the main looper are run, without letting time pass, so the
        // pause comes while the playback started just before is still starting.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the next frame takes clicks again
        timeline.findViewById(R.id.pause).performClick();
        long paused = timeline.getDatetime();
        AppDriver.run(1500);
        // The time stays the same through 1.5 s, so the playback that was starting did not go on
        // after the pause.
        assertEquals(paused, timeline.getDatetime());
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.play).getVisibility());

        tap(timeline.findViewById(R.id.last_interval));
        assertTrue("last", AppDriver.runUntil(5000, () -> timeline.getDatetime() > end - 60_000));

        tap(timeline.findViewById(R.id.btn_clock));
        android.support.v4.app.FragmentManager fragments = page().getFragmentManager();
        assertTrue("picker", AppDriver.runUntil(3000, () -> fragments.findFragmentByTag("TimePicker") != null));
        android.support.v4.app.DialogFragment picker = (android.support.v4.app.DialogFragment) fragments.findFragmentByTag("TimePicker");
        java.util.Calendar target = java.util.Calendar.getInstance();
        target.add(java.util.Calendar.HOUR_OF_DAY, -2);
        AppDriver.setPicker(picker.getDialog().getWindow().getDecorView(), target);
        tap(find(picker.getDialog().getWindow().getDecorView(), activity.getString(android.R.string.ok)));
        // The picker sets hours and minutes, so the seconds are zeroed before the comparison,
        // which then allows up to a minute of error.
        target.set(java.util.Calendar.SECOND, 0);
        assertTrue("seeked", AppDriver.runUntil(5000, () -> Math.abs(timeline.getDatetime() - target.getTimeInMillis()) < 60_000));
    }

    @Test
    public void cameraPlaysTheArchiveThroughTheVlcPlayerWithServerSentTimes() throws Exception {
        Timeline timeline = openArchive("Lobby PTZ");
        tap(timeline.findViewById(R.id.first_interval));
        // The wait's result is not asserted; the time read next is the start point of the playback
        // check.
        AppDriver.runUntil(5000, () -> timeline.getDatetime() < System.currentTimeMillis() - 3600_000L);
        long from = timeline.getDatetime();
        tap(timeline.findViewById(R.id.play));
        // The timeline moves by over a second only as the server sends the times of the frames
        // played.
        assertTrue("times from the server", AppDriver.runUntil(8000, () -> timeline.getDatetime() > from + 1000));
        assertTrue(http.requested("/time-on/"));
    }

    @Test
    public void cameraChoosesTheResolutionAndTheStream() throws Exception {
        pref("prefUseVlcPlayer", false);
        openGrid();
        View page = openCamera("Back door");
        tap(page.findViewById(R.id.btnResolution));
        assertEquals(View.VISIBLE, page.findViewById(R.id.lay_video_size_page).getVisibility());
        // The values and labels arrays are read at the same index, 1, so the tapped label and the
        // expected stored width belong together.
        int width = activity.getResources().getIntArray(R.array.resolution_values_image_large)[1];
        tap(row(page.findViewById(R.id.rcv_video_resolutions), activity.getResources().getStringArray(R.array.resolution_labels_image_large)[1]));
        assertEquals(width, App.getInstance().getPreferences().load("resolution_width", 480));
        // The requested width is rounded down to a multiple of 16: a width of 1000 gives 1000 − 8
        // = 992.
        assertTrue("new width", AppDriver.runUntil(3000, () -> http.requested("DeviceIpint.5/SourceEndpoint.video:0:0/?h=0&w=" + (width - width % 16))));

        CustomViewPager pager = shown().getView().findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppDriver.run(300);
        View entrance = page().getView();
        assertEquals("Entrance", activity.getSupportActionBar().getSubtitle());
        // Entrance starts on its :0:1 endpoint, the lightest stream; choosing the 1280x720 row
        // switches it to :0:0.
        assertTrue("lightest stream first", AppDriver.runUntil(3000, () -> http.requested("DeviceIpint.1/SourceEndpoint.video:0:1/?h=0")));
        tap(entrance.findViewById(R.id.btnResolution));
        tap(row(entrance.findViewById(R.id.rcv_video_resolutions), "1280x720, 25.0fps, 2250.00kbps"));
        assertTrue("other stream", AppDriver.runUntil(3000, () -> http.requested("DeviceIpint.1/SourceEndpoint.video:0:0/?h=0")));
        assertTrue(showsMovingPictures(entrance));
    }

    @Test
    public void cameraPlaysTheArchiveOfTheChosenStorage() throws Exception {
        pref("prefUseVlcPlayer", false);
        Timeline timeline = openArchive("Lobby PTZ");
        View page = page().getView();
        tap(page.findViewById(R.id.btnResolution));
        tap(page.findViewById(R.id.menu_archive));
        assertEquals(View.VISIBLE, page.findViewById(R.id.lay_archive_storages).getVisibility());
        // Clearing the log means the following check sees only requests made after the storage is
        // chosen.
        http.lines.clear();
        tap(row(page.findViewById(R.id.rcv_archive_storages), "Backup"));
        assertTrue("backup storage", AppDriver.runUntil(3000, () -> http.requested("arhive=")));
        // The timeline keeps a time after the storage changes.
        assertTrue(timeline.getDatetime() > 0);
    }

    @Test
    public void cameraGroupTagOpensTheGroup() throws Exception {
        openGrid();
        View page = openCamera("Entrance");
        // The tag appears once the camera's groups have loaded, so it is waited for before the
        // tap.
        assertTrue("tag shown", AppDriver.runUntil(3000, () -> find(page.findViewById(R.id.tags), "Outdoor") != null));
        tap(find(page.findViewById(R.id.tags), "Outdoor"));
        assertTrue("group shown", AppDriver.runUntil(3000, () -> shown() instanceof MulticamFragment));
        AppDriver.run(300);
        // The group screen is a grid holding only that group's cameras, whose cell names are
        // trimmed before comparison.
        assertEquals(List.of("Entrance", "Parking"), cells().stream().map(String::trim).collect(java.util.stream.Collectors.toList()));
    }
}
