/*
 * Polls the client's testConnection on a timer and publishes connection changes, plus STARTED and
 * STOPPED, on a PublishSubject. hasConnection starts true and only changes are emitted, so the
 * first failed test sends DISCONNECTED. init must supply a client; until then every tick is
 * skipped.
 */
package com.pelrafen.an.util;

import com.pelrafen.an.api.AxxonClient;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ConnectivityManager {

    public enum State {
        CONNECTED, DISCONNECTED, STARTED, STOPPED
    }

    private final int defaultInterval = 10;

    private int interval = defaultInterval;
    private boolean hasConnection = true;
    private AxxonClient client;
    /**
     * Starts disposed so the first start() passes its guard.
     */
    private Disposable monitoring = Disposables.disposed();
    private PublishSubject<State> monitoringSubj = PublishSubject.create();

    public ConnectivityManager() {}

    public void init(AxxonClient client) {
        Timber.d("init");
        this.client = client;
    }

    public void start() {
        if (!monitoring.isDisposed()) {
            return;
        }

        Timber.d("start");

        internalStart();

        monitoringSubj.onNext(State.STARTED);
        // The subject does not replay, so a known lost connection is re-sent right after STARTED.
        if (!hasConnection) {
            indicate();
        }
    }

    public void stop() {
        Timber.d("stop");

        internalStop();
        monitoringSubj.onNext(State.STOPPED);
    }

    public void indicate() {
        monitoringSubj.onNext(hasConnection ? State.CONNECTED : State.DISCONNECTED);
    }

    public PublishSubject<State> getMonitoringSubject() {
        return monitoringSubj;
    }

    private void internalStart() {
        internalStop();
        monitoring = Observable.interval(interval, TimeUnit.SECONDS)
            .filter(l -> client != null)
            .doOnNext(l -> Timber.d("test connection"))
            .flatMap(l -> client.testConnection()
                    .map(it -> true)
                    .onErrorReturnItem(false)
                    .toObservable()
            )
            .filter(it -> it != hasConnection)
            .subscribe(currentState -> {
                hasConnection = currentState;
                monitoringSubj.onNext(hasConnection ? State.CONNECTED : State.DISCONNECTED);
                correctDelay();
            }, (err) -> Timber.e(err));
    }

    private void internalStop() {
        monitoring.dispose();
    }

    private void correctDelay() {
        internalStop();
        // Example: after DISCONNECTED the timer restarts at 3 s, and a later successful test
        // switches it back to 10 s. Each restart waits a full new interval before the next test.
        interval = hasConnection ? defaultInterval : 3;
        internalStart();
    }
}
