// Stand-in for Google Sign-In (a sign-in service): hands back the account a test or a run gives it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** The token of the signed-in account, if it is that account. */
    public static String getToken(Context context, Account account, String scope) throws IOException {
        GoogleSignInAccount signedIn = GoogleSignInApi.getAccount();
        if (signedIn == null || account == null || !signedIn.getAccount().equals(account) || signedIn.getToken() == null)
            throw new IOException("no token for " + account + " (" + scope + ")");
        return signedIn.getToken();
    }
}
