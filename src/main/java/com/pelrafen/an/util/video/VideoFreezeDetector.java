/*
 * Reports a stall when alive() has not been called for longer than the timeout. start() resets the
 * timer and polls every half timeout. Each poll that finds a stall emits true on the shared
 * subject. stop() ends polling but does not complete the subject, so observers stay subscribed
 * across restarts.
 */
package com.pelrafen.an.util.video;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class VideoFreezeDetector {

    private PublishSubject<Boolean> subject = PublishSubject.create();

    private long freezeTimeout = 10;        // timeout in seconds
    private long lastUpdateTime;

    private Disposable freezeDetection = Disposables.disposed();

    public void start() {
        Timber.d("start");
        alive();
        freezeDetection.dispose();
        // Any earlier poll is disposed first, so repeated start() calls keep a single timer. With
        // a timeout of 10, checks run every 5 s, so a stall is reported 10 to 15 s after the last
        // alive().
        freezeDetection = Observable.interval(freezeTimeout / 2, freezeTimeout / 2, TimeUnit.SECONDS)
                .doOnSubscribe(disposable -> subject.onSubscribe(disposable))
                .map(aLong -> isFreezeDetected())
                .filter(freezeDetected -> freezeDetected)
                .subscribe(freezeDetection -> subject.onNext(freezeDetection),
                        e -> Timber.e(e, "error in freeze detector"));
    }

    public void stop() {
        Timber.d("stop");
        freezeDetection.dispose();
    }

    public void alive() {
        lastUpdateTime = System.currentTimeMillis();
    }

    public PublishSubject<Boolean> observeFreezes() {
        return this.subject;
    }

    private boolean isFreezeDetected() {
        float delta = Math.abs(System.currentTimeMillis() - lastUpdateTime) / 1000f;
        if (delta > freezeTimeout) {
            Timber.w(String.format("CAMERA FREEZE DETECTED: %f sec", delta));
            return true;
        }
        return false;
    }

    public void setFreezeTimeoutSeconds(long sec) {
        freezeTimeout = sec;
    }
}
