/*
 * Drives pan, tilt, zoom and presets of one camera through the client's telemetry API, and only
 * when the real client is exactly AxxonNextClient. init must run first: it binds the API and
 * creates the session holder that every command uses for its session id and keep-alive.
 * checkHasTelemetry then picks the telemetry id and fills moveMode and zoomMode. Before server
 * version 4.3.0.8268 they come from a telemetry info request; from that version on they come from
 * the cached camera and its PTZ config. Moves and zooms run as repeaters that resend the command
 * with a keep-alive each period until a stop call disposes them.
 */
package com.pelrafen.an.telemetry.axxonnext;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;

import com.pelrafen.an.App;
import com.pelrafen.an.Constants;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.axxonnext.AxxonNextClient;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.CameraList;
import com.pelrafen.an.model.axxonnext.CameraTelemetryConfig;
import com.pelrafen.an.telemetry.TelemetryControlAnalysed;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.NotImplementedException;

import timber.log.Timber;

public final class TelemetryControl extends TelemetryControlAnalysed {

    /**
     * Set only by init, and every command goes through it, so calling any other method before init
     * dereferences null.
     */
    private CommonApi.TelemetryNext telemetryApi;
    /**
     * Owns the session id and keep-alive timer; its telemetry id is set by checkHasTelemetry or
     * onRestoreInstanceState and must be set before a session is acquired.
     */
    private TelemetrySessionHolder session;

    // Модель с параметрами телеметрии серверов до 4.3.0.8268
    private CameraTelemetryConfig telemetryConfig = null;

    // Модель с параметрами телеметрии серверов 4.3.0.8268+
    private CameraList.Ptz ptzConfig = null;

    /**
     * Each subscription starts as an already disposed Disposable, so stopping or disposing it
     * before the first command does nothing; sbnMoving and sbnZooming hold the running repeaters,
     * sbnPreset the last preset-go request.
     */
    private Disposable sbnMoving = Disposables.disposed();
    private Disposable sbnZooming = Disposables.disposed();
    private Disposable sbnPreset = Disposables.disposed();
    /**
     * Mode name and step used by the pan/tilt and zoom commands; null means no mode is known, and
     * moveBy, startZoom and the delayed stops then do nothing.
     */
    private CameraTelemetryConfig.MoveMode moveMode = null;
    private CameraTelemetryConfig.MoveMode zoomMode = null;

    /**
     * Bundle keys under which only each mode's name and step are saved; min and max are not kept
     * across a restore.
     */
    private static final String ARG_MOVE_MODE_NAME = "ARG_MOVE_MODE_NAME";
    private static final String ARG_MOVE_MODE_STEP = "ARG_MOVE_MODE_STEP";
    private static final String ARG_ZOOM_MODE_NAME = "ARG_ZOOM_MODE_NAME";
    private static final String ARG_ZOOM_MODE_STEP = "ARG_ZOOM_MODE_STEP";

    public TelemetryControl() {
        super();
    }

    @Override
    public void init(String cameraId) {
        super.init(cameraId);
        AxxonClient client = App.getClient().realClient();
        // The class must match exactly, so a subclass of AxxonNextClient also gets
        // TelemetryMismatchException here and false from checkHasTelemetry.
        if (client.getClass().equals(AxxonNextClient.class)) {
            AxxonNextClient axxonClient = (AxxonNextClient) client;
            telemetryApi = axxonClient.telemetry();
            session = new TelemetrySessionHolder(telemetryApi);
        } else {
            throw new TelemetryMismatchException();
        }
    }

    @Override
    public Single<Boolean> checkHasTelemetry() {
        AxxonClient client = App.getClient().realClient();
        if (!client.getClass().equals(AxxonNextClient.class)) {
            return Single.just(false);
        } else {
            // Servers from 4.3.0.8268 describe PTZ in the camera model; older ones need the
            // telemetry list and info requests.
            if (client.serverInfo().isServerVersionGreaterOrEqualTo("4.3.0.8268")) {
                return checkHasTelemetry2();
            } else {
                return checkHasTelemetry1();
            }
        }
    }

