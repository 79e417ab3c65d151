/*
 * Base for telemetry controls that record an analytics event for each move, zoom, preset and area
 * action. Methods marked CallSuper log the event and must be called by overrides. The other
 * methods throw NotImplementedException, so a concrete subclass must override them without calling
 * super.
 */
package com.pelrafen.an.telemetry;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.CallSuper;
import android.util.SparseArray;

import com.pelrafen.an.App;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.NotImplementedException;

public abstract class TelemetryControlAnalysed extends TelemetryControlBase{

    @Override
    public Single<Boolean> checkHasTelemetry() {
        throw new NotImplementedException("should not be analysed");
    }

    @Override
    public Single<Boolean> acquireSession() {
        throw new NotImplementedException("should not be analysed");
    }

    @Override
    public Single<Boolean> release() {
        throw new NotImplementedException("should not be analysed");
    }

    @CallSuper
    @Override
    public void moveBy(float x, float y) {
        // Uses the same event name as moveTo, so relative and absolute moves are counted together.
        App.getAnalytics().telemetry("move");
    }

    @CallSuper
    @Override
    public void moveTo(float x, float y) {
        App.getAnalytics().telemetry("move");
    }

    @Override
    public void stopMoving() {
        throw new NotImplementedException("should not be analysed");
    }

    @Override
    public void stopZoom() {
        throw new NotImplementedException("should not be analysed");
    }

    /**
     * Zooming in and out log the same event, because the direction is not recorded.
     */
    @CallSuper
    @Override
    protected void startZoom(int direction) {
        App.getAnalytics().telemetry("zoom");
    }

    @Override
    public Single<SparseArray<String>> getPresets() {
        throw new NotImplementedException("should not be analysed");
    }

    @CallSuper
    @Override
    public void presetGo(Integer i) {
        App.getAnalytics().telemetry("go to preset");
    }

    /**
     * Only logs the event and returns null, so an override that returns this result hands back
     * null.
     */
    @CallSuper
    @Override
    public Single<ResponseBody> presetUpdate(int preset, String name) {
        App.getAnalytics().telemetry("update preset");
        return null;
    }

    @CallSuper
    @Override
    public Single<ResponseBody> presetRemove(int preset) {
        App.getAnalytics().telemetry("remove preset");
        return null;
    }

    @Override
    public boolean hasFeature(Feature autoIris) {
        throw new NotImplementedException("should not be analysed");
    }

    /**
     * Logs the event and returns false, so the override must supply its own result.
     */
    @CallSuper
    @Override
    public boolean moveToPoint(PointF moveToRect) {
        App.getAnalytics().telemetry("move to point");
        return false;
    }

    @CallSuper
    @Override
    public boolean zoomArea(RectF zoomToRect) {
        App.getAnalytics().telemetry("zoom area");
        return false;
    }
}
