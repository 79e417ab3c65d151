package com.pelrafen.an;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Does the launcher's and the user's part for tests: starts activities as Android would, runs the main looper, reads the window. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the activity the intent names, then every activity that one starts in turn; returns the last. */
    public static Activity launch(Intent intent) throws Exception {
        return launchController(intent).get();
    }

    /**
     * As launch, returning the last activity's controller. As Android does, an activity that finishes in onCreate
     * is destroyed without being started.
     */
    public static ActivityController<? extends Activity> launchController(Intent intent) throws Exception {
        // FileProvider keeps the roots it read in a static map, but each test has a new data directory.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        ActivityController<? extends Activity> controller = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(type, intent).create();
            started.add(controller);
            if (controller.get().isFinishing()) controller.destroy();
            else controller.start().postCreate(null).resume().visible();
            run(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return controller;
    }

    private static StandInServer.Ports standIn;
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** The stand-in server on free ports of this machine, started once for all tests (no TLS port). */
    public static synchronized StandInServer.Ports standIn() throws java.io.IOException {
        if (standIn == null) {
            StandInServer.Options options = StandInServer.Options.ephemeral();
            options.httpsPort = -1;
            standIn = StandInServer.start(options);
        }
        return standIn;
    }

    /**
     * Closes the shown dialogs, ends the screens that launch started and restarts RxJava's schedulers, so that
     * no window or timer of this test reaches the main looper while the next test sets up.
     */
    public static void stop() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) dialog.dismiss();
        for (ActivityController<? extends Activity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // finished already
            }
        }
        started.clear();
        io.reactivex.schedulers.Schedulers.shutdown();
        io.reactivex.schedulers.Schedulers.start();
    }

    /** The intent the launcher sends for this app. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Keeps the main looper running for the given real time, so answers of other threads arrive. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper until the condition holds, at most the given time. */
    public static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(50);
        }
        return true;
    }

    /**
     * As runUntil, letting the device's clock move on meanwhile: the image loader's worker thread
     * hands its results over after a delay on that clock, and paused frames (animations) move only with it.
     */
    public static boolean runUntilTicking(long millis, java.util.function.BooleanSupplier condition) {
        return runUntil(millis, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Sets the app's date and time picker shown in the view to the day, hour and minute of the time; the caller confirms. */
    public static void setPicker(View picker, java.util.Calendar at) {
        findType(picker, android.widget.DatePicker.class).updateDate(at.get(java.util.Calendar.YEAR), at.get(java.util.Calendar.MONTH), at.get(java.util.Calendar.DAY_OF_MONTH));
        android.widget.TimePicker time = findType(picker, android.widget.TimePicker.class);
        time.setHour(at.get(java.util.Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(java.util.Calendar.MINUTE));
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T findType(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Texts of the shown TextViews (buttons included), in window order. */
    public static List<String> texts(Activity activity) {
        List<String> result = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), result);
    }

    /** The lines that the app's HTTP logger writes while this is open: its requests ("--> ...") and answers ("<-- ..."). */
    public static final class HttpLog extends java.util.logging.Handler {
        private static final java.util.logging.Logger HTTP = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient");
        public final List<String> lines = java.util.Collections.synchronizedList(new ArrayList<>());

        public HttpLog() {
            HTTP.addHandler(this);
        }

        /** Whether a request so far has the part in its line. */
        public boolean requested(String part) {
            synchronized (lines) {
                return lines.stream().anyMatch(line -> line.startsWith("--> ") && line.contains(part));
            }
        }

        @Override
        public void publish(java.util.logging.LogRecord record) {
            if (record.getMessage() != null) lines.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            HTTP.removeHandler(this);
        }
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
