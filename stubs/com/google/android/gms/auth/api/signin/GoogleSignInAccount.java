// Stand-in for Google Sign-In (a sign-in service): hands back the account a test or a run gives it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

/**
 * A signed-in Google account, as a test or a run gives it, with the OAuth token that
 * GoogleAuthUtil.getToken hands out for it.
 */
public final class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final Uri photoUrl;
    private final String token;

    public GoogleSignInAccount(String id, String email, Uri photoUrl, String token) {
        this.id = id;
        this.email = email;
        this.photoUrl = photoUrl;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getToken() {
        return token;
    }
}
