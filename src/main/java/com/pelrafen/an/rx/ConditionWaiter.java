/*
 * Polls a predicate every 50 ms on the Android main thread, passing it the tick count, then emits
 * the first tick that passes and completes.
 */
package com.pelrafen.an.rx;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

public class ConditionWaiter {

    public static Observable<Long> waitFor(Predicate<Long> checker) {
        return Observable.interval(50, 50, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(checker)
                .take(1);
    }
}
