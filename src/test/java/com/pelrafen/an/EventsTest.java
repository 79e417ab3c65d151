/*
 * Exercises the events and face search screens end to end under Robolectric, against local
 * AxxonNext and Intellect servers from AppDriver.standIn(). connect stores a server in the app
 * database, launches the app and taps the server in the list. Drawer items then open the screens.
 * The helpers walk the window's view tree for visible views by type and text, tap them as a user
 * would, and then run the looper briefly so the app can react. The last two tests call
 * App.getEventsManager() directly to check merging, ordering and paging. ShadowFaceDetector.faces
 * is static state set by one test. Each face test first resets FaceSearcher, which outlives
 * screens.
 */
package com.pelrafen.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrafen.an.fragment.EventsFragment;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.view.TagGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Events and face search, reached as a user does: server list, connect, drawer item. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @org.junit.After
    public void stop() {
        // Runs after each test, so the next test starts from a stopped driver.
        AppDriver.stop();
    }

    // ---- helpers: the user's part on this area's screens ----

    static <T extends View> T find(View root, Class<T> type, Predicate<T> condition) {
        // Depth-first search in child order that drops any subtree whose root is not VISIBLE.
        // Hidden views and everything under them are never matched.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // The first view that passes both the type check and the condition wins, a parent before
        // its children.
        if (type.isInstance(root) && condition.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, condition);
                if (found != null) return found;
            }
        return null;
    }

    static TextView text(View root, String text) {
        // contentEquals compares the characters themselves, so a styled CharSequence still matches
        // the plain string.
        return find(root, TextView.class, v -> text.contentEquals(v.getText()));
    }

    /** Taps the view showing the text, or the nearest parent that takes clicks. */
    static void tap(View root, String text) {
        View view = text(root, text);
        // On failure, the message lists every visible text, to show what the screen held instead.
        assertNotNull(text + " shown in " + texts(root), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // 100 ms of looper time lets the work posted by the click run before the next step.
        AppDriver.run(100);
    }

    static void click(View view) {
        assertNotNull(view);
        view.performClick();
        AppDriver.run(100);
    }

    static View root(Activity activity) {
        // Searches from the decor view see the whole activity window, including the drawer.
        // Dialogs live in their own windows.
        return activity.getWindow().getDecorView();
    }

    /** Starts the app from the launcher and connects to the stand-in server of the given port. */
    static FragmentActivity connect(String name, int port) throws Exception {
        // The server is stored before launch, so the server list shows it under this name. The
        // login demo/demo is the same one raiseAlert and the result check send.
        App.getDB().putServer(Server.create(name, "http://127.0.0.1:" + port + "/", "demo", "demo"));
        FragmentActivity activity = (FragmentActivity) AppDriver.launch(AppDriver.launcherIntent());
        tap(root(activity), name);
        // Connected means App.hasClient holds, waited for up to ten seconds. The following 300 ms
        // lets the screen that opens settle.
        assertTrue("connected", AppDriver.runUntil(10000, App::hasClient));
        AppDriver.run(300);
        return activity;
    }

    /** Opens the navigation drawer as its toolbar button does, and taps the item. */
    static void drawerItem(FragmentActivity activity, int name) {
        // The first DrawerLayout in the window is opened without animation (false), so its items
        // are laid out at once.
        find(root(activity), android.support.v4.widget.DrawerLayout.class, v -> true).openDrawer(android.view.Gravity.START, false);
        // The wait is not asserted: if the item never shows, the tap that follows fails with the
        // visible texts.
        AppDriver.runUntil(3000, () -> text(root(activity), activity.getString(name)) != null);
        tap(root(activity), activity.getString(name));
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Polls for up to five seconds and then reads once more. The result is null if nothing was
        // resumed in time, and callers assert on it.
        AppDriver.runUntil(5000, () -> current(activity, type) != null);
        return current(activity, type);
    }

    static <T extends Fragment> T current(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        return null;
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.events_list);
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // The condition records each non-empty text and returns false. The search therefore never
        // stops early and visits every visible TextView in tree order.
        find(root, TextView.class, v -> {
            if (v.getText().length() > 0) out.add(v.getText().toString());
            return false;
        });
        return out;
    }

    static Fragment tagged(FragmentActivity activity, String tag) {
        // Null after three seconds if no fragment with the tag was added to the activity's
        // manager.
        AppDriver.runUntil(3000, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The event rows' holders shown now, in list order. */
    static List<RecyclerView.ViewHolder> rows(RecyclerView rv) {
        List<RecyclerView.ViewHolder> out = new ArrayList<>();
        // Only laid-out children count, not the adapter's full size, so the result grows as rows
        // are bound.
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
            // Holders that are not EventsViewHolderBase, such as day headers, are left out.
            if (holder instanceof com.pelrafen.an.adapter.ViewHolders.events.EventsViewHolderBase) out.add(holder);
        }
        return out;
    }

    /** Chooses the spinner's first item that starts with the text. */
    static void select(android.widget.Spinner spinner, String item) {
        // Position 0 is never chosen, because the loop starts at 1. A prefix match lets "Night
        // (1)" or a type name pick its entry.
        for (int i = 1; i < spinner.getAdapter().getCount(); i++)
            if (((String) spinner.getAdapter().getItem(i)).startsWith(item)) {
                spinner.setSelection(i);
                AppDriver.run(100);
                return;
            }
        // Fails with the item named if no entry starts with it.
        throw new AssertionError(item + " not offered");
    }

    /** Opens the filter sheet, lets the change act, and applies it. */
    static void filter(EventsFragment events, java.util.function.Consumer<View> change) {
        View root = events.getView();
        // The sheet is opened first, so its spinners and buttons exist when the change looks them
        // up from the fragment's root.
        click(root.findViewById(R.id.btn_filter));
        change.accept(root);
        // The change takes effect only when applied. Tests then wait for the rows to reflect it.
        click(root.findViewById(R.id.btn_apply));
    }

    static EventsFragment openEvents(FragmentActivity activity) {
        drawerItem(activity, R.string.menu_events);
        EventsFragment events = shown(activity, EventsFragment.class);
        assertNotNull(events);
        RecyclerView rv = list(events);
        // More than two event rows must be laid out within eight seconds, so tests can pick rows
        // past the first.
        assertTrue("events listed", AppDriver.runUntil(8000, () -> rows(rv).size() > 2));
        return events;
    }

    /** Opens the details of the first row that the condition accepts; the dialog keeps its event in its arguments. */
    static DialogFragment details(FragmentActivity activity, RecyclerView rv, Predicate<RecyclerView.ViewHolder> row) {
        // The condition is polled until some laid-out row passes it.
        assertTrue(AppDriver.runUntil(8000, () -> rows(rv).stream().anyMatch(row)));
        // The first passing row's info button opens the dialog, which is then found by its tag.
        click(rows(rv).stream().filter(row).findFirst().get().itemView.findViewById(R.id.btn_event_info));
        return (DialogFragment) tagged(activity, "EventDetailFragment");
    }

    /** Opens the details of the first accepted row whose event is minutes old, so that its time is not the archive's end. */
    static DialogFragment olderDetails(FragmentActivity activity, RecyclerView rv, Predicate<RecyclerView.ViewHolder> row) {
        assertTrue(AppDriver.runUntil(8000, () -> rows(rv).stream().anyMatch(row)));
        // Walks the adapter positions in order and scrolls each into view, so that its holder
        // exists.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            AppDriver.run(50);
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            // Null holders and header holders fail rows(rv).contains, so only event rows that pass
            // the condition are tried.
            if (!rows(rv).contains(holder) || !row.test(holder)) continue;
            click(holder.itemView.findViewById(R.id.btn_event_info));
            DialogFragment details = (DialogFragment) tagged(activity, "EventDetailFragment");
            // Keeps the dialog if its event is more than 150_000 ms (two and a half minutes) old.
            // For example, an event 40 s old is dismissed and the next position tried, while one 5
            // min old is returned.
            if (event(details).dateUtc < System.currentTimeMillis() - 150_000) return details;
            details.dismiss();
            AppDriver.run(100);
        }
        // Reached only when no position held an event that old.
        throw new AssertionError("no event old enough");
    }

    /** The details' archive button opens the camera's page at the event time; then back to the list. */
    static void archiveAtEventTime(FragmentActivity activity, DialogFragment details, String camera) {
        // The time is read before the button is clicked, while the dialog and its arguments still
        // exist.
        long time = event(details).dateUtc;
        click(details.getView().findViewById(R.id.btn_event_goto_archive));
        com.pelrafen.an.fragment.CameraScrollFragment cameras = shown(activity, com.pelrafen.an.fragment.CameraScrollFragment.class);
        assertNotNull(cameras);
        // The action bar's subtitle names the camera whose page is shown.
        assertEquals(camera, ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getSubtitle().toString());
        // The timeline only has to come within one minute of the event. An event at t with the
        // timeline at t + 30 s passes.
        assertTrue("archive at " + time, AppDriver.runUntil(8000, () -> Math.abs(archiveTime(cameras) - time) < 60_000));
        // (the drawer's closing slide, which no frame draws here, is taken as done)
        find(root(activity), android.support.v4.widget.DrawerLayout.class, v -> true).closeDrawer(android.view.Gravity.START, false);
        // Back leaves the camera pages for the events list.
        activity.onBackPressed();
    }

    /** The time on the shown camera page's archive timeline; 0 while none is shown. */
    static long archiveTime(Fragment cameras) {
        for (Fragment page : cameras.getChildFragmentManager().getFragments())
            if (page instanceof com.pelrafen.an.fragment.CameraFragment && page.getUserVisibleHint() && page.isResumed()) {
                com.pelrafen.an.view.Timeline timeline = page.getView().findViewById(R.id.timeline);
                // The time is returned only while the timeline is VISIBLE. Before that, the 0 at
                // the end is far from any event time, so runUntil keeps waiting.
                if (timeline.getVisibility() == View.VISIBLE) return timeline.getDatetime();
            }
        return 0;
    }

    static AlarmEvent event(DialogFragment details) {
        // The dialog's "event" argument holds the event as JSON. Each call parses it with the
        // app's Gson into a new AlarmEvent.
        return App.getGson().fromJson(details.getArguments().getString("event"), AlarmEvent.class);
    }

    /** Views of the id under the root, shown or not. */
    static List<View> all(View root, int id, List<View> out) {
        // Unlike find, this ignores visibility, so the plan check sees the points of every layer
        // the pager holds.
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), id, out);
        return out;
    }

    /** Picks the picture as the gallery would, from the face search screen's face button. */
    static void pickPhoto(FragmentActivity activity, View screen, android.graphics.Bitmap bitmap) throws Exception {
        // The photo is written as face.jpg in the cache directory at JPEG quality 90, replacing
        // any earlier file of that name.
        java.io.File photo = new java.io.File(activity.getCacheDir(), "face.jpg");
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Tapping the face image must start an activity for result, and that activity must be a
        // chooser.
        click(screen.findViewById(R.id.ivFace));
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        android.content.Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is answered RESULT_OK with a file Uri of the photo, as a gallery would
        // answer.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
    }

    /**
     * Stands in for the device's face detector, which is native and finds nothing here: it reports the faces that
     * the test placed, as eye midpoints and eye distances (x, y, distance) in the picture's pixels.
     */
    @org.robolectric.annotation.Implements(android.media.FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Each row is {midpoint x, midpoint y, eye distance}. The array is static, so a value set
         * in one test stays set for later tests that use this shadow.
         */
        static float[][] faces = {};
        @org.robolectric.annotation.RealObject
        android.media.FaceDetector real;

        @org.robolectric.annotation.Implementation
        protected int findFaces(android.graphics.Bitmap bitmap, android.media.FaceDetector.Face[] found) {
            // The caller's found array must have room for every placed face.
            for (int i = 0; i < faces.length; i++) {
                // Face has no public constructor, so it is built by reflection with the real
                // detector as its owner.
                found[i] = org.robolectric.util.ReflectionHelpers.callConstructor(android.media.FaceDetector.Face.class,
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.media.FaceDetector.class, real));
                org.robolectric.util.ReflectionHelpers.setField(found[i], "mMidPointX", faces[i][0]);
                org.robolectric.util.ReflectionHelpers.setField(found[i], "mMidPointY", faces[i][1]);
                org.robolectric.util.ReflectionHelpers.setField(found[i], "mEyesDist", faces[i][2]);
                // Confidence is fixed at 0.9 for every placed face.
                org.robolectric.util.ReflectionHelpers.setField(found[i], "mConfidence", 0.9f);
            }
            // The count returned is the number of faces placed, not the size of found.
            return faces.length;
        }
    }

    // ---- jobs ----

    @Test
    public void browseEventsOpenOneAndPutItIntoLists() throws Exception {
        // The port is kept for raiseAlert at the end of the test.
        int port = AppDriver.standIn().axxonnext();
        FragmentActivity activity = connect("Next events", port);
        EventsFragment events = openEvents(activity);
        RecyclerView rv = list(events);
        // the first row shows its camera and, once loaded, a frame of the archive at its time
        View row = rows(rv).get(0).itemView;
        // The preview counts as loaded once the ImageView holds a BitmapDrawable rather than any
        // other drawable.
        assertTrue(AppDriver.runUntil(5000, () -> ((ImageView) row.findViewById(R.id.ivImage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable));

        click(row.findViewById(R.id.btn_event_info));
        DialogFragment details = (DialogFragment) tagged(activity, "EventDetailFragment");
        View dialog = details.getView();
        String camera = ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
        // The dialog's title must also be among the row's texts, which ties the dialog to the row
        // it was opened from.
        assertTrue(camera, texts(row).contains(camera));
        assertTrue("image", AppDriver.runUntil(5000, () -> ((ImageView) dialog.findViewById(R.id.ivImage)).getDrawable() != null));
        // put it into two lists, then take it out of one
        TagGroup chips = dialog.findViewById(R.id.chips);
        // The first visible EditText in the chip group takes each list name.
        EditText input = find(chips, EditText.class, v -> true);
        for (String list : new String[]{"Night", "Door"}) {
            input.setText(list);
            // IME_ACTION_DONE commits the typed name as a chip, so two chips result: Night and
            // Door.
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        }
        // A long click on the Door chip removes it and leaves only Night.
        text(chips, "Door").performLongClick();
        assertEquals(List.of("Night"), chips.getTags());
        details.dismiss();
        AppDriver.run(100);
        {
            // Reopening the same row after the dialog is gone shows that the list membership was
            // kept with the event.
            click(rows(rv).get(0).itemView.findViewById(R.id.btn_event_info));
            DialogFragment again = (DialogFragment) tagged(activity, "EventDetailFragment");
            assertEquals(List.of("Night"), ((TagGroup) again.getView().findViewById(R.id.chips)).getTags());
            again.dismiss();
            AppDriver.run(100);
        }

        // the list "Night" as filter shows that one event; cleared, all come back
        filter(events, root -> select(root.findViewById(R.id.spTag), "Night (1)"));
        // With the filter on, exactly one row remains, and its details below name the same camera.
        assertTrue(AppDriver.runUntil(5000, () -> rows(rv).size() == 1));
        click(rows(rv).get(0).itemView.findViewById(R.id.btn_event_info));
        DialogFragment listed = (DialogFragment) tagged(activity, "EventDetailFragment");
        assertEquals(camera, ((TextView) listed.getView().findViewById(R.id.tvTitle)).getText().toString());
        listed.dismiss();
        filter(events, root -> click(root.findViewById(R.id.btnClearTag)));
        assertTrue(AppDriver.runUntil(5000, () -> rows(rv).size() > 2));
        // With the tag cleared, no filter is set, and the brief line shows filter_not_set.
        assertEquals(activity.getString(R.string.filter_not_set), ((TextView) events.getView().findViewById(R.id.tvFilterBrief)).getText().toString());

        // tiles instead of list rows
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_events_appearance);
        AppDriver.run(100);
        // The appearance menu opens a dialog in its own window, so the option is tapped from the
        // latest dialog's decor view rather than the activity's.
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.event_item_appearance_tile));
        // After the switch, rows are rebuilt as EventViewHolderTile holders.
        assertTrue(AppDriver.runUntil(5000, () -> !rows(rv).isEmpty()
                && rows(rv).get(0) instanceof com.pelrafen.an.adapter.ViewHolders.events.EventViewHolderTile));

        // auto-refresh, turned off and on again with a short period, brings a new event to the top
        App.getInstance().getPreferences().save("prefEventsAutoupdateInterval", 2);
        click(events.getView().findViewById(R.id.btnAutoupdate));
        click(events.getView().findViewById(R.id.btnAutoupdate));
        // One second of slack, so an alert stamped just before this line still counts as new.
        long before = System.currentTimeMillis() - 1000;
        raiseAlert(port);
        com.pelrafen.an.adapter.EventsAdapter adapter = (com.pelrafen.an.adapter.EventsAdapter) list(events).getAdapter();
        // The new event must reach adapter position 0 within ten seconds, without any user
        // refresh.
        assertTrue(AppDriver.runUntil(10000, () -> adapter.getItemCount() > 0 && adapter.getItem(0).dateUtc >= before));
    }

    @Test
    public void faceSearchFromAFaceEvent() throws Exception {
        com.pelrafen.an.util.FaceSearcher.getInstance().reset(); // the searcher outlives screens, and here tests
        FragmentActivity activity = connect("Next faces", AppDriver.standIn().axxonnext());
        EventsFragment events = openEvents(activity);
        RecyclerView rv = list(events);
        // The expected text is the app's own translation of the faceAppeared type for AxxonNext,
        // so the check follows the resources.
        String faces = com.pelrafen.an.util.StringUtils.translateAlarmEventTitle(com.pelrafen.an.model.ServerKind.AxxonNext, "faceAppeared", activity.getResources());
        filter(events, root -> select(root.findViewById(R.id.spType), faces));
        // The first row carrying that text shows the type filter took effect.
        assertTrue(AppDriver.runUntil(8000, () -> !rows(rv).isEmpty() && texts(rows(rv).get(0).itemView).contains(faces)));

        click(rows(rv).get(0).itemView.findViewById(R.id.btn_event_info));
        DialogFragment details = (DialogFragment) tagged(activity, "EventDetailFragment");
        click(details.getView().findViewById(R.id.btn_event_goto_face_search));
        com.pelrafen.an.fragment.FaceSearchFragment search = shown(activity, com.pelrafen.an.fragment.FaceSearchFragment.class);
        assertNotNull(search);
        // the event's face is cut from its frame and searched at once; the matches are listed
        RecyclerView results = search.getView().findViewById(R.id.events_list);
        // Results land in the search screen's own events_list, given up to fifteen seconds.
        assertTrue(AppDriver.runUntil(15000, () -> results.getChildCount() > 0));
        TextView hint = search.getView().findViewById(R.id.tvHint);
        // The hint formats the adapter's full item count, not only the laid-out children.
        assertEquals(String.format(activity.getString(R.string.face_search_found), results.getAdapter().getItemCount()), hint.getText().toString());

        // The first clickable view in the first result opens that result's details under the
        // FaceSearchDetailFragment tag.
        click(find(results.getChildAt(0), View.class, View::hasOnClickListeners));
        DialogFragment result = (DialogFragment) tagged(activity, "FaceSearchDetailFragment");
        assertNotNull(result);
        click(result.getView().findViewById(R.id.btn_event_goto_live));
        // Going live from a result opens the camera pages.
        assertNotNull(shown(activity, com.pelrafen.an.fragment.CameraScrollFragment.class));
    }

    @Test
    public void faceSearchFromTheDrawerWithAPhotoOverTheLastHour() throws Exception {
        com.pelrafen.an.util.FaceSearcher.getInstance().reset(); // the searcher outlives screens, and here tests
        FragmentActivity activity = connect("Next photo", AppDriver.standIn().axxonnext());
        drawerItem(activity, R.string.drawer_item_face_search);
        com.pelrafen.an.fragment.FaceSearchFragment search = shown(activity, com.pelrafen.an.fragment.FaceSearchFragment.class);
        View screen = search.getView();
        TextView hint = screen.findViewById(R.id.tvHint);
        // Opened from the drawer with no face yet, the screen asks the user to choose one.
        assertTrue(AppDriver.runUntil(3000, () -> activity.getString(R.string.face_search_choose_face).contentEquals(hint.getText())));

        // the period: from an hour ago
        long from = System.currentTimeMillis() - 3600_000L;
        click(screen.findViewById(R.id.tv_time_from));
        View picker = ((DialogFragment) tagged(activity, "TimePicker")).getView();
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(from);
        AppDriver.setPicker(picker, at);
        tap(picker, activity.getString(android.R.string.ok));

        // a photo picked from the gallery
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(bitmap).drawColor(android.graphics.Color.rgb(200, 160, 120));
        pickPhoto(activity, screen, bitmap);
        // Once the photo is picked, the hint changes to face_search_start.
        assertTrue(AppDriver.runUntil(5000, () -> activity.getString(R.string.face_search_start).contentEquals(hint.getText())));

        click(screen.findViewById(R.id.btn_apply));
        RecyclerView results = screen.findViewById(R.id.events_list);
        // On failure, the message shows the hint's text, which tells how far the search got.
        assertTrue(hint.getText().toString(), AppDriver.runUntil(15000, () -> results.getChildCount() > 0));
        // Every result may be up to one minute earlier than the chosen start. For example, a start
        // of 10:00:40 still accepts a result at 09:59:45.
        for (com.pelrafen.an.model.axxonnext.FaceSearchEvent found : ((com.pelrafen.an.adapter.FaceSearchAdapter) results.getAdapter()).getItems())
            assertTrue(found.getTime().getDateUtc() >= from - 60_000L);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowFaceDetector.class)
    public void aPhotoWithSeveralFacesSearchesTheChosenOneAndTheSearchCanBeCancelled() throws Exception {
        com.pelrafen.an.util.FaceSearcher.getInstance().reset(); // the searcher outlives screens, and here tests
        int port = AppDriver.standIn().axxonnext();
        FragmentActivity activity = connect("Next two faces", port);
        drawerItem(activity, R.string.drawer_item_face_search);
        com.pelrafen.an.fragment.FaceSearchFragment search = shown(activity, com.pelrafen.an.fragment.FaceSearchFragment.class);
        View screen = search.getView();
        TextView hint = screen.findViewById(R.id.tvHint);

        // two faces, the second one larger
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        // Midpoints (80, 100) and (240, 110) with eye distances 20 and 30, so the second face is
        // larger and further right.
        ShadowFaceDetector.faces = new float[][]{{80, 100, 20}, {240, 110, 30}};
        pickPhoto(activity, screen, bitmap);

        // the chooser frames both; the second one is taken: its crop, 3 by 3.5 of its eye distances, is the face searched for
        DialogFragment chooser = (DialogFragment) tagged(activity, "FaceChooserFragment");
        assertNotNull(chooser);
        ViewGroup frames = chooser.getView().findViewById(R.id.image_container);
        List<View> faces = new ArrayList<>();
        // The frames are the container's clickable children, collected again on each poll until
        // exactly two appear.
        assertTrue(AppDriver.runUntil(5000, () -> {
            faces.clear();
            for (int i = 0; i < frames.getChildCount(); i++) if (frames.getChildAt(i).hasOnClickListeners()) faces.add(frames.getChildAt(i));
            return faces.size() == 2;
        }));
        // The frames follow the faces' x order, so index 1 is the right-hand, larger face.
        assertTrue(faces.get(1).getX() > faces.get(0).getX());
        click(faces.get(1));
        assertTrue(AppDriver.runUntil(3000, () -> activity.getString(R.string.face_search_start).contentEquals(hint.getText())));
        android.graphics.Bitmap face = ((android.graphics.drawable.BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivFace)).getDrawable()).getBitmap();
        // The crop is 3 × 30 = 90 pixels wide and 3.5 × 30 = 105 pixels high, from the chosen
        // face's eye distance of 30.
        assertEquals(90, face.getWidth());
        assertEquals(105, face.getHeight());

        // a search that takes the server a while is cancelled there and on the screen
        StandInServer.options().faceSearchMillis = 60_000;
        AppDriver.HttpLog http = new AppDriver.HttpLog();
        // The log lines are parsed below: "--> DELETE <url>" for a request, and "<-- 200 ..." with
        // the URL as the fourth field for a response.
        List<String> requests = http.lines;
        try {
            click(screen.findViewById(R.id.btn_apply));
            // The hint must reach face_search_loading_results within eight seconds, showing that
            // the search is in progress.
            assertTrue(hint.getText().toString(), AppDriver.runUntil(8000,
                    () -> activity.getString(R.string.face_search_loading_results).contentEquals(hint.getText())));
            Button cancel = screen.findViewById(R.id.btnAction);
            assertEquals(activity.getString(android.R.string.cancel), cancel.getText().toString());
            // Cancelling resets the hint to face_search_start and hides the button at once,
            // checked without any wait.
            click(cancel);
            assertEquals(activity.getString(R.string.face_search_start), hint.getText().toString());
            assertEquals(View.GONE, cancel.getVisibility());
            // the screen opened again has no search running (the drawer's item, not the toolbar's subtitle of the same text)
            android.support.v4.widget.DrawerLayout drawer = find(root(activity), android.support.v4.widget.DrawerLayout.class, v -> true);
            drawer.openDrawer(android.view.Gravity.START, false);
            AppDriver.run(100);
            tap(drawer.getChildAt(1), activity.getString(R.string.drawer_item_face_search));
            TextView again = shown(activity, com.pelrafen.an.fragment.FaceSearchFragment.class).getView().findViewById(R.id.tvHint);
            assertTrue(again.getText().toString(), AppDriver.runUntil(3000, () -> activity.getString(R.string.face_search_choose_face).contentEquals(again.getText())));
            // A one-element array, so the polling lambda can keep the URL for the result check
            // after it.
            String[] deleted = new String[1];
            assertTrue(requests.toString(), AppDriver.runUntil(3000, () -> {
                // Reads the log under the same lock its writer is expected to take, since lines
                // arrive from network threads.
                synchronized (requests) {
                    // Keeps the URL of the last DELETE to a /search/face/ path.
                    for (String r : requests) if (r.startsWith("--> DELETE ") && r.contains("/search/face/")) deleted[0] = r.split(" ")[2];
                    // Done once a 200 response came for that URL with a query string appended.
                    return deleted[0] != null && requests.stream().anyMatch(r -> r.startsWith("<-- 200") && r.split(" ")[3].startsWith(deleted[0] + "?"));
                }
            }));
            // the server holds that search no more
            java.net.HttpURLConnection result = (java.net.HttpURLConnection) new java.net.URL(deleted[0] + "/result").openConnection();
            // Asks for that search's result with the same demo credentials the app uses.
            result.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("demo:demo".getBytes()));
            // 404 shows the server no longer holds the cancelled search.
            assertEquals(404, result.getResponseCode());
            result.disconnect();
        } finally {
            // The finally block always closes the log and restores the search delay, even if an
            // assertion fails, so later tests get prompt results.
            http.close();
            StandInServer.options().faceSearchMillis = 0;
        }
    }

    @Test
    public void eventDetailsOpenTheCameraArchiveAtTheEventTimeAndTheCameraOnTheMap() throws Exception {
        FragmentActivity activity = connect("Next go to", AppDriver.standIn().axxonnext());
        EventsFragment events = openEvents(activity);
        // The Entrance source is filtered first, so the candidate rows below show that camera.
        filter(events, root -> select(root.findViewById(R.id.spSource), "Entrance"));
        DialogFragment details = olderDetails(activity, list(events), EventsTest::showsEntrance);
        archiveAtEventTime(activity, details, "Entrance");

        // back in the list, the same camera's event shows the camera on the map, as if its marker were tapped
        EventsFragment again = shown(activity, EventsFragment.class);
        assertNotNull(again);
        // Any Entrance row will do here; its age no longer matters.
        details = details(activity, list(again), EventsTest::showsEntrance);
        View map = details.getView().findViewById(R.id.btn_event_goto_map);
        // The map button is VISIBLE for this camera.
        assertEquals(View.VISIBLE, map.getVisibility());
        click(map);
        com.pelrafen.an.fragment.GeoMapFragment geo = shown(activity, com.pelrafen.an.fragment.GeoMapFragment.class);
        assertNotNull(geo);
        com.google.android.gms.maps.GoogleMap[] holder = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.MapView) geo.getView().findViewById(R.id.map)).getMapAsync(m -> holder[0] = m);
        // The point where the assertions expect both the map's centre and the marker.
        com.google.android.gms.maps.model.LatLng entrance = new com.google.android.gms.maps.model.LatLng(55.7512, 37.6184);
        // Passes once the map is centred on that point and a marker there shows its info window.
        assertTrue(AppDriver.runUntilTicking(10000, () -> holder[0] != null && entrance.equals(holder[0].getCameraPosition().target)
                && holder[0].getMarkers().stream().anyMatch(m -> m.getPosition().equals(entrance) && m.isInfoWindowShown())));
    }

    @Test
    public void intellectEventsByTimeOverTwoDaysAndByCamera() throws Exception {
        FragmentActivity activity = connect("Intl events", AppDriver.standIn().intellect());
        EventsFragment events = openEvents(activity);
        RecyclerView rv = list(events);
        // events up to 00:30 of today: the newest of today, then those of yesterday
        java.util.Calendar now = java.util.Calendar.getInstance();
        // True from 00:35 on. At 14:05 the picker is set to 00:30. At 00:20 it is confirmed as it
        // stands.
        boolean pastHalfPast = now.get(java.util.Calendar.HOUR_OF_DAY) > 0 || now.get(java.util.Calendar.MINUTE) >= 35;
        filter(events, root -> {
            click(root.findViewById(R.id.lay_date));
            View picker = ((DialogFragment) tagged(activity, "TimePicker")).getView();
            android.widget.TimePicker time = find(picker, android.widget.TimePicker.class, v -> true);
            if (pastHalfPast) {
                time.setCurrentHour(0);
                time.setCurrentMinute(30);
            }
            tap(picker, activity.getString(android.R.string.ok));
        });
        // Rows must come back under the time filter, with more than two within eight seconds.
        assertTrue(AppDriver.runUntil(8000, () -> rows(rv).size() > 2));
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        List<String> headers = new ArrayList<>();
        List<Integer> firstOfSection = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == 0) {
                rv.scrollToPosition(i);
                AppDriver.run(50);
                headers.add(texts(rv.findViewHolderForAdapterPosition(i).itemView).get(0));
                firstOfSection.add(i + 1);
            }
        // Exactly two days are listed: today and yesterday.
        assertEquals(headers.toString(), 2, headers.size());
        // The header texts are compared as strings, and the first must be greater.
        assertTrue("newest day first: " + headers, headers.get(0).compareTo(headers.get(1)) > 0);
        // an event of the second day opens its own details
        rv.scrollToPosition(firstOfSection.get(1));
        AppDriver.run(100);
        click(rv.findViewHolderForAdapterPosition(firstOfSection.get(1)).itemView.findViewById(R.id.btn_event_info));
        DialogFragment details = (DialogFragment) tagged(activity, "EventDetailFragment");
        String time = ((TextView) details.getView().findViewById(R.id.tvTime)).getText().toString();
        // The time in the details starts with its day's header text.
        assertTrue(time + " on " + headers.get(1), time.startsWith(headers.get(1)));
        details.dismiss();
        AppDriver.run(100);

        // only the cameras of the chosen one's region; without the time, the newest again
        filter(events, root -> {
            // Clearing the time and choosing a source in the same sheet applies both at once.
            click(root.findViewById(R.id.btnClearTime));
            select(root.findViewById(R.id.spSource), "Entrance");
        });
        assertTrue(AppDriver.runUntil(8000, () -> rows(rv).size() > 2));
        // Every laid-out row must show a text starting with Entrance.
        for (RecyclerView.ViewHolder row : rows(rv)) assertTrue(texts(row.itemView).toString(), showsEntrance(row));
        filter(events, root -> click(root.findViewById(R.id.btnClearSource)));
        // After the source is cleared, some row from another camera must appear.
        assertTrue(AppDriver.runUntil(8000, () -> rows(rv).stream().anyMatch(row -> !showsEntrance(row))));

        // only the events of the chosen type
        String recordOn = activity.getString(R.string.record_on);
        filter(events, root -> select(root.findViewById(R.id.spType), recordOn));
        // The list must be non-empty and every row must carry the record_on text.
        assertTrue(AppDriver.runUntil(8000, () -> !rows(rv).isEmpty() && rows(rv).stream().allMatch(row -> texts(row.itemView).contains(recordOn))));
        filter(events, root -> click(root.findViewById(R.id.btnClearType)));

        // an event of a camera on the plan's second layer opens the plan there, with the camera's point highlighted
        filter(events, root -> select(root.findViewById(R.id.spSource), "Lobby PTZ"));
        // Every row must name Lobby PTZ, so any row can be taken below.
        assertTrue(AppDriver.runUntil(8000, () -> !rows(rv).isEmpty() && rows(rv).stream().allMatch(row -> texts(row.itemView).contains("Lobby PTZ"))));
        // (first to its archive, at the event's time)
        details = olderDetails(activity, rv, row -> true);
        archiveAtEventTime(activity, details, "Lobby PTZ");
        // (then, back in the list, to the floor plan)
        details = details(activity, list(shown(activity, EventsFragment.class)), row -> texts(row.itemView).contains("Lobby PTZ"));
        View plan = details.getView().findViewById(R.id.btn_event_goto_plan);
        // The plan button is waited for, up to five seconds, before it is clicked.
        assertTrue(AppDriver.runUntil(5000, () -> plan.getVisibility() == View.VISIBLE));
        // frames wait for the clock, so that the pulse (1.5 s) is not over within one pass of the looper
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        click(plan);
        com.pelrafen.an.fragment.FloorPlanFragment floor = shown(activity, com.pelrafen.an.fragment.FloorPlanFragment.class);
        assertNotNull(floor);
        android.support.v4.view.ViewPager layers = floor.getView().findViewById(R.id.pager);
        // the highlight is a pulse of the point's background, shown while it runs
        List<String> highlighted = new ArrayList<>();
        assertTrue(highlighted.toString(), AppDriver.runUntilTicking(10000, () -> {
            highlighted.clear();
            for (View point : all(layers, R.id.pointName, new ArrayList<>()))
                if (((View) point.getParent()).findViewById(R.id.animated_background).getVisibility() == View.VISIBLE) highlighted.add(((TextView) point).getText().toString());
            return !highlighted.isEmpty();
        }));
        // Only Lobby PTZ is highlighted, on pager index 1 (the second layer), and the subtitle
        // names the plan and the layer.
        assertEquals(List.of("Lobby PTZ"), highlighted);
        assertEquals(1, layers.getCurrentItem());
        assertEquals("Office / First floor", ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getSubtitle().toString());
    }

    static boolean showsEntrance(RecyclerView.ViewHolder row) {
        // A prefix match, so any camera whose name starts with Entrance also counts.
        return texts(row.itemView).stream().anyMatch(t -> t.startsWith("Entrance"));
    }

    // ---- rules: merging, order, paging ----

    /** Runs the macro that raises a user alert on the first camera. */
    static void raiseAlert(int port) throws Exception {
        // Calls macro 1 on the server at the given port.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/macro/execute/1").openConnection();
        // The Basic authorization uses the same demo credentials connect stores.
        http.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("demo:demo".getBytes()));
        // Any status other than 200 fails the test.
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    static void assertNewestFirstOnce(List<AlarmEvent> events) {
        // Fails on the first id seen twice or on the first pair out of order.
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < events.size(); i++) {
            assertTrue("repeated " + events.get(i).id, ids.add(events.get(i).id));
            // Equal times pass, so ties may come in either order. An empty or single-event list
            // always passes.
            if (i > 0) assertTrue("order at " + i, events.get(i - 1).dateUtc >= events.get(i).dateUtc);
        }
    }

    @Test
    public void eventsOfBothSourcesAreMergedNewestFirstAndPagedWithoutRepeats() throws Exception {
        int port = AppDriver.standIn().axxonnext();
        connect("Next paging", port);
        EventsManager manager = App.getEventsManager();
        manager.setRefreshLifetime(120_000); // however slow this machine, the second refresh fills the gap
        // One second of slack, so the alert raised next still counts as newer.
        long before = System.currentTimeMillis() - 1000;
        raiseAlert(port);
        // toList().blockingGet() waits on this thread until the refresh has emitted all its
        // events.
        List<AlarmEvent> first = manager.refresh().toList().blockingGet();
        // The first refresh returns exactly one portion.
        assertEquals(manager.getPortionSize(), first.size());
        assertNewestFirstOnce(first);
        assertTrue(first.stream().anyMatch(e -> "userAlert".equals(e.title) && e.dateUtc >= before));
        assertTrue(first.stream().anyMatch(e -> e.rectangles != null));

        // The next portion is appended, so the list grows to two portions.
        List<AlarmEvent> two = manager.nextPortion().toList().blockingGet();
        assertEquals(2 * manager.getPortionSize(), two.size());
        // The first portion stays unchanged at the head of the longer list.
        assertEquals(first, two.subList(0, first.size()));
        assertNewestFirstOnce(two);

        // a refresh right after a new event fills the gap before the cache
        long later = System.currentTimeMillis() - 1000;
        raiseAlert(port);
        List<AlarmEvent> refreshed = manager.refresh().toList().blockingGet();
        assertNewestFirstOnce(refreshed);
        // k is where the earlier newest event now sits, and everything before it is new.
        int k = refreshed.indexOf(first.get(0));
        assertTrue("new events first", k >= 1);
        // From k on, both earlier portions follow in the same order, so the gap was filled without
        // repeats or losses.
        assertEquals(two, refreshed.subList(k, k + two.size()));
        // The new alert is among the events before k.
        assertTrue(refreshed.subList(0, k).stream().anyMatch(e -> "userAlert".equals(e.title) && e.dateUtc >= later));
    }

    @Test
    public void serversBefore4_1_0_5678GetTheTimesTheOtherWayRound() throws Exception {
        StandInServer.Options options = StandInServer.options();
        // The options object is shared, so the version is saved here and restored in finally for
        // later tests.
        String version = options.axxonnextVersion;
        int port = AppDriver.standIn().axxonnext();
        options.axxonnextVersion = "4.1.0.5000";
        try {
            connect("Next old", port);
            // Waits until the client reports the old version, so the refresh below runs against
            // it.
            assertTrue(AppDriver.runUntil(5000, () -> App.getClient().serverInfo().getServerVersionForDisplay().contains("4.1.0.5000")));
            List<AlarmEvent> first = App.getEventsManager().refresh().toList().blockingGet();
            assertNewestFirstOnce(first);
            // The first event must be under 30 minutes (1_800_000 ms) old, showing the refresh
            // still starts from the newest events.
            assertTrue("newest events", first.get(0).dateUtc > System.currentTimeMillis() - 30 * 60_000L);
        } finally {
            options.axxonnextVersion = version;
        }
    }
}
