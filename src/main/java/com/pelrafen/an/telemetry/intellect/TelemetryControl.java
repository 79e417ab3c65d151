/*
 * Drives pan, tilt, zoom and preset commands for one camera on an Intellect server. init binds the
 * telemetry API only when the real client is exactly an IntellectClient. checkHasTelemetry finds
 * the camera entity, stores it and works out a speed step; until it succeeds, hasTelemetry stays
 * false and commands send nothing. Continuous moves and zooms go through Repeater, which
 * subscribes to the same request again after each reply until stopped. Preset jumps, point moves
 * and area zoom make one request each and show failures on the main thread; preset update and
 * removal always return an error.
 */
package com.pelrafen.an.telemetry.intellect;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.pelrafen.an.App;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.model.intellect.Entity;
import com.pelrafen.an.model.intellect.Metadata;
import com.pelrafen.an.telemetry.TelemetryControlAnalysed;
import com.pelrafen.an.telemetry.TelemetryControlBase;
import com.pelrafen.an.util.Prefs;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import okhttp3.ResponseBody;

import timber.log.Timber;

public final class TelemetryControl extends TelemetryControlAnalysed {

    /**
     * Set in init and used by every command; it stays null until init has run.
     */
    protected CommonApi.TelemetryIntellect api;
    /**
     * Entity found by checkHasTelemetry; each request is sent for this camera.
     */
    private Entity camera;
    private Disposable moving;
    /**
     * Speed step from 1 to 10, taken from the stored preference when the camera is found.
     */
    private int speed;
    private Repeater repeater = new Repeater();

    @Override
    public void init(String cameraId) {
        super.init(cameraId);
        AxxonClient client = App.getClient().realClient();
        // Compares the exact class, so any other client type, subclasses included, throws here.
        if (!client.getClass().equals(IntellectClient.class))
            throw new TelemetryControlBase.TelemetryMismatchException();
        api = ((IntellectClient) client).telemetry();
    }

    @Override
    public Single<Boolean> checkHasTelemetry() {
        AxxonClient client = App.getClient().realClient();
        // Unlike init, a client of another type just reports no telemetry instead of throwing.
        if (!client.getClass().equals(IntellectClient.class))
            return Single.just(false);
        // first() takes only the first object with this id and a telemetry id, so the side effects
        // below run at most once; when no object matches, first(false) emits false.
        return ((IntellectClient) client).objects()
            .filter(it -> it.id.equals(cameraId))
            .filter(it -> it.telemetryId != null)
            .doOnNext(it -> {
                hasTelemetry = true;
                camera = it;
                speed = App.getInstance().getPreferences().load("prefPtzMovingSpeed", Prefs.defaultPtzMovingSpeed);
                // Drops the ones digit, divides by ten, then clamps: 47 gives (47 - 7) / 10 = 4, 5
                // gives 0 and becomes 1, 150 gives 15 and becomes 10.
                speed = Math.max(1, Math.min(10, (speed - (speed % 10)) / 10));
            })
            .map(it -> true)
            .first(false);
    }

    @Override
    public void moveBy(float pan, float tilt) {
        super.moveBy(pan, tilt);
        if (!hasTelemetry)
            return;

        Timber.d("ptz: repeated moving, pan=%f, tilt=%f", pan, tilt);
        Single<ResponseBody> single;
        // Only the dominant axis moves: with speed 4, pan 0.6 and tilt -0.3, pan wins and
        // round(2.4) = 2 is sent as moveRight. A tie goes to tilt.
        if (Math.abs(pan) > Math.abs(tilt)) {
            int value = Math.abs(Math.round(speed * pan));
            single = (pan > 0) ? api.moveRight(camera, value) : api.moveLeft(camera, value);
        } else {
            int value = Math.abs(Math.round(speed * tilt));
            single = (tilt > 0) ? api.moveUp(camera, value) : api.moveDown(camera, value);
        }
        // start stops any running repeat first, so a new direction replaces the old one.
        repeater.start(single);
    }

    @Override
    public void moveTo(float pan, float tilt) {
        super.moveTo(pan, tilt);
    }

    @Override
    public void stopMoving() {
        Timber.d("ptz: stop moving");
        // Move and zoom share one Repeater, so this also ends a running zoom, and stopZoom ends a
        // move.
        repeater.stop();
    }

