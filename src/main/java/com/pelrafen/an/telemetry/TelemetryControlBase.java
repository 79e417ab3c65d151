/*
 * Defines the camera telemetry contract for pan, zoom, presets, area actions and sessions. It also
 * holds shared state: the camera id, the telemetry id and whether telemetry is available. make
 * picks the implementation for the connected server kind and otherwise returns a placeholder that
 * reports no telemetry. Callers set the camera with init and save and restore the telemetry id and
 * flag across Android state saves, while errors reach an optional listener through showError.
 */
package com.pelrafen.an.telemetry;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;

import com.pelrafen.an.App;
import com.pelrafen.an.telemetry.axxonnext.TelemetryControl;

import io.reactivex.Single;

import okhttp3.ResponseBody;

public abstract class TelemetryControlBase {

    /**
     * Bundle keys used by both onSaveInstanceState and onRestoreInstanceState, so a value saved
     * under one is read back under the same one.
     */
    private static final String ARG_TELEMETRY_ID = "ARG_TELEMETRY_ID";
    private static final String ARG_HAS_TELEMETRY = "ARG_HAS_TELEMETRY";
    protected boolean hasTelemetry = false;
    protected String telemetryId;
    protected String cameraId;
    private ErrorListener errorListener;

    /**
     * With no client, or with a server kind the switch does not list, control falls through to the
     * placeholder.
     */
    public static TelemetryControlBase make() {
        if (App.hasClient())
            switch (App.getClient().serverKind()) {
                case AxxonNext:
                    return new TelemetryControl();
                case Intellect:
                    return new com.pelrafen.an.telemetry.intellect.TelemetryControl();
            }
        // The placeholder answers false to session and feature checks, gives an empty preset list
        // and ignores motion. It fails preset edits with an error Single, so callers can see that
        // nothing was done.
        return new TelemetryControlBase() {
            @Override
            public Single<Boolean> checkHasTelemetry() {
                return Single.just(false);
            }

            @Override
            public Single<Boolean> acquireSession() {
                return Single.just(false);
            }

            @Override
            public Single<Boolean> release() {
                return Single.just(false);
            }

            @Override
            public void moveBy(float x, float y) {

            }

            @Override
            public void moveTo(float x, float y) {

            }

            @Override
            public void stopMoving() {

            }

            @Override
            public void stopZoom() {

            }

            @Override
            protected void startZoom(int direction) {

            }

            @Override
            public Single<SparseArray<String>> getPresets() {
                return Single.just(new SparseArray<String>());
            }

            @Override
            public void presetGo(Integer i) {

            }

            @Override
            public Single<ResponseBody> presetUpdate(int preset, String name) {
                return Single.error(new Exception("placeholder telemetry called"));
            }

            @Override
            public Single<ResponseBody> presetRemove(int preset) {
                return Single.error(new Exception("placeholder telemetry called"));
            }

            @Override
            public boolean hasFeature(Feature autoIris) {
                return false;
            }

            @Override
            public boolean moveToPoint(PointF moveToRect) {
                return false;
            }

            @Override
            public boolean zoomArea(RectF zoomToRect) {
                return false;
            }
        };
    }

    /**
     * Only stores the camera id and leaves telemetryId and hasTelemetry unchanged.
     */
    public void init(String cameraId) {
        this.cameraId = cameraId;
    }


    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_TELEMETRY_ID, telemetryId);
        outState.putBoolean(ARG_HAS_TELEMETRY, hasTelemetry);
    }

    /**
     * A null bundle leaves both fields unchanged. A missing id key keeps the current telemetryId,
     * while a missing flag resets hasTelemetry to false.
     */
    public void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            telemetryId = state.getString(ARG_TELEMETRY_ID, telemetryId);
            hasTelemetry = state.getBoolean(ARG_HAS_TELEMETRY, false);
        }
    }

    public boolean isHasTelemetry() {
        return hasTelemetry;
    }

    public abstract Single<Boolean> checkHasTelemetry();

    public abstract Single<Boolean> acquireSession();

    public abstract Single<Boolean> release();

    public abstract void moveBy(float x, float y);

    public abstract void moveTo(float x, float y);

    public abstract void stopMoving();

    public abstract void stopZoom();

    protected abstract void startZoom(int direction);

    /**
     * These two wrappers pass 1 for zoom in and -1 for zoom out to startZoom.
     */
    public void startZoomIn() {
        startZoom(1);
    }

    public void startZoomOut() {
        startZoom(-1);
    }

    public abstract Single<SparseArray<String>> getPresets();

    public abstract void presetGo(Integer i);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void setSessionPriority(int priority) {
    }

    public abstract Single<ResponseBody> presetUpdate(int preset, String name);

    public abstract Single<ResponseBody> presetRemove(int preset);

    public abstract boolean hasFeature(Feature autoIris);

    public abstract boolean moveToPoint(PointF moveToRect);

    public abstract boolean zoomArea(RectF zoomToRect);

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Errors are dropped when no listener is set.
     */
    protected void showError(Throwable throwable ) {
        if (errorListener != null)
            errorListener.onTelemetryError(throwable);
    }

    public enum Feature {
        autoFocus,
        autoIris,
        areaZoom,
        pointMove
    }

    public interface ErrorListener {
        void onTelemetryError(Throwable throwable);
    }

    /**
     * A non-static inner class, so it can only be created through an instance of this class.
     */
    public class TelemetryMismatchException extends RuntimeException {}
}
