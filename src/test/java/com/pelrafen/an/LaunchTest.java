/*
 * Checks that both the launcher entry and the TV entry reach the main activity showing the demo
 * server list and its header. After each test the hook calls AppDriver.stop, so one test's
 * activities are torn down before the next begins.
 */
package com.pelrafen.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pelrafen.an.model.Server;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @org.junit.After
    public void stop() {
        AppDriver.stop();
    }


    private static void assertShowsDemoServers(Activity activity) {
        assertTrue(activity instanceof MainActivity);
        List<String> texts = AppDriver.texts(activity);
        // Builds the expected names the way the app does, by parsing each demo server string as a
        // URI into a Server, so changes to the array carry into the check.
        for (String item : activity.getResources().getStringArray(R.array.demo_servers)) {
            String name = Server.create(URI.create(item)).getName();
            assertTrue(name + " in " + texts, texts.contains(name));
        }
        assertTrue(texts.contains(activity.getString(R.string.server_list_header_demo)));
    }

    @Test
    public void launcherStartsTheServerList() throws Exception {
        Intent launcher = AppDriver.launcherIntent();
        // The launcher targets IntroActivity, yet the screen that launch returns must be
        // MainActivity, so launching has to follow the intro through to the main screen.
        assertEquals(IntroActivity.class.getName(), launcher.getComponent().getClassName());
        assertShowsDemoServers(AppDriver.launch(launcher));
    }

    @Test
    public void tvEntryReachesTheSameScreen() throws Exception {
        assertShowsDemoServers(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityTVstub.class)));
    }
}