    @Override
    protected void startZoom(int zoomDirection) {
        super.startZoom(zoomDirection);
        // As in moveBy, nothing is sent until the telemetry check has found the camera.
        if (!hasTelemetry)
            return;
        // Zoom always uses the full speed step; its direction comes only from the sign.
        repeater.start((zoomDirection > 0) ? api.zoomIn(camera, speed) : api.zoomOut(camera, speed));
    }

    @Override
    public void stopZoom() {
        Timber.d("ptz: stop zooming");
        repeater.stop();
    }

    @Override
    public Single<SparseArray<String>> getPresets() {
        // The list is built when a subscriber arrives and is empty without telemetry. A
        // non-numeric preset id makes parseInt throw, and Single.create delivers that as an error.
        return Single.create(it -> {
            SparseArray<String> result = new SparseArray<>();
            if (hasTelemetry)
                for (Metadata.Preset preset : camera.presets)
                    result.append(Integer.parseInt(preset.id), preset.name);
            it.onSuccess(result);
        });
    }

    @Override
    public void presetGo(Integer id) {
        super.presetGo(id);
        Timber.d("ptz: go to preset %d", id);
        if (!hasTelemetry)
            return;
        // The reply is ignored; only a failure is acted on, by showing it on the main thread.
        api.presetGo(camera, speed, id).observeOn(AndroidSchedulers.mainThread()).subscribe(it -> {}, e -> showError(e));
    }

    @Override
    public Single<ResponseBody> presetUpdate(int id, String name) {
        super.presetUpdate(id, name);
        // The superclass call still runs before the error is returned.
        return Single.error(new UnsupportedOperationException("this method not supported by server"));
    }

    @Override
    public Single<ResponseBody> presetRemove(int id) {
        super.presetRemove(id);
        return Single.error(new UnsupportedOperationException("this method not supported by server"));
    }

    @Override
    public boolean moveToPoint(PointF point) {
        super.moveToPoint(point);
        if ((point == null) || !hasTelemetry)
            return false;

        Timber.d("ptz: moveToPoint %s", point.toString());
        // The point's x and y are passed on unchanged, together with the speed step.
        api.moveToPoint(camera, speed, point.x, point.y).observeOn(AndroidSchedulers.mainThread()).subscribe(it -> {}, e -> showError(e));
        return true;
    }

    @Override
    public boolean zoomArea(RectF rect) {
        super.zoomArea(rect);
        if ((rect == null) || !hasTelemetry)
            return false;

        // The server receives the top-left corner plus the size, not the right and bottom edges.
        float x = rect.left;
        float y = rect.top;
        float width = rect.width();
        float height = rect.height();

        Timber.d("ptz: zoomArea %f %f", x, y);
        api.zoomArea(camera, speed, x, y, width, height).observeOn(AndroidSchedulers.mainThread()).subscribe(it -> {}, e -> showError(e));
        return true;
    }

    @Override
    public Single<Boolean> acquireSession() {
        // No session is needed, so this succeeds at once.
        return Single.just(true);
    }

    @Override
    public Single<Boolean> release() {
        // Ends any running move or zoom repeat; the result is always true.
        stopMoving();
        return Single.just(true);
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // Reports no optional feature of any kind.
        return false;
    }

    /**
     * Keeps sending one request in a loop while repeat is true; only one loop runs at a time
     * because start calls stop first.
     */
    private class Repeater {

        private boolean repeat = false;
        /**
         * Starts out disposed, so calling stop before any start does nothing harmful.
         */
        private Disposable repeated = Disposables.disposed();

        public void start(Single<ResponseBody> single) {
            stop();
            Timber.d("ptz: repeat started");
            repeat = true;
            // A failure is shown and then mapped to an empty string, like a success, so one failed
            // request does not end the loop.
            recursive(single.observeOn(AndroidSchedulers.mainThread()).doOnError(e -> showError(e)).map(it -> "").onErrorReturnItem(""));
        }

        public void stop() {
            Timber.d("ptz: repeat stopped");
            repeat = false;
            // Disposing cancels the current subscription, and the false flag drops any reply that
            // still arrives.
            repeated.dispose();
        }

        private void recursive(Single<String> single) {
            // Each reply that passes the filter subscribes to the same Single again; once repeat
            // is false the filter drops the reply and the chain ends.
            repeated = single.filter(it -> repeat).subscribe(it -> {
                Timber.d("ptz: repeat iteration");
                recursive(single);
            });
        }

    }

}
