// Stand-in for the Facebook SDK (a sign-in service): hands back the account a test or a run gives it.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

/**
 * A click signs in as the account set with setAccount (by a test or a run): it becomes the current
 * token and profile and the callback gets onSuccess; with no account the callback gets onCancel.
 * Callbacks come from the main thread's queue.
 */
public class LoginButton extends Button {
    private static volatile AccessToken givenToken;
    private static volatile Profile givenProfile;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(v -> logIn());
    }

    /** The account that login hands back (null token: login is cancelled). */
    public static void setAccount(AccessToken token, Profile profile) {
        givenToken = token;
        givenProfile = profile;
    }

    /** No login screen is opened here, so the fragment that would get its result is not needed. */
    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        AccessToken token = givenToken;
        Profile profile = givenProfile;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (token == null) {
                callback.onCancel();
                return;
            }
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(profile);
            callback.onSuccess(new LoginResult(token));
        });
    }
}
