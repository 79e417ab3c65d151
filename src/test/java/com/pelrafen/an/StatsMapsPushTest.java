/*
 * Drives the app through Robolectric after it connects to one of the local test servers from
 * AppDriver.standIn(), and checks four areas: server statistics with the audit journal and push
 * subscription, the geo map, the floor plan, and incoming push notifications. The view helpers
 * walk only visible views. They find texts, tap the nearest clickable ancestor, and poll through
 * AppDriver.runUntil until the app's asynchronous work shows up. connect() saves a Server row and
 * taps it, and drawer() then opens a screen. Services started in a test are kept in a list and
 * destroyed in @After, and AppDriver.stop() runs there too, so no timers carry into the next test.
 */
package com.pelrafen.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrafen.an.model.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrafen.an.api.axxonnext.AxxonCloudClient;
import com.pelrafen.an.events.ConnectToServerEvent;
import com.pelrafen.an.fragment.CameraScrollFragment;
import com.pelrafen.an.push.AxxonFcmListenerService;
import com.pelrafen.an.util.OpenStreetMapTileProvider;
import com.pelrafen.an.util.StringUtils;
import com.qozix.tileview.TileView;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Jobs reached from the drawer after a connection: server statistics, geo map, floor plan; and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class StatsMapsPushTest {

    // ---- driving helpers ----

    private static List<View> all(View root, Predicate<View> test) {
        // Collects matches in depth-first order, parent before its children, so found.get(0) is
        // the topmost match in tree order.
        List<View> found = new ArrayList<>();
        collect(root, test, found);
        return found;
    }

    private static void collect(View view, Predicate<View> test, List<View> found) {
        // An invisible or gone view prunes its whole subtree, so text hidden inside a collapsed
        // container never counts as shown.
        if (view.getVisibility() != View.VISIBLE) return;
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), test, found);
    }

    private static View text(View root, String text) {
        // Compares the trimmed text exactly; a label with a suffix such as a count won't match.
        List<View> found = all(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
        return found.isEmpty() ? null : found.get(0);
    }

    private static View root(Activity activity) {
        // The decor view includes the action bar and drawer as well as the content, so texts
        // anywhere in the window are searched.
        return activity.getWindow().getDecorView();
    }

    /** Taps the view, or the nearest ancestor that takes taps, then lets the app answer. */
    private static void tap(View view) {
        // Fails at once on a null view, instead of throwing a NullPointerException while climbing.
        assertNotNull(view);
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // Climbs parents until one is clickable; if none is, this reaches the window root, whose
        // performClick returns false and fails the assertion.
        assertTrue(v.performClick());
        // Gives the main looper 100 ms so that the click's handlers and any posted work run before
        // the caller checks the result.
        AppDriver.run(100);
    }

    private static void tapText(View root, String text, long waitMillis) {
        // Polls up to waitMillis for the text to appear, because screens fill in after network
        // replies.
        if (!AppDriver.runUntil(waitMillis, () -> text(root, text) != null)) {
            List<String> shown = new ArrayList<>();
            // On timeout, lists every visible text in the failure message to show what was on
            // screen instead.
            for (View v : all(root, v -> v instanceof TextView)) shown.add(((TextView) v).getText().toString());
            throw new AssertionError("no \"" + text + "\" in " + shown);
        }
        // Searches again after the wait, since the view found during polling may have been
        // replaced by a later layout.
        tap(text(root, text));
    }

    private static boolean shows(Activity activity, String text) {
        return text(root(activity), text) != null;
    }

    /** Starts the app with a server pointed at the stand-in, taps its row and waits for the connection. */
    private Activity connect(String name, int port) throws Exception {
        // Adds the server with demo/demo credentials before launch, so the server list that the
        // launcher activity shows already contains the row named name.
        App.getDB().putServer(Server.create(name, "http://127.0.0.1:" + port + "/", "demo", "demo"));
        Activity activity = AppDriver.launch(AppDriver.launcherIntent());
        tapText(root(activity), name, 5000);
        // Waits until the app's current client reports the same server name given here, which
        // tells apart a client left over from an earlier connection.
        assertTrue("connected", AppDriver.runUntil(15000, () -> App.hasClient() && App.getClient().serverInfo().getName().equals(name)));
        return activity;
    }

    /** Taps a drawer item by its text. */
    private static void drawer(Activity activity, int item) {
        // Opens every visible drawer without animation, so its items are laid out at once and
        // tapText can find the item's label.
        for (View v : all(root(activity), v -> v instanceof DrawerLayout)) ((DrawerLayout) v).openDrawer(GravityCompat.START, false);
        AppDriver.run(100);
        tapText(root(activity), activity.getString(item), 10000);
    }

    // ---- server statistics ----

    /** The uptime counts whole units of its seconds, whatever the device's time zone. */
    @Test
    public void uptimeCountsItsSecondsInAnyTimeZone() {
        // Saves the JVM default zone so that the finally block can restore it for the other tests
        // in the same process.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is offset by five and a half hours, so a formatter that took the count through
        // local clock time would show wrong hours and minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Context c = RuntimeEnvironment.getApplication();
            // 86400 + 125 seconds is 1 day, 0 hours, 2 minutes and 5 seconds, formatted with the
            // app's localized unit words.
            assertEquals(String.format("1 %s, 0 %s, 2 %s, 5 %s", c.getString(R.string.days), c.getString(R.string.hours),
                    c.getString(R.string.minutes), c.getString(R.string.seconds)), StringUtils.formatSecondsToHHMMSS(c, 86400L + 125));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Connects, then walks the statistics screen's summary, the audit tab with a type filter, and
     * the push tab on and off; after that it connects to a cloud-account server and checks that
     * its summary lists licence keys.
     */
    @Test
    public void statisticsShowServerHealthAuditAndTogglePushes() throws Exception {
        Activity activity = connect("Stats", AppDriver.standIn().axxonnext());
        drawer(activity, R.string.server_statistics);
        // summary: hardware per host, camera states, web server counters
        String cameras = String.format(activity.getString(R.string.cameras_count), 5, "3");
        // The failure message is the list of visible texts at the moment of the check.
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.runUntil(10000, () -> shows(activity, "Server1") && shows(activity, cameras)));
        assertTrue(AppDriver.texts(activity).stream().anyMatch(t -> t.contains(activity.getString(R.string.uptime))));

        // audit journal: the host from the summary, the journal of the last days (the connection's configuration load); then one type only
        tapText(root(activity), activity.getString(R.string.server_statistics_tab_audit), 2000);
        Spinner hosts = (Spinner) activity.findViewById(R.id.spHost);
        // The host spinner defaults to the host named in the summary.
        assertEquals("Server1", hosts.getSelectedItem());
        String[] names = activity.getResources().getStringArray(R.array.audit_event_names);
        View journal = activity.findViewById(R.id.rvJournal);
        // Entry type names[1] is expected in the journal, because connecting produced it.
        assertTrue(AppDriver.runUntil(5000, () -> text(journal, names[1]) != null));
        tap(activity.findViewById(R.id.btn_filter));
        tap(activity.findViewById(R.id.btnAddTag));
        // The tag chooser opens as a dialog, so its text is searched in the latest dialog's window
        // and not in the activity's.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), names[3], 2000);
        tap(activity.findViewById(R.id.btn_apply));
        // (other tests of this run may have run macros on the shared stand-in server)
        assertTrue(AppDriver.runUntil(5000, () -> text(journal, names[1]) == null
                && (shows(activity, activity.getString(R.string.nothing_filtered)) || text(journal, names[3]) != null)));

        // push tab: on, then off again, registered with the server and removed from it
        tapText(root(activity), activity.getString(R.string.push_notifications), 2000);
        tapText(root(activity), activity.getString(R.string.subscribe), 2000);
        assertTrue(AppDriver.runUntil(5000, () -> shows(activity, activity.getString(R.string.subscribed_message))));
        // The token that the app saved under "push_token" must appear in the server's audit text;
        // the "?" default cannot match a real entry, and audit() returns an empty string on an I/O
        // error.
        assertTrue(audit(AppDriver.standIn().axxonnext()).contains(App.getInstance().getPreferences().load("push_token", "?")));
        tapText(root(activity), activity.getString(R.string.unsubscribe), 2000);
        assertTrue(AppDriver.runUntil(5000, () -> shows(activity, activity.getString(R.string.unsubscribed_message))));

        // a server of the cloud account: the summary lists the cloud's licence keys of its domain
        App.getInstance().getPreferences().save("prefCloudUrl", "http://127.0.0.1:" + AppDriver.standIn().cloud() + "/");
        // The cloud client is rebuilt after the URL preference changes, so the next
        // getCloudClient() uses the new address.
        App.invalidateCloudClient();
        // Logging in stores a refresh token in preferences, which the next line exchanges for an
        // access token.
        App.getCloudClient().user().login("demo@mail.example", "demo123", "").blockingGet();
        Server cloud = Server.create("Office (cloud)", "http://127.0.0.1:" + AppDriver.standIn().axxonnext() + "/", "", "");
        // Gives the server the id AxxonCloudClient.idOffset + 1, and attaches the cloud access
        // token in place of a username and password.
        cloud.setId(AxxonCloudClient.idOffset + 1);
        cloud.setCloudAuthToken(App.getCloudClient().user().token(App.getInstance().getPreferences().load("prefAxxonCloudRefreshToken", ""))
                .blockingGet().getAccessToken());
        App.getDB().putServer(cloud);
        // Connects through the event bus instead of tapping a row, since the activity is already
        // past the server list.
        App.getEventBus().post(new ConnectToServerEvent(cloud.getId()));
        assertTrue(AppDriver.runUntil(15000, () -> App.hasClient() && App.getClient().serverInfo().getName().equals("Office (cloud)")));
        drawer(activity, R.string.server_statistics);
        // Both licence key names come from the cloud server's reply, and the failure message lists
        // the visible texts.
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.runUntil(10000, () -> shows(activity, "Office key") && shows(activity, "Old key")));
    }

    /** Sets the day (days from today) and 12:00 in the app's date and time picker opened by the field, confirms, and applies the filter. */
    private static long pick(Activity activity, int field, int days) {
        // Opens the filter panel, then the picker of the given field, which shows as the latest
        // dialog.
        tap(activity.findViewById(R.id.btn_filter));
        tap(activity.findViewById(field));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DATE, days);
        day.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH), 12, 0, 0);
        // The picker gets the whole calendar, date and time.
        AppDriver.setPicker(picker, day);
        tapText(picker, activity.getString(android.R.string.ok), 2000);
        // Zeroing milliseconds makes the returned instant match the field's second-resolution text
        // and the server's second-resolution URL segment.
        day.set(java.util.Calendar.MILLISECOND, 0);
        // The field must show the picked moment in the app's "yyyy.MM.dd HH:mm.ss" form, in local
        // time.
        assertEquals(android.text.format.DateFormat.format("yyyy.MM.dd HH:mm.ss", day).toString(), ((TextView) activity.findViewById(field)).getText().toString());
        tap(activity.findViewById(R.id.btn_apply));
        // Returns the picked moment in epoch milliseconds, so callers can format it the way the
        // server request does.
        return day.getTimeInMillis();
    }

    /**
     * Checks that the audit request and the shown entries follow the range set with the pickers:
     * ending yesterday hides this run's entries, ending tomorrow brings them back, and beginning
     * tomorrow hides them again.
     */
    @Test
    public void auditJournalFollowsTheTimeRangeChosenInThePickers() throws Exception {
        // Records the HTTP request lines of the test; close() in finally ends the recording even
        // when an assertion fails.
        AppDriver.HttpLog http = new AppDriver.HttpLog();
        try {
            Activity activity = connect("Audit", AppDriver.standIn().axxonnext());
            drawer(activity, R.string.server_statistics);
            tapText(root(activity), activity.getString(R.string.server_statistics_tab_audit), 5000);
            String loaded = activity.getResources().getStringArray(R.array.audit_event_names)[1];
            View journal = activity.findViewById(R.id.rvJournal);
            TextView brief = activity.findViewById(R.id.tvFilterBrief);
            String nothing = activity.getString(R.string.nothing_filtered);
            // Waits first for the connection's entry, so that later disappearances come from the
            // filter and not from a load still in progress.
            assertTrue(AppDriver.runUntil(8000, () -> text(journal, loaded) != null));
            // The audit URL carries its bounds as compact UTC timestamps, so the expected path is
            // formatted in UTC with the same pattern.
            SimpleDateFormat server = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT);
            server.setTimeZone(TimeZone.getTimeZone("UTC"));

            // the range ends yesterday: the request says so, and nothing of this run is in it
            long end = pick(activity, R.id.tvTime2, -1);
            // Both the entry must be gone and the filter summary must read the nothing-filtered
            // text, which separates an empty result from a list still loading.
            assertTrue(AppDriver.runUntil(5000, () -> text(journal, loaded) == null && nothing.equals(brief.getText().toString())));
            String yesterday = "/" + server.format(new Date(end));
            // Only the path prefix is matched, since the server format here has no fraction part
            // and the URL's segment may go on past the seconds.
            assertTrue(http.lines.toString(), http.lines.stream().anyMatch(r -> r.contains("/audit/") && r.contains(yesterday)));
            // it ends tomorrow: the connection's entries again
            pick(activity, R.id.tvTime2, 1);
            assertTrue(AppDriver.runUntil(5000, () -> text(journal, loaded) != null));
            // it begins tomorrow too: none
            long begin = pick(activity, R.id.tvTime1, 1);
            assertTrue(AppDriver.runUntil(5000, () -> text(journal, loaded) == null && nothing.equals(brief.getText().toString())));
            // A range beginning tomorrow sends the picked begin right after the host name in the
            // path.
            String tomorrow = "/audit/Server1/" + server.format(new Date(begin));
            assertTrue(http.lines.toString(), http.lines.stream().anyMatch(r -> r.contains(tomorrow)));
        } finally {
            http.close();
        }
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Assumes the activity is a FragmentActivity and searches its support fragment manager.
        return find(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            // Depth-first search that returns the first added fragment of the type; a fragment not
            // yet added or already removed is skipped, along with its children.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static String toastAfter(String before, long millis) {
        // Waits for a toast whose text differs from before; if none comes, it still returns the
        // latest text, so the caller's assertEquals shows what was toasted.
        AppDriver.runUntil(millis, () -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before));
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- geo map ----

    @Test
    public void geoMapPlacesCamerasAndOpensOneFromItsMarker() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Map source index 1, with which the test below expects no base map and OpenStreetMap
        // tiles.
        App.getInstance().getPreferences().save("prefMapSourceIndex", 1);
        // Location permission and a last-known GPS fix at 50.45, 30.52 must be in place before the
        // screen opens, so the my-location button has somewhere to go.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.45);
        here.setLongitude(30.52);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity activity = connect("Geo", AppDriver.standIn().axxonnext());
        drawer(activity, R.string.drawer_item_geomap);

        GoogleMap map = map(activity);
        // the camera with [lat, lon] in its name, which is taken out of the name, and the cluster of those near the entrance
        LatLng parking = new LatLng(59.9386, 30.3141);
        // Waits both for the single camera's marker and for the cluster, since markers arrive
        // after the camera list loads.
        assertTrue(AppDriver.runUntil(10000, () -> marker(map, parking) != null && cluster(map) != null));
        assertEquals("Parking", marker(map, parking).getTitle().trim());
        // Exactly two markers: the lone parking camera and one cluster standing for the nearby
        // cameras.
        assertEquals(2, map.getMarkers().size());
        // OpenStreetMap tiles under the markers
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        TileOverlay tiles = map.getTileOverlays().get(0);
        assertTrue(tiles.getTileProvider() instanceof OpenStreetMapTileProvider);
        // The provider's URL is built zoom first, then x, then y: getTileUrl(4, 2, 3) gives
        // .../3/4/2.png.
        assertEquals("https://tile.openstreetmap.org/3/4/2.png", ((OpenStreetMapTileProvider) tiles.getTileProvider()).getTileUrl(4, 2, 3).toString());

        // zoom buttons
        float zoom = map.getCameraPosition().zoom;
        tap(activity.findViewById(R.id.btn_geo_map_zoom_out));
        // Each zoom button changes the zoom level by exactly 1, checked within 0.01.
        assertEquals(zoom - 1, map.getCameraPosition().zoom, 0.01);
        tap(activity.findViewById(R.id.btn_geo_map_zoom_in));
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);

        // my location
        map.clickMyLocationButton();
        // The button's move is applied on the main looper, so it is run before the camera target
        // is read.
        AppDriver.run(100);
        assertEquals(new LatLng(50.45, 30.52), map.getCameraPosition().target);

        // without the live miniature, a tap shows the info window with the camera's snapshot
        App.getInstance().getPreferences().save("defaultShowLiveOnMap", false);
        // The live-miniature preference is read on each marker tap, so changing it between taps
        // switches the behaviour.
        map.clickMarker(marker(map, parking));
        // The snapshot is expected at twice the mappoint_snapshot_size dimension; with a dimension
        // of 80 px the bitmap must be 160 px wide.
        int size = activity.getResources().getDimensionPixelSize(R.dimen.mappoint_snapshot_size) * 2;
        boolean loaded = AppDriver.runUntilTicking(5000, () -> {
            ImageView snapshot = activity.findViewById(R.id.map_window_snapshot);
            return snapshot != null && snapshot.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth() == size;
        });
        ImageView shot = activity.findViewById(R.id.map_window_snapshot);
        // On failure, the message carries the expected size, the drawable, and its bitmap width or
        // -1.
        assertTrue(size + " " + (shot == null ? "none" : shot.getDrawable() + " " + (shot.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) shot.getDrawable()).getBitmap().getWidth() : -1)), loaded);
        assertTrue(shows(activity, "Parking"));

        // with it, a tap plays the camera live in the miniature, and a tap on that opens the camera
        App.getInstance().getPreferences().save("defaultShowLiveOnMap", true);
        map.clickMarker(marker(map, parking));
        View miniature = activity.findViewById(R.id.camera_image_container);
        // The miniature must be visible and hold at least one bitmap image, meaning a live frame
        // has been drawn.
        assertTrue(AppDriver.runUntil(8000, () -> miniature.getVisibility() == View.VISIBLE
                && !all(miniature, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable).isEmpty()));
        tap(miniature);
        // Idles the main looper 1.2 s of virtual time so that delayed work after the tap runs
        // before polling for the camera fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(AppDriver.runUntil(5000, () -> fragment(activity, CameraScrollFragment.class) != null));
    }

    private static Marker marker(GoogleMap map, LatLng at) {
        // Matches a marker by exact LatLng equality, so the position must equal the coordinates
        // the app placed, to the last digit.
        for (Marker m : map.getMarkers()) if (m.getPosition().equals(at)) return m;
        return null;
    }

    private static GoogleMap map(Activity activity) {
        // A one-element array lets the callback lambda store the map, since a lambda cannot assign
        // a local variable.
        GoogleMap[] holder = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> holder[0] = m);
        // The map is delivered asynchronously; without running the looper the holder would still
        // be null.
        AppDriver.run(100);
        // Returns null if the callback didn't come within 100 ms.
        return holder[0];
    }

    /** The marker of a cluster: the only kind without a camera's name. */
    private static Marker cluster(GoogleMap map) {
        // Returns the first marker with no title, or null when no cluster is shown.
        for (Marker m : map.getMarkers()) if (m.getTitle() == null) return m;
        return null;
    }

    /** The colour of a marker's state ring, read from the top of its icon. */
    private static int ring(Activity activity, Marker marker) {
        // Needs the marker's icon bitmap, so the test that uses this runs with native graphics.
        android.graphics.Bitmap icon = marker.getIcon().getBitmap();
        int band = activity.getResources().getDimensionPixelSize(R.dimen.margin_tiny);
        // Samples the horizontal centre at one and a half margin_tiny bands below the top; with a
        // 4 px band that is row 6, inside the ring.
        return icon.getPixel(icon.getWidth() / 2, band + band / 2);
    }

    /**
     * Native graphics mode makes the marker icon pixels real, so ring() can read colours from
     * them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void geoMapClustersNearCamerasUntilZoomedInAndColoursMarkersByState() throws Exception {
        Activity activity = connect("Clusters", AppDriver.standIn().axxonnext());
        drawer(activity, R.string.drawer_item_geomap);
        GoogleMap map = map(activity);
        LatLng parking = new LatLng(59.9386, 30.3141);
        LatLng entrance = new LatLng(55.7512, 37.6184), warehouse = new LatLng(55.7650, 37.6400), backDoor = new LatLng(55.7420, 37.6010);
        // Uses the color resource value as the app draws it, so the comparison is of exact ARGB
        // integers.
        int online = activity.getResources().getColor(R.color.green_A400);
        // the camera states have come: the lone camera's marker is redrawn in the online colour
        assertTrue(AppDriver.runUntil(10000, () -> marker(map, parking) != null && ring(activity, marker(map, parking)) == online));
        // the three cameras near the entrance are one cluster marker, bigger than a camera's
        Marker cluster = cluster(map);
        assertNotNull(map.getMarkers().toString(), cluster);
        assertEquals(2, map.getMarkers().size());
        // The cluster's icon is size_ms wide and a single camera's is size_s, so the test can tell
        // them apart by size.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.size_ms), cluster.getIcon().getBitmap().getWidth());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.size_s), marker(map, parking).getIcon().getBitmap().getWidth());

        // a tap on the cluster zooms in on it
        float zoom = map.getCameraPosition().zoom;
        map.clickMarker(cluster);
        // The camera's zoom must reach exactly one level more, compared as floats without a
        // tolerance.
        assertTrue(AppDriver.runUntil(3000, () -> map.getCameraPosition().zoom == zoom + 1));
        // The cluster tap also centres the camera on the cluster's position.
        assertEquals(cluster.getPosition(), map.getCameraPosition().target);
        // zoomed in further, the cameras part: each its own marker at its place, its ring in its state's colour
        for (int i = 0; i < 15 && marker(map, entrance) == null; i++) tap(activity.findViewById(R.id.btn_geo_map_zoom_in));
        Marker one = marker(map, entrance), lost = marker(map, warehouse), off = marker(map, backDoor);
        // The message gives the zoom and markers when the three don't all appear or a cluster
        // remains.
        assertTrue(map.getCameraPosition().zoom + " " + map.getMarkers(), one != null && lost != null && off != null && cluster(map) == null);
        assertEquals("Entrance", one.getTitle());
        assertEquals("Warehouse", lost.getTitle());
        assertEquals("Back door", off.getTitle());
        // Hex strings make a colour mismatch readable in the failure message.
        assertEquals(Integer.toHexString(online), Integer.toHexString(ring(activity, one)));
        assertEquals(Integer.toHexString(activity.getResources().getColor(R.color.red_500)), Integer.toHexString(ring(activity, lost)));
        assertEquals(Integer.toHexString(activity.getResources().getColor(R.color.grey_400)), Integer.toHexString(ring(activity, off)));
    }

    // ---- floor plan ----

    /** A finger's tap on the point of the plan that shows the name. */
    private static void tapPoint(Activity activity, String name) {
        // Waits until the point's label is on screen, since plan points are added after the
        // server's objects load.
        assertTrue(AppDriver.runUntilTicking(8000, () -> text(root(activity), name) != null));
        View point = text(root(activity), name);
        // Climbs from the label to the tile view's direct child.
        View marker = point;
        while (!(marker.getParent() instanceof TileView)) marker = (View) marker.getParent();
        // the marker layer is the tile view's child: its children's frames are the tile view's content coordinates
        View markerView = point;
        while (!(((View) markerView.getParent()).getParent() instanceof TileView)) markerView = (View) markerView.getParent();
        // The direct child found above is under the TileView, so its parent is the tile view
        // itself.
        TileView tileView = (TileView) marker.getParent();
        // Subtracting the scroll turns the marker's centre in content coordinates into the tile
        // view's touch coordinates; a marker at left 300 and width 40 with scrollX 100 gives x =
        // 220.
        float x = markerView.getLeft() + markerView.getWidth() / 2f - tileView.getScrollX();
        float y = markerView.getTop() + markerView.getHeight() / 2f - tileView.getScrollY();
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point make a tap, not a drag.
        tileView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tileView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles 400 ms of virtual time so that the tap's delayed detection fires before running
        // the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppDriver.run(100);
    }

    private static ImageView pointImage(Activity activity, String name) {
        View point = text(root(activity), name);
        // The state icon is a sibling of the label inside the same parent.
        return point == null ? null : ((View) point.getParent()).findViewById(R.id.pointImage);
    }

    /**
     * Connects to the second test server, checks the first layer's points and icons, picks a plan,
     * runs an action chosen from a dialog, then swipes to the second layer and runs a
     * single-action point at once.
     */
    @Test
    public void floorPlanShowsPointsAndRunsTheirActions() throws Exception {
        Activity activity = connect("Plan", AppDriver.standIn().intellect());
        drawer(activity, R.string.drawer_item_plan);
        // the first layer's points, named from the server's objects, with their state icons
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.runUntilTicking(10000, () -> shows(activity, "Door sensor") && pointImage(activity, "Door sensor").getDrawable() instanceof BitmapDrawable));
        // Keeps the first icon so that a refresh can be detected by a different drawable instance.
        Drawable icon = pointImage(activity, "Door sensor").getDrawable();

        // choose the plan
        shadowOf(activity).clickMenuItem(R.id.menu_maps);
        // The plan chooser opens as a dialog; "Office" is picked there.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Office", 2000);

        // a point with several actions asks which one
        tapPoint(activity, "Door sensor");
        Dialog actions = ShadowDialog.getLatestDialog();
        // The latest toast is saved so that toastAfter waits for a new one.
        String before = ShadowToast.getTextOfLatestToast();
        tapText(actions.getWindow().getDecorView(), activity.getString(R.string.action_arm), 5000);
        // The toast names the point, the action and "executed".
        assertEquals("Door sensor: " + activity.getString(R.string.action_arm) + " executed", toastAfter(before, 5000));
        // the state icons are fetched again
        assertTrue(AppDriver.runUntilTicking(8000, () -> pointImage(activity, "Door sensor").getDrawable() != icon));

        // swipe to the next layer; a point with one action runs it at once
        ViewPager pager = (ViewPager) all(root(activity), v -> v instanceof ViewPager && ((ViewPager) v).getAdapter() != null
                && ((ViewPager) v).getAdapter().getCount() == 2).get(0);
        pager.beginFakeDrag();
        // Dragging left by 60 % of the width passes the halfway point, so ending the drag settles
        // on the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // Lets the settle animation finish before reading the current page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, pager.getCurrentItem());
        before = ShadowToast.getTextOfLatestToast();
        tapPoint(activity, "Alarm at the entrance");
        // A single-action point runs without a dialog, and the toast then reads "Macro …
        // executed".
        assertEquals("Macro Alarm at the entrance executed", toastAfter(before, 5000));
    }

    // ---- push notifications ----

    private final List<ServiceController<?>> services = new ArrayList<>();

    /** Services outlive a test in the messaging stand-in's list unless destroyed. */
    private <T extends android.app.Service> T started(ServiceController<T> controller) {
        // Keeps the controller so that destroyServices can destroy the service after the test.
        services.add(controller);
        return controller.get();
    }

    /** Ends what the test started, so that no timer of its screens or services reaches the next test. */
    @After
    public void destroyServices() {
        // Destroys every started service, then stops the driver, even when the test failed.
        for (ServiceController<?> s : services) s.destroy();
        AppDriver.stop();
    }

    private static RemoteMessage push(String id, String cameraId, String cameraName, long time, long serverId) {
        // Formats the event time as UTC with milliseconds followed by a literal "000Z", so the
        // seconds field carries six fraction digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // "usp" carries the server id, which the app uses to match the push to a stored server.
        return new RemoteMessage.Builder("server").setMessageId(id).addData("cameraId", cameraId).addData("cameraName", cameraName)
                .addData("time", format.format(new Date(time))).addData("eventType", "MotionDetected")
                .addData("serverName", "Push").addData("usp", String.valueOf(serverId)).build();
    }

    private static List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> result = new ArrayList<>();
        // Group summary notifications are left out, so the count is one per notification shown for
        // a message.
        for (Notification n : shadowOf(manager).getAllNotifications()) if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) result.add(n);
        return result;
    }

    /**
     * Event bus subscriber that keeps the last ShowCameraEvent it receives, so the test can check
     * where the notification's action led.
     */
    public static class Opened {
        com.pelrafen.an.events.ShowCameraEvent event;

        @Subscribe
        public void on(com.pelrafen.an.events.ShowCameraEvent e) {
            event = e;
        }
    }

    /**
     * Delivers a motion push for a camera of the connected server, checks the notification's texts
     * and snapshot, opens its action in MainActivity, then checks that a new token is registered.
     */
    @Test
    public void pushBecomesANotificationWhoseActionOpensTheArchive() throws Exception {
        Activity activity = connect("Push", AppDriver.standIn().axxonnext());
        long serverId = App.getClient().serverInfo().getId();
        // The service is built with the messaging event action and created, and registered for
        // destruction after the test.
        AxxonFcmListenerService service = started(Robolectric.buildService(AxxonFcmListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")).create());
        // Whole seconds of now, minus 30 minutes, plus 250 ms: 1,000,000,123,456 becomes
        // 999,998,323,250; the leftover milliseconds check that the exact time survives the
        // message format.
        long time = System.currentTimeMillis() / 1000 * 1000 - 1800_000 + 250;
        String camera = "hosts/Server1/DeviceIpint.1/SourceEndpoint.video:0:0";
        // The test expects deliver to report that one service received the message.
        assertEquals(1, FirebaseMessagingService.deliver(push("m1", camera, "Entrance", time, serverId)));
        // shown with its text and the archive snapshot at the event's time
        assertTrue(AppDriver.runUntil(8000, () -> !shown().isEmpty()
                && (shown().get(0).getLargeIcon() != null || shown().get(0).extras.get(Notification.EXTRA_PICTURE) != null)));
        Notification n = shown().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TITLE).startsWith("Entrance - "));
        assertEquals("Push", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The body is the event time in the JVM's default date-time format.
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(new Date(time)), n.extras.getString(Notification.EXTRA_TEXT));
        // the server's credentials went with the snapshot's request alone: another server that asks gets none
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + AppDriver.standIn().intellect() + "/secure/configuration/").openConnection();
        // A connection with no credentials to the other server is refused, so no process-wide
        // credentials were left behind by the snapshot request.
        assertEquals(401, other.getResponseCode());

        // its action opens the camera's archive at the event's time and clears the notification
        Opened opened = new Opened();
        App.getEventBus().register(opened);
        PendingIntent action = n.actions[0].actionIntent;
        // The saved intent shows which component the pending intent would start.
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is singleTop and on top: Android hands it the intent
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertTrue(AppDriver.runUntil(5000, () -> opened.event != null && fragment(activity, CameraScrollFragment.class) != null));
        App.getEventBus().unregister(opened);
        // The event's camera id is the push's id with the leading "hosts/" removed.
        assertEquals("Server1/DeviceIpint.1/SourceEndpoint.video:0:0", opened.event.getCameraId());
        assertEquals(com.pelrafen.an.states.CameraViewState.Archive, opened.event.getCameraMode());
        assertEquals(time, opened.event.getTimestamp());
        // Opening the action removes the notification.
        assertTrue(AppDriver.runUntil(2000, () -> shown().isEmpty()));

        // a new token is registered with the connected server
        service.onNewToken("new-token-1");
        int port = AppDriver.standIn().axxonnext();
        // The registration reaches the server asynchronously, so the audit is polled until the new
        // token shows up.
        assertTrue(AppDriver.runUntil(5000, () -> audit(port).contains("new-token-1")));
    }

    private static String audit(int port) {
        try {
            // Reads the Server1 audit journal over the fixed range in the URL, with the demo basic
            // credentials.
            Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/audit/Server1/20000101T000000.000000/20380119T031407.000000")
                    .header("Authorization", Credentials.basic("demo", "demo")).build();
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (java.io.IOException e) {
            // An I/O error yields an empty string, which makes a caller's contains check fail or
            // keep polling.
            return "";
        }
    }

    @Test
    public void pushesWithinThePeriodAreGroupedByCamera() throws Exception {
        // A period of 1: after the 1.1 s sleep below, the same camera is shown again.
        App.getInstance().getPreferences().save("prefPushPeriod", 1);
        App.getInstance().getPreferences().save("prefShowImageInNotification", false);
        started(Robolectric.buildService(AxxonFcmListenerService.class).create());
        // Events one minute old, so all of them fall before the time of delivery.
        long t = System.currentTimeMillis() - 60_000;
        FirebaseMessagingService.deliver(push("a", "hosts/S/DeviceIpint.1/SourceEndpoint.video:0:0", "One", t, 1));
        FirebaseMessagingService.deliver(push("b", "hosts/S/DeviceIpint.1/SourceEndpoint.video:0:0", "One", t + 1000, 1));
        FirebaseMessagingService.deliver(push("c", "hosts/S/DeviceIpint.2/SourceEndpoint.video:0:0", "Two", t, 1));
        // a message of the old format, with no camera, is shown with its own text
        FirebaseMessagingService.deliver(new RemoteMessage.Builder("server").setMessageId("d").setNotification("Old", "plain").build());
        // Three notifications are expected: the two pushes of camera One grouped into one, camera
        // Two, and the old-format message.
        AppDriver.run(300);
        List<String> titles = new ArrayList<>();
        for (Notification n : shown()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, titles.size());
        assertTrue(titles.toString(), titles.contains("Old") && titles.stream().filter(x -> x.startsWith("One")).count() == 1);
        // after the period the same camera is shown again, and a push without a time doesn't stop those after it
        Thread.sleep(1100);
        // A push with only a camera name and no time must still be shown, and must not block the
        // push that follows it.
        FirebaseMessagingService.deliver(new RemoteMessage.Builder("server").setMessageId("n").addData("cameraName", "Three").build());
        FirebaseMessagingService.deliver(push("e", "hosts/S/DeviceIpint.1/SourceEndpoint.video:0:0", "One", t + 2000, 1));
        // Five in total: the earlier three, plus one each for the untimed push and camera One
        // after its period.
        assertTrue(AppDriver.runUntil(2000, () -> shown().size() == 5));
    }
}
