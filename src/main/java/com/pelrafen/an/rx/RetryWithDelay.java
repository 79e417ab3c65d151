/*
 * Used as a retry handler: each upstream error becomes a timer that triggers a resubscription
 * after a fixed delay. Once the error count reaches the limit, the error is passed on instead.
 */
package com.pelrafen.an.rx;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {

    private final int maxRetries;
    private final int retryDelay;
    /**
     * Counts the errors seen by this instance and is never reset, so reusing one instance across
     * subscriptions shares a single retry budget.
     */
    private int retryCount;
    private TimeUnit timeUnit;

    public RetryWithDelay(final int maxRetries, final int retryDelay, final TimeUnit timeUnit) {
        this.maxRetries = maxRetries;
        this.retryDelay = retryDelay;
        this.retryCount = 0;
        this.timeUnit = timeUnit;
    }

    @Override
    public Observable<?> apply(@NonNull Observable<? extends Throwable> observable) throws Exception {

        return observable
                .flatMap(new Function<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> apply(@NonNull Throwable throwable) throws Exception {
                        // The pre-increment makes maxRetries count attempts, not retries: with
                        // maxRetries 3, errors one and two are retried and the third is passed on.
                        if (++retryCount < maxRetries) {
                            // When this Observable calls onNext, the original
                            // Observable will be retried (i.e. re-subscribed).
                            return Observable.timer(retryDelay, timeUnit);
                        }

                        // Max retries hit. Just pass the error along.
                        return Observable.error(throwable);
                    }
                });
    }
}