    /**
     * Finds the first telemetry device listed under the camera's parent path and reads its info,
     * emitting hasTelemetry. That ends false when pan or zoom has neither a continuous nor a
     * relative mode; the info is then not stored and the session gets no telemetry id. A null or
     * empty list leaves the Maybe empty, so toSingle signals NoSuchElementException instead of
     * false.
     */
    private Single<Boolean> checkHasTelemetry1() {
        if (cameraId == null || cameraId.isEmpty()) {
            return Single.just(false);
        }
        String parentPath = "";
        try {
            // Takes the path up to the last slash, e.g. "a/b/c" gives "a/b"; without a slash
            // lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException, a subtype
            // of the exception caught below.
            parentPath = cameraId.substring(0, cameraId.lastIndexOf("/"));
        } catch (IndexOutOfBoundsException e) {
            return Single.just(false);
        }

        return telemetryApi.list(parentPath)
                .filter(ids -> ids != null && ids.length > 0)
                .toSingle()
                .flatMap(ids -> Single.just(ids[0]))
                .doOnSuccess(id -> telemetryId = id)
                .flatMap(id -> telemetryApi.info(id))
                .doOnSuccess(info -> {
                    Timber.d("ptz: есть PTZ");
                    // Passes the stored PTZ moving speed preference, or its default, to the info
                    // before any mode is read from it.
                    info.calculateSteps(
                            App.getInstance().getPreferences().load("prefPtzMovingSpeed", Prefs.defaultPtzMovingSpeed)
                    );
                    hasTelemetry = true;
                    // pan
                    if (info.hasContinuousMovingMode()) {
                        moveMode = info.degrees.pan.continuous;
                    } else if (info.hasRelativeMovingMode()) {
                        moveMode = info.degrees.pan.relative;
                    } else {
                        hasTelemetry = false;
                    }
                    // zoom
                    if (info.hasContinuousZoomMode()) {
                        zoomMode = info.degrees.zoom.continuous;
                    } else if (info.hasRelativeZoomMode()) {
                        zoomMode = info.degrees.zoom.relative;
                    } else {
                        hasTelemetry = false;
                    }
                    if (hasTelemetry) {
                        telemetryConfig = info;
                        session.setTelemetryId(telemetryId);
                    }
                })
                .map(tmap -> hasTelemetry);
    }

    /**
     * Builds both modes locally from the camera's PTZ config, each with range -1..1 and step 50,
     * preferring continuous over relative. Runs synchronously and returns false only when the
     * camera is not found or has no telemetry id.
     */
    private Single<Boolean> checkHasTelemetry2() {
        AxxonNextClient axxonClient = (AxxonNextClient) App.getClient().realClient();
        // Проверяем это камера
        Camera c = axxonClient.cameraById(cameraId);
        if (c != null && StringUtils.isNotEmpty(c.telemetryId)) {
            hasTelemetry = true;
            telemetryId = c.telemetryId;
            session.setTelemetryId(telemetryId);
            ptzConfig = axxonClient.getPtzConfig2(cameraId);

            // create model for moveMode
            moveMode = new CameraTelemetryConfig.MoveMode();
            moveMode.min = -1;
            moveMode.max =  1;
            // These servers are past 4.1.1.7323, so startZoom sends this step as "0.5" or "-0.5".
            moveMode.step = 50;
            if (ptzConfig.move.isContinous) {
                moveMode.setName("continuous");
            } else if (ptzConfig.move.isRelative) {
                moveMode.setName("relative");
            } else {
                hasTelemetry = false;
            }

            // create model for zoomMode
            zoomMode = new CameraTelemetryConfig.MoveMode();
            zoomMode.min = -1;
            zoomMode.max =  1;
            zoomMode.step = 50;
            if (ptzConfig.zoom.isContinous) {
                zoomMode.setName("continuous");
            } else if (ptzConfig.zoom.isRelative) {
                zoomMode.setName("relative");
            } else {
                hasTelemetry = false;
            }
        } else {
            return Single.just(false);
        }
        // TODO: схлопнуть проверку телеметрии и проверку сессии ?
        return Single.just(true);
    }

