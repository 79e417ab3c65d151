// Stand-in for the RxFingerprint library (not served): only what this app calls, written from its callers.
package com.mtramin.rxfingerprint.data;

/** What one reading of the fingerprint sensor gave. */
public enum FingerprintResult {
    FAILED, HELP, AUTHENTICATED
}
