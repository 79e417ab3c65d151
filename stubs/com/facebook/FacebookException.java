// Stand-in for the Facebook SDK (a sign-in service): hands back the account a test or a run gives it.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
