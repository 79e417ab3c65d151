// Stand-in for the RxFingerprint library (not served): only what this app calls, written from its callers.
package com.mtramin.rxfingerprint.data;

public class FingerprintAuthenticationResult {

    private final FingerprintResult result;
    private final String message;

    public FingerprintAuthenticationResult(FingerprintResult result, String message) {
        this.result = result;
        this.message = message;
    }

    public FingerprintResult getResult() {
        return result;
    }

    /** The sensor's help text for HELP results, else null. */
    public String getMessage() {
        return message;
    }
}