    @Override
    public Single<Boolean> acquireSession() {
        // No session is requested without telemetry, nor when one already exists or the server
        // uses no sessions, since hasSession is then true.
        if (!hasTelemetry) return Single.just(false);
        if (session.hasSession()) {
            return Single.just(true);
        }
        return session.acquire();
    }

    @Override
    public Single<Boolean> release() {
        Timber.d("ptz: release session...");
        // Both the move and zoom repeaters are stopped here.
        stopRepeater(sbnMoving);
        stopRepeater(sbnZooming);
        // The holder also stops its own keep-alive timer before asking the server to release.
        return session.release();
    }

    @Override
    public void setSessionPriority(int priority) {
        session.setSessionPriority(priority);
    }

    /**
     * Each call replaces the running move repeater, so only the latest direction keeps being
     * resent.
     */
    @Override
    public void moveBy(float x, float y) {
        super.moveBy(x, y);
        if (moveMode == null) return;
        Timber.d("ptz: start moving");

        stopRepeater(sbnMoving);

        String stepX;
        String stepY;
        // From 4.1.1.7323 the server takes the raw fractions; older servers need integer steps,
        // e.g. step 50 with x = 0.4 gives round(20.0) = "20" and x = -1 gives "-50".
        if (App.getClient().serverInfo().isServerVersionGreaterOrEqualTo("4.1.1.7323")) {
            stepX = String.valueOf(x);
            stepY = String.valueOf(y);
        } else {
            stepX = String.valueOf(Math.round(moveMode.step * x));
            stepY = String.valueOf(Math.round(moveMode.step * y));
        }

        // The request is built once but runs again on every repeater tick, so the camera keeps
        // moving for as long as the repeater lives.
        Single<Boolean> obs = telemetryApi.movePanTilt(
                telemetryId, session.getId(), moveMode.getName(), stepX, stepY)
                    .map(body -> true);

        sbnMoving = makeRepeater(obs).subscribe(
                ok -> {
                    Timber.d("ptz: move by x=%.2f, y=%.2f", x, y);
                },
                err -> {
                    showError(err);
                    Timber.e("ptz: move by error");
                }
        );
    }

    @Override
    public void stopMoving() {
        // Waits 500 ms, then stops the repeater and sends a zero move; on success the holder's own
        // keep-alive timer is restarted, because the repeater had stopped it. moveMode is read
        // when the timer fires, so if it is null by then, toSingle fails with
        // NoSuchElementException, which goes to showError.
        Single.timer(500, TimeUnit.MILLISECONDS)
                .filter(aLong -> moveMode != null)
                .toSingle()
                .doOnSuccess(aLong -> {
                    Timber.d("ptz: stop moving");
                    stopRepeater(sbnMoving);
                })
                .flatMap(aLong -> telemetryApi.movePanTilt(
                                telemetryId, session.getId(), moveMode.getName(), "0", "0")
                        )
                .subscribe(
                        ok -> session.repeatKeepAlive(),
                        err -> showError(err)
                );
    }

    @Override
    protected void startZoom(int direction) {
        super.startZoom(direction);
        if (zoomMode == null) return;

        App.getAnalytics().telemetry("zoom");
        // Only the sign of direction counts: with step 50, direction 3 gives 50, -2 gives -50 and
        // 0 gives 0.
        int step = zoomMode.step * Math.round(Math.signum(direction));

        stopRepeater(sbnZooming);

        String stepZ;
        // Servers from 4.1.1.7323 take hundredths, so 50 is sent as "0.5" and -50 as "-0.5"; older
        // ones get "50" as is.
        if (App.getClient().serverInfo().isServerVersionGreaterOrEqualTo("4.1.1.7323")) {
            stepZ = String.valueOf(step / 100f);
        } else {
            stepZ = String.valueOf(step);
        }

        Single<Boolean> obs = telemetryApi.zoomStart(telemetryId, session.getId(), zoomMode.getName(), stepZ)
                .map(r -> true);

        sbnZooming = makeRepeater(obs).subscribe(
                ok -> {
                    // TODO: кэшировать последние +- значения и показать в логе только изменение
                    Timber.d("ptz: zoom by %d", step);
                },
                err -> showError(err)
        );
    }

