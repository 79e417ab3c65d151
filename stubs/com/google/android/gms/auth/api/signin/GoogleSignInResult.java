// Stand-in for Google Sign-In (a sign-in service): hands back the account a test or a run gives it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    /** The status of a sign-in with no account given. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /** False (sign-in cancelled) when no account was given. */
    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return new Status(account != null ? Status.SUCCESS : SIGN_IN_CANCELLED);
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
