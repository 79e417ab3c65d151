/*
 * Drives the app's cloud sign-in under Robolectric against the local cloud server that
 * AppDriver.standIn() runs. Each test seeds an account for one sign-in SDK, opens the cloud screen
 * from the main activity and follows it to the signed-in page or to an error. Setup writes the
 * cloud URL preference, drops the cached client and starts the manifest's content providers, all
 * before any screen opens. Teardown clears each SDK account a test may have set. The helpers form
 * one path: openCloud waits out the auth check, answer returns the SDK screen's result, and
 * signedIn waits for the server list and reopens the cloud panel.
 */
package com.pelrafen.an;

import static com.pelrafen.an.JobSteps.preset;
import static com.pelrafen.an.JobSteps.shown;
import static com.pelrafen.an.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.pelrafen.an.fragment.CloudAuthFragment;
import com.pelrafen.an.fragment.CloudRegisterFragment;
import com.squareup.phrase.Phrase;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cloud account through the sign-in services and the register screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest {

    @Before
    public void cloudOnThisMachine() throws Exception {
        // The port comes from the running local cloud server, so it is read on every setup rather
        // than fixed.
        preset("prefCloudUrl", "http://127.0.0.1:" + AppDriver.standIn().cloud() + "/");
        // Called after the preference is saved, so that the next client is built from this URL and
        // not from an earlier one.
        App.invalidateCloudClient();
        startProviders();
    }

    /** Android starts the content providers the manifest declares (the avatar loader's among them); Robolectric doesn't. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void startProviders() throws Exception {
        // Reads the providers from the package's own manifest and builds and creates each one by
        // class name, as the platform does at process start.
        android.content.Context app = RuntimeEnvironment.getApplication();
        // If a declared provider class is not on the test classpath, Class.forName throws
        // ClassNotFoundException and setup fails.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider((Class) Class.forName(info.name)).create(info);
    }

    @After
    public void stop() {
        // Each SDK account a test may have set is cleared, so every test starts signed out of all
        // services.
        GoogleSignInApi.setAccount(null);
        VKSdk.setAccount(null, null);
        LoginButton.setAccount(null, null);
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        // Runs last, after the SDK state is cleared.
        AppDriver.stop();
    }

    private static String s(int id) {
        // Resolves the string against the application, so expected texts follow the resources
        // Robolectric loads.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static boolean visible(Activity a, int id) {
        // A missing id gives false rather than throwing.
        View v = a.findViewById(id);
        // isShown is also required, because a VISIBLE view inside a hidden parent is not on
        // screen.
        return v != null && v.getVisibility() == View.VISIBLE && v.isShown();
    }

    private static Activity openCloud() throws Exception {
        // Launches the main activity through the launcher intent, as a user would, and returns it
        // only once the sign-in layout is up.
        Activity main = AppDriver.launchController(AppDriver.launcherIntent()).get();
        tap(main.findViewById(R.id.layCloudStatus));
        assertTrue(shown(main) instanceof CloudAuthFragment);
        // The sign-in buttons are tapped only after the progress bar of the saved-session check
        // hides, within five seconds.
        assertTrue(AppDriver.runUntil(5000, () -> !visible(main, R.id.pbAuthCheckWaiter)));
        assertTrue(visible(main, R.id.layAuthorisation));
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String signedInWith(String provider) {
        // Fills the provider and the cloud name into the same resource pattern the screen uses, so
        // the expected line matches the resources exactly.
        return Phrase.from(s(R.string.loggin_message_vs_privider)).put("provider", provider)
                .put("cloud", s(R.string.cloud_name)).format().toString();
    }

    /** A login ends on the server list, once the account's list is synced; its cloud panel leads back to the signed-in page. */
    private static void signedIn(Activity main) {
        // Waits longer than the other steps, because the login and the list sync both have to
        // finish first.
        assertTrue(AppDriver.runUntil(8000, () -> shown(main) instanceof com.pelrafen.an.fragment.ServerListFragment));
        // The cloud status panel reopens the cloud screen, which should now show the user info in
        // place of the sign-in layout.
        tap(main.findViewById(R.id.layCloudStatus));
        assertTrue(AppDriver.runUntil(5000, () -> visible(main, R.id.layUserInfo)));
    }

    /** Hands the sign-in screen's answer back to the activity that started it. */
    private static void answer(Activity main, int result) {
        // Pops the most recent activity the app started for a result, which is the SDK's sign-in
        // screen. Each call consumes one started intent, so each tap is answered once.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Feeds back the given result code with no data intent.
        shadowOf(main).receiveResult(started, result, null);
        // Runs the looper briefly, so the result handler and the work it starts can proceed.
        AppDriver.run(100);
    }

    @Test
    public void googleAccountLogsIn() throws Exception {
        // The e-mail of this account is what the user-info name field must show afterwards.
        GoogleSignInApi.setAccount(new GoogleSignInAccount("g1", "ann@gmail.example", null, "gtoken-1"));
        Activity main = openCloud();
        tap(main.findViewById(R.id.btnLoginGP));
        answer(main, Activity.RESULT_OK);
        signedIn(main);
        assertEquals("ann@gmail.example", text(main, R.id.tvUserName));
        assertEquals(signedInWith("Google"), text(main, R.id.tvLoginMethod));
    }

    @Test
    public void vkAccountLogsInAndACloudRefusalIsExplained() throws Exception {
        VKApiUserFull user = new VKApiUserFull();
        user.first_name = "Ivan";
        user.last_name = "Petrov";
        // The cloud refuses an empty token with the key the app explains in a dialog.
        VKSdk.setAccount(new VKAccessToken("", "7", "ivan@vk.example"), user);
        Activity main = openCloud();
        tap(main.findViewById(R.id.btnLoginVK));
        answer(main, Activity.RESULT_OK);
        // A refusal shows a toast that names VKontakte as the cause. The dialog that follows is
        // checked for the current cloud URL.
        assertTrue(AppDriver.runUntil(5000, () -> loginError("VKontakte").equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(JobSteps.dialog().getContentView().getText().toString().contains(App.getCloudUrl()));
        // The negative button closes the dialog and leaves the user on the sign-in layout.
        JobSteps.press(JobSteps.dialog(), DialogAction.NEGATIVE);
        assertTrue(visible(main, R.id.layAuthorisation));

        // The same user with a non-empty token, so the second attempt goes through.
        VKSdk.setAccount(new VKAccessToken("vtoken-1", "7", "ivan@vk.example"), user);
        tap(main.findViewById(R.id.btnLoginVK));
        answer(main, Activity.RESULT_OK);
        signedIn(main);
        // The shown name is the first and last name joined by a space.
        assertEquals("Ivan Petrov", text(main, R.id.tvUserName));
        assertEquals(signedInWith("VKontakte"), text(main, R.id.tvLoginMethod));
    }

    @Test
    public void facebookAccountLogsIn() throws Exception {
        // The token and the profile come with the login button's account, so no started activity
        // is answered and the tap alone leads to sign-in.
        LoginButton.setAccount(new AccessToken("ftoken-1", "f1"), new Profile("f1", "Olga Fb", null));
        Activity main = openCloud();
        // The button is hidden on this screen; its click is what a shown one would do.
        tap(main.findViewById(R.id.btnLoginFB));
        signedIn(main);
        assertEquals("Olga Fb", text(main, R.id.tvUserName));
        assertEquals(signedInWith("Facebook"), text(main, R.id.tvLoginMethod));
    }

    private static String loginError(String causer) {
        // Builds the expected toast text from the same error pattern, with the provider name as
        // the cause.
        return Phrase.from(s(R.string.loggin_error_message)).put("causer", causer).format().toString();
    }

    @Test
    public void cancelledSignInLeavesTheUserLoggedOut() throws Exception {
        Activity main = openCloud();
        tap(main.findViewById(R.id.btnLoginGP));
        answer(main, Activity.RESULT_CANCELED);
        // A cancelled result shows this toast at once, so it is checked with no wait.
        assertEquals(loginError("Google"), ShadowToast.getTextOfLatestToast());

        tap(main.findViewById(R.id.btnLoginVK));
        answer(main, Activity.RESULT_CANCELED);
        assertEquals(loginError("VKontakte"), ShadowToast.getTextOfLatestToast());

        assertTrue(visible(main, R.id.layAuthorisation));
        assertFalse(visible(main, R.id.layUserInfo));
        // No refresh token was stored: the preference still reads its empty default.
        assertEquals("", App.getInstance().getPreferences().load("prefAxxonCloudRefreshToken", ""));
    }

    @Test
    public void registeredAccountLogsIn() throws Exception {
        Activity main = openCloud();
        tap(main.findViewById(R.id.btnRegister));
        assertTrue(shown(main) instanceof CloudRegisterFragment);
        EditText login = main.findViewById(R.id.etLogin), password = main.findViewById(R.id.etPassword);

        // The e-mail is checked first, then the password's length; neither sends a request.
        login.setText("new.user");
        password.setText("12345");
        tap(main.findViewById(R.id.btnLogin));
        // The login "new.user" fails the e-mail check and gets the only error. The password 12345
        // is also too short but keeps a null error, so validation stops at the first failure.
        assertEquals(s(R.string.invalid_email), String.valueOf(login.getError()));
        assertEquals(null, password.getError());
        login.setText("new.user@mail.example");
        tap(main.findViewById(R.id.btnLogin));
        // With a valid address, the five-character password now fails. Below, 123456 (six
        // characters) passes.
        assertEquals(s(R.string.password_too_short), String.valueOf(password.getError()));

        password.setText("123456");
        tap(main.findViewById(R.id.btnLogin));
        // Registration is confirmed by logging in to the server directly, polled for up to five
        // seconds.
        assertTrue(AppDriver.runUntil(5000, () -> cloudKnows("new.user@mail.example", "123456")));
        // The same account again is refused, and the screen says so.
        tap(main.findViewById(R.id.btnLogin));
        // Registering the same login again is answered with HTTP 409, and the toast text carries
        // that code.
        assertTrue(AppDriver.runUntil(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("409")));
        // Back returns to the sign-in screen, which runs its auth check again, so its fields are
        // used only after the waiter hides.
        main.onBackPressed();
        AppDriver.run(100);
        assertTrue(shown(main) instanceof CloudAuthFragment);
        assertTrue(AppDriver.runUntil(5000, () -> !visible(main, R.id.pbAuthCheckWaiter)));
        ((EditText) main.findViewById(R.id.etLogin)).setText("new.user@mail.example");
        ((EditText) main.findViewById(R.id.etPassword)).setText("123456");
        // Logs in with the new account through the sign-in screen's own fields.
        tap(main.findViewById(R.id.btnLogin));
        signedIn(main);
        assertEquals("new.user@mail.example", text(main, R.id.tvUserName));
    }

    /** Whether the stand-in cloud takes this login (the register screen tells the user nothing). */
    private static boolean cloudKnows(String login, String password) {
        try {
            // Posts to the cloud's /users/login on the same port the app uses.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + AppDriver.standIn().cloud() + "/users/login").openConnection();
            // setDoOutput makes HttpURLConnection send a POST with a body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The credentials are sent as a small JSON object encoded in UTF-8.
            c.getOutputStream().write(("{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}").getBytes("UTF-8"));
            // Only status 200 counts as a known login.
            return c.getResponseCode() == 200;
        } catch (java.io.IOException e) {
            // Any IOException, for example a refused connection, also gives false, so the runUntil
            // poll keeps trying until its timeout.
            return false;
        }
    }
}
