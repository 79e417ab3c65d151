/*
 * Helpers the job tests share for acting as a user under Robolectric. next() turns the most
 * recently recorded activity start into a launched controller. text, all and row walk an
 * activity's visible view tree to find text views and their clickable ancestors, and tap clicks a
 * view and then lets the app run. dialog, press, choose and type answer the latest material
 * dialog, shown reads the fragment in the container, and preset writes default shared preferences
 * before a screen reads them.
 */
package com.pelrafen.an;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The user's steps that the job tests share: follow started activities, tap rows by their text, answer dialogs. */
final class JobSteps {
    private JobSteps() {
    }

    /** The activity the app started last, started as Android would (null: none). */
    static ActivityController<? extends Activity> next() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // recorded start, and a second call for the same start gets null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : AppDriver.launchController(intent);
    }

    /** The shown view with exactly this text. */
    static TextView text(Activity activity, String text) {
        List<TextView> found = all(activity, text);
        // On failure the message lists every text the activity shows, so a wrong label is easy to
        // spot; with several matches the first one in tree order wins.
        assertFalse("'" + text + "' in " + AppDriver.texts(activity), found.isEmpty());
        return found.get(0);
    }

    static List<TextView> all(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        // Searching from the decor view covers the window decoration, such as the action bar, as
        // well as the content.
        find(activity.getWindow().getDecorView(), text, found);
        return found;
    }

    private static void find(View view, String text, List<TextView> found) {
        // An invisible or gone view cuts off its whole subtree, so nothing below it is matched
        // even if those children are marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals compares characters, so styled text matches its plain string; the match is
        // exact, with no trimming or case folding.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** The row that shows this text: the nearest view that takes clicks. */
    static View row(Activity activity, String text) {
        for (View view : all(activity, text)) {
            // Climbs the parents until one has a click listener. At the root the parent is not a
            // View, so the walk ends with null and the next match is tried.
            while (view != null && !view.hasOnClickListeners())
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            if (view != null) return view;
        }
        // Reached when nothing matches or no match has a clickable ancestor.
        throw new AssertionError("no row shows '" + text + "' in " + AppDriver.texts(activity));
    }

    /** Taps the row that shows this text. */
    static void tap(Activity activity, String text) {
        tap(row(activity, text));
    }

    static void tap(View view) {
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails the test.
        assertTrue(view.performClick());
        AppDriver.run(100);
    }

    static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; requiring isShowing keeps an old, closed
        // dialog from being answered.
        assertTrue("a dialog is shown: " + dialog, dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    static void press(MaterialDialog dialog, DialogAction action) {
        tap(dialog.getActionButton(action));
    }

    /** Picks the row of the shown single-choice list and confirms. */
    static void choose(int index) {
        MaterialDialog dialog = dialog();
        // Sets the selection directly instead of tapping a list row, then the positive button
        // confirms it.
        dialog.setSelectedIndex(index);
        press(dialog, DialogAction.POSITIVE);
    }

    /** Types into the shown input dialog and confirms. */
    static void type(String text) {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(text);
        press(dialog, DialogAction.POSITIVE);
    }

    static Fragment shown(Activity activity) {
        // Gives null when the container holds no fragment; the cast fails for activities that are
        // not AppCompatActivity.
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void preset(String key, Object value) {
        android.content.SharedPreferences.Editor e = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // The preference type is chosen by the value's runtime class, and any other class is cast
        // to String, so a Float, for example, throws ClassCastException.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else e.putString(key, (String) value);
        // commit writes synchronously, so the value is stored before the next launch reads it.
        e.commit();
    }
}
