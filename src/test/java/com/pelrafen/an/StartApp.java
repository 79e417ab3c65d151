package com.pelrafen.an;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The README's start command (not part of the test run): starts the stand-in server, then does what Android's
 * launcher does for this app, keeps the main looper running, prints the window's texts and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start(new StandInServer.Options());
        try {
            Activity activity = AppDriver.launch(AppDriver.launcherIntent());
            AppDriver.run(Long.getLong("start.millis", 5000));
            System.out.println("---- " + activity.getClass().getSimpleName() + " shows:");
            for (String text : AppDriver.texts(activity)) System.out.println(text);
            File png = new File(System.getProperty("start.png", "target/start.png"));
            AppDriver.screenshot(activity, png);
            System.out.println("---- screenshot: " + png.getAbsolutePath());
        } finally {
            StandInServer.stop();
        }
    }
}