    @Override
    public void stopZoom() {
        // Same delayed stop as stopMoving, but the zoom is ended with zoomStop rather than a zero
        // step.
        Single.timer(500, TimeUnit.MILLISECONDS)
                .filter(aLong -> zoomMode != null)
                .toSingle()
                .doOnSuccess(aLong -> {
                    Timber.d("ptz: stop zoom");
                    stopRepeater(sbnZooming);
                })
                .flatMap(aLong -> telemetryApi.zoomStop(
                                telemetryId, session.getId(), zoomMode.getName())
                )
                .subscribe(
                        ok -> session.repeatKeepAlive(),
                        err -> showError(err)
                );
    }

    /**
     * Disposes only a live subscription; null and already disposed ones are left alone.
     */
    private void stopRepeater(Disposable sbn) {
        if (sbn != null && !sbn.isDisposed()) {
            sbn.dispose();
        }
    }

    /**
     * Repeater для команд движения, зума
     * TODO: кандидаты на реализацию более общих вещей в TelemetryControlBase
     * @param origin Single с телеметрической командой
     */
    private Observable<Boolean> makeRepeater(Single<Boolean> origin) {
        // interval fires at once and then once every keep-alive period; each tick first sends a
        // keep-alive, waits 50 ms and then resends the command. On subscribe the holder's
        // standalone keep-alive timer is stopped because these ticks take its place. An error
        // resubscribes the whole chain up to five times before it reaches the subscriber's error
        // handler.
        return Observable
                .interval(0, Constants.Timeouts.telemetrySessionKeepAlive, TimeUnit.SECONDS)
                .doOnSubscribe(sbn -> session.stopKeepAlive())
                .flatMap(aLong -> session.keepAlive().toObservable())
                .delay(50, TimeUnit.MILLISECONDS)
                .flatMap(event -> origin.toObservable())
                .retry(5);
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        throw new NotImplementedException("");
    }

    /**
     *
     * @return first is ID, second is Name
     */
    @Override
    public Single<SparseArray<String>> getPresets() {
        // A null map gives an empty SparseArray; otherwise each preset id keys its name. Needs
        // telemetryId to be set but acquires no session.
        return telemetryApi.presetInfo(telemetryId)
                .map(stringStringMap -> {
                    // Чтобы спокойно пройти по итемам в цикле
                    SparseArray<String> result = new SparseArray<>();
                    if (stringStringMap != null) {
                        for (Integer presetId : stringStringMap.keySet()) {
                            result.append(presetId, stringStringMap.get(presetId));
                        }
                    }
                    return result;
                });
    }

    @Override
    public void presetGo(Integer id) {
        super.presetGo(id);
        Timber.d("ptz: go to preset %d...", id);
        // Cancels an earlier preset request still in flight, so only the latest preset is pursued.
        sbnPreset.dispose();
        // When no session is obtained the filter completes empty and toSingle fails with
        // NoSuchElementException, which reaches showError; presetRemove and presetUpdate return
        // that same failure to their caller.
        sbnPreset = acquireSession()
                .filter(ok -> ok)
                .toSingle()
                .flatMap(ok -> telemetryApi.presetGo(telemetryId, session.getId(), id))
                .subscribe(
                        s -> { /* ok */},
                        e -> showError(e)
                );
    }

    @Override
    public Single<ResponseBody> presetRemove(int id) {
        super.presetRemove(id);
        Timber.d("ptz: remove preset %d...", id);
        return acquireSession()
                .filter(ok -> ok)
                .toSingle()
                .flatMap(ok -> telemetryApi.presetRemove(telemetryId, session.getId(), id));
    }

