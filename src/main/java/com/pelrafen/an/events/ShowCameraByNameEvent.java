/*
 * OttoEvent subclass that wraps a ShowCameraEvent built from its arguments and forwards each
 * getter to it.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

import com.pelrafen.an.states.CameraViewState;

public class ShowCameraByNameEvent extends OttoEvent {
    private ShowCameraEvent container;
    public ShowCameraByNameEvent(@NonNull String cameraId, @NonNull CameraViewState cameraMode, long timestamp) {
        this.container = new ShowCameraEvent(cameraId, cameraMode, timestamp);
    }

    @NonNull
    public String getCameraName() {
        // Returns the string that was passed as cameraId, since the wrapped event stores it under
        // that name.
        return this.container.getCameraId();
    }
    @NonNull
    public CameraViewState getCameraMode() {
        return this.container.getCameraMode();
    }

    public long getTimestamp() {
        return this.container.getTimestamp();
    }
}
