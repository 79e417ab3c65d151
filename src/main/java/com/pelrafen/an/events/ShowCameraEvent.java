/*
 * OttoEvent subclass carrying a camera id, a CameraViewState mode and a long timestamp, all set by
 * the constructor.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

import com.pelrafen.an.states.CameraViewState;

public class ShowCameraEvent extends OttoEvent {
    @NonNull
    private String cameraId;
    @NonNull
    private CameraViewState cameraMode;

    /**
     * Passed through as given; the constructor applies no check or conversion to it.
     */
    private long timestamp;

    public ShowCameraEvent(@NonNull String cameraId, @NonNull CameraViewState cameraMode, long timestamp) {
        this.cameraId = cameraId;
        this.cameraMode = cameraMode;
        this.timestamp = timestamp;
    }

    @NonNull
    public String getCameraId() {
        return cameraId;
    }

    @NonNull
    public CameraViewState getCameraMode() {
        return cameraMode;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
