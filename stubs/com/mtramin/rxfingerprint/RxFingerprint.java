// Stand-in for the RxFingerprint library (not served): only what this app calls, written from its callers.
package com.mtramin.rxfingerprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.mtramin.rxfingerprint.data.FingerprintAuthenticationResult;
import com.mtramin.rxfingerprint.data.FingerprintResult;

import io.reactivex.Observable;

/** Fingerprint authentication through Android's FingerprintManager (Android 6 and later). */
@SuppressLint("MissingPermission")
public final class RxFingerprint {

    private RxFingerprint() {
    }

    /** True when the device has a fingerprint sensor and at least one enrolled fingerprint. */
    public static boolean isAvailable(Context context) {
        FingerprintManager manager = manager(context);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * Listens to the sensor while subscribed: each reading is emitted (FAILED, HELP with its text,
     * AUTHENTICATED, which also completes); a sensor error ends with an error.
     */
    public static Observable<FingerprintAuthenticationResult> authenticate(Context context) {
        return Observable.create(emitter -> {
            FingerprintManager manager = manager(context);
            if (manager == null) {
                emitter.onError(new IllegalStateException("Fingerprint authentication is not available"));
                return;
            }
            CancellationSignal cancellation = new CancellationSignal();
            emitter.setCancellable(cancellation::cancel);
            manager.authenticate(null, cancellation, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    emitter.tryOnError(new Exception(String.valueOf(errString)));
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    emitter.onNext(new FingerprintAuthenticationResult(FingerprintResult.HELP, String.valueOf(helpString)));
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    emitter.onNext(new FingerprintAuthenticationResult(FingerprintResult.AUTHENTICATED, null));
                    emitter.onComplete();
                }

                @Override
                public void onAuthenticationFailed() {
                    emitter.onNext(new FingerprintAuthenticationResult(FingerprintResult.FAILED, null));
                }
            }, null);
        });
    }

    private static FingerprintManager manager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }
}
