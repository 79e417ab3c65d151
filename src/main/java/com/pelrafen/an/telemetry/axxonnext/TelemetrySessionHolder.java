/*
 * Holds one telemetry control session: it acquires it with a shared priority, keeps it alive on a
 * timer and releases it. When the server uses no sessions (anything but AxxonNext 4.0.2 or later),
 * hasSession always reports true and no session request is sent. A failed acquire or lost
 * keep-alive clears the id and posts TelemetryHasSessionEvent with false on the app event bus.
 * setTelemetryId must be called before acquire, release or keepAlive, because each request names
 * that device.
 */
package com.pelrafen.an.telemetry.axxonnext;

import com.pelrafen.an.App;
import com.pelrafen.an.Constants;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.events.axxonnext.TelemetryHasSessionEvent;
import com.pelrafen.an.model.ServerKind;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class TelemetrySessionHolder {

    /**
     * -1 marks no session; FAKE_SESSION_ID only fills the id when the server uses no sessions.
     */
    private static final int EMPTY_SESSION_ID = -1;
    private static final int FAKE_SESSION_ID = 100500;

    private CommonApi.TelemetryNext api;
    private String telemetryId;
    // Session
    private int sessionId = EMPTY_SESSION_ID;

    // Keep Alive
    private Disposable sbnKeepAlive;

    /**
     * Decided once, when the holder is built, from the current client's server kind and version.
     */
    private final boolean isServerUseSessions = serverUseSessions();

    /**
     * Currently active session priority
     */
    private static int sessionPriority = 1;

    // ---------------------------------------------------------------------------------------------
    // Construct
    // ---------------------------------------------------------------------------------------------

    public TelemetrySessionHolder(CommonApi.TelemetryNext api) {
        this.api = api;
    }

    public void setSessionPriority(int priority) {
        // The priority is static, so setting it through any holder changes it for every later
        // acquire in all holders.
        TelemetrySessionHolder.sessionPriority = priority;
    }

    public boolean hasSession() {
        // Always true when the server uses no sessions, whatever the id.
        return !isServerUseSessions || sessionId != EMPTY_SESSION_ID;
    }

    private void setSession(int id) {
        sessionId = id;
    }

    public int getId() {
        return sessionId;
    }

    private static boolean serverUseSessions() {
        return App.getClient().serverKind() == ServerKind.AxxonNext
                && App.getClient().serverInfo().isServerVersionGreaterOrEqualTo("4.0.2");
    }

    // ---------------------------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------------------------

    public Single<Boolean> acquire() {
        if (isServerUseSessions) {
            // A failed request becomes EMPTY_SESSION_ID, so this Single does not error: it emits
            // false and posts the event instead.
            return api.sessionAcquire(telemetryId, sessionPriority)
                    .onErrorReturn(error -> EMPTY_SESSION_ID)
                    .doOnSuccess(sid -> {
                        setSession(sid);
                        if (hasSession()) {
                            Timber.d("ptz: контроль получен, session sessionId=%d", sid);
                            // The keep-alive timer starts right after a session is granted.
                            repeatKeepAlive();
                        } else {
                            Timber.d("ptz: не удалось получить контроль");
                            // Если не удалось получить контроль над телеметрией, предупредим мир...
                            App.getEventBus().post(new TelemetryHasSessionEvent(hasSession()));
                        }
                    })
                    .map(sid -> hasSession());
        } else {
            Timber.d("ptz: контроль типа получен, сервер не поддерживает сессии");
            setSession(FAKE_SESSION_ID);
            return Single.just(true);
        }
    }

    public Single<Boolean> release() {
        stopRepeater(sbnKeepAlive);
        // The keep-alive stops first; the server is only asked when a real session exists, and the
        // id is cleared on the main thread once the server confirms.
        if (hasSession() && isServerUseSessions) {
            return api.sessionRelease(telemetryId, String.valueOf(sessionId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(r -> setSession(EMPTY_SESSION_ID))
                    .flatMap(r -> Single.just(true));
        } else {
            return Single.just(true);
        }
    }

    /**
     * Keep alive
     */
    public void repeatKeepAlive() {
        if (!isServerUseSessions) return;
        if (!hasSession()) return;
        // Guards against a second timer while one is still running.
        if (sbnKeepAlive != null && !sbnKeepAlive.isDisposed()) return;

        // Fires at once, then once every keep-alive period. onErrorReturn turns a failed
        // keep-alive into one false item and ends the stream; the subscriber then treats false as
        // a lost session.
        sbnKeepAlive = Observable
                .interval(0, Constants.Timeouts.telemetrySessionKeepAlive, TimeUnit.SECONDS)
                .flatMap(aLong -> keepAlive().toObservable())
                .doOnSubscribe(sbn -> Timber.d("ptz: start keep alive repeater"))
                .doOnDispose(() -> Timber.d("ptz: stop keep alive repeater"))
                .doOnNext(r -> Timber.d("ptz: keep alive by timer, %d sec",
                        Constants.Timeouts.telemetrySessionKeepAlive))
                .onErrorReturn(error -> false)
                // Если произошла ошибка, значит сессия потеряна...
                .subscribe(ok -> {
                    if (!ok) {
                        Timber.d("ptz: session lost!");
                        stopRepeater(sbnKeepAlive);
                        setSession(EMPTY_SESSION_ID);
                        App.getEventBus().post(new TelemetryHasSessionEvent(ok));
                    }
                });
    }

    public Single<Boolean> keepAlive() {
        if (!isServerUseSessions) return Single.just(true);
        // Runs the request on the IO scheduler; when sessions are unused the method answers true
        // without any request.
        return api.sessionKeepalive(telemetryId, String.valueOf(sessionId))
                .subscribeOn(Schedulers.io());
    }

    public void setTelemetryId(String id) {
        telemetryId = id;
    }

    private void stopRepeater(Disposable sbn) {
        if (sbn != null && !sbn.isDisposed()) {
            sbn.dispose();
        }
    }

    public void stopKeepAlive() {
        stopRepeater(sbnKeepAlive);
    }
}
