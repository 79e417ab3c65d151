// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.model.VKApiUserFull;

/**
 * Signs in as the account set with setAccount (by a test or a run); with none, sign-in is
 * cancelled.
 */
public final class VKSdk {
    private static volatile VKAccessToken givenToken;
    private static volatile VKApiUserFull givenUser;
    private static volatile VKAccessToken currentToken;

    private VKSdk() {
    }

    /** The account that sign-in hands back: its token and its user (null: no account). */
    public static void setAccount(VKAccessToken token, VKApiUserFull user) {
        givenToken = token;
        givenUser = user;
    }

    static VKAccessToken getAccount() {
        return givenToken;
    }

    public static void initialize(Context context) {
    }

    /** initialize takes no app id of its own here. */
    public static boolean isCustomInitialize() {
        return false;
    }

    /** The signed-in user, for the API's users().get. */
    public static VKApiUserFull getCurrentUser() {
        return currentToken != null ? givenUser : null;
    }

    /** Completes a sign-in started with VKServiceActivity; false for other request codes. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VKServiceActivity.VKServiceType.Authorization.getOuterCode()) return false;
        VKAccessToken token = givenToken;
        if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onError(new VKError(VKError.VK_CANCELED));
            return true;
        }
        VKAccessToken old = currentToken;
        currentToken = token;
        for (VKAccessTokenTracker tracker : VKAccessTokenTracker.TRACKING) tracker.onVKAccessTokenChanged(old, token);
        callback.onResult(token);
        return true;
    }
}
