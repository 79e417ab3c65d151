// Stand-in for the Facebook SDK (a sign-in service): hands back the account a test or a run gives it.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