    @Override
    public Single<ResponseBody> presetUpdate(int presetId, String presetName) {
        super.presetUpdate(presetId, presetName);
        Timber.d("ptz: update preset %d...", presetId);
        return acquireSession()
                .filter(ok -> ok)
                .toSingle()
                .flatMap(ok -> telemetryApi.presetSet(telemetryId, session.getId(), presetName, presetId));
    }

    @Override
    public boolean moveToPoint(PointF point) {
        super.moveToPoint(point);
        // Returns true as soon as the request is started, not when the camera has moved; request
        // errors only reach showError.
        if (point != null && hasFeature(Feature.pointMove)) {
            Timber.d("ptz: moveToPoint %s", point.toString());
            acquireSession()
                    .filter(ok -> ok)
                    .toSingle()
                    .flatMap(ok -> telemetryApi.moveToPoint(telemetryId, session.getId(),
                            point.x, point.y))
                    .subscribe(
                            s -> { /* ok */},
                            e -> showError(e)
                    );
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean zoomArea(RectF area) {
        super.zoomArea(area);
        if (area != null && hasFeature(Feature.areaZoom)) {
            // Read now, so later changes to area do not alter the request; the server gets the
            // width and height rather than the right and bottom edges.
            final float left = area.left;
            final float top = area.top;
            final float width = area.width();
            final float height = area.height();
            acquireSession()
                    .filter(ok -> ok)
                    .toSingle()
                    .flatMap(ok -> telemetryApi.zoomArea(telemetryId, session.getId(),
                            left, top, width, height))
                    .subscribe(
                            s -> { /* ok */},
                            e -> showError(e)
                    );
            // Reports whether a session exists at the moment of the call, which can be before an
            // asynchronous acquisition has finished.
            return session.hasSession();
        } else {
            return false;
        }
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // The pre-4.3.0.8268 config lists features as strings matched against the enum name. With
        // the newer config four features map to PTZ flags and any other is false. With neither
        // config loaded every feature is false.
        if (telemetryConfig != null) {
            return (telemetryConfig.feature != null)
                    && telemetryConfig.feature.contains(feature.name());
        }
        if (ptzConfig != null) {
            switch (feature) {
                case pointMove:
                    return ptzConfig.pointMove;
                case areaZoom:
                    return ptzConfig.areaZoom;
                case autoIris:
                    return ptzConfig.iris.isAuto;
                case autoFocus:
                    return ptzConfig.focus.isAuto;
                default: return false;
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (moveMode != null) {
            outState.putString(ARG_MOVE_MODE_NAME, moveMode.getName());
            outState.putInt(ARG_MOVE_MODE_STEP, moveMode.step);
        }
        if (zoomMode != null) {
            outState.putString(ARG_ZOOM_MODE_NAME, zoomMode.getName());
            outState.putInt(ARG_ZOOM_MODE_STEP, zoomMode.step);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Hands the current telemetryId to the holder so later session calls target the same
        // device.
        session.setTelemetryId(telemetryId);
        if (savedInstanceState != null
                && savedInstanceState.containsKey(ARG_MOVE_MODE_NAME)
                && savedInstanceState.containsKey(ARG_MOVE_MODE_STEP)) {
            // Restored modes carry only name and step, which is all that moveBy, startZoom and the
            // stops read from them.
            moveMode = new CameraTelemetryConfig.MoveMode();
            moveMode.setName(savedInstanceState.getString(ARG_MOVE_MODE_NAME));
            moveMode.step = savedInstanceState.getInt(ARG_MOVE_MODE_STEP);
        }
        if (savedInstanceState != null
                && savedInstanceState.containsKey(ARG_ZOOM_MODE_NAME)
                && savedInstanceState.containsKey(ARG_ZOOM_MODE_STEP)) {
            zoomMode = new CameraTelemetryConfig.MoveMode();
            zoomMode.setName(savedInstanceState.getString(ARG_ZOOM_MODE_NAME));
            zoomMode.step = savedInstanceState.getInt(ARG_ZOOM_MODE_STEP);
        }
    }
}
