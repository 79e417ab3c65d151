/*
 * Carries a camera id, a face rectangle and a timestamp as an event object. It is built either
 * from a ready RectF or from a Bounds whose four edges are converted to floats. All three values
 * are set once in a constructor and only read afterwards.
 */
package com.pelrafen.an.events.axxonnext;

import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.pelrafen.an.events.OttoEvent;
import com.pelrafen.an.model.axxonnext.Bounds;

public class ShowFaceSearchFragmentEvent extends OttoEvent {

    @NonNull
    private String cameraId;
    private long timestamp;
    @NonNull
    private RectF faceRect;

    public ShowFaceSearchFragmentEvent(@NonNull String cameraId, @NonNull RectF faceRect, long timestamp) {
        this.cameraId = cameraId;
        this.faceRect = faceRect;
        this.timestamp = timestamp;
    }

    /**
     * Copies the Bounds edges into a new RectF in left, top, right, bottom order, so the event
     * does not hold the Bounds object itself.
     */
    public ShowFaceSearchFragmentEvent(@NonNull String cameraId, @NonNull Bounds faceBounds, long timestamp) {
        this.cameraId = cameraId;
        this.faceRect = new RectF(faceBounds.left.floatValue(), faceBounds.top.floatValue(),
                faceBounds.right.floatValue(), faceBounds.bottom.floatValue());
        this.timestamp = timestamp;
    }

    @NonNull
    public String getCameraId() {
        return cameraId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public RectF getFaceRect() {
        return faceRect;
    }
}
