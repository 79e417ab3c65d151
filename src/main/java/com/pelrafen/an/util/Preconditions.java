package com.pelrafen.an.util;

import android.os.Looper;

/**
 * Fail-fast checks of arguments and state; each throws at once instead of letting a bad value
 * travel on.
 */
public class Preconditions {

    private Preconditions() {
    }

    /**
     * Throws IllegalStateException with the message when the condition is false.
     */
    public static void checkIsTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * Throws IllegalStateException when called from any thread but the main (UI) one.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must be called from the main thread, not from "
                    + Thread.currentThread().getName());
        }
    }
}
