/*
 * Wraps an Otto bus so each post reaches the wrapped bus on the Android main thread. Registration
 * passes straight through, and posts made on other threads are queued to the main looper.
 */
package com.pelrafen.an.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Bus mBus;

    public MainThreadBus(Bus bus) {
        if (bus == null) {
            throw new NullPointerException("bus must not be null");
        }
        mBus = bus;
    }

    public void register(Object obj) {
        mBus.register(obj);
    }

    public void unregister(Object obj) {
        mBus.unregister(obj);
    }

    public void post(final Object event) {
        // On the main thread the event is delivered at once; from any other thread it is delivered
        // later, after post has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mBus.post(event);
        } else {
            mHandler.post(() -> mBus.post(event));
        }
    }
}
