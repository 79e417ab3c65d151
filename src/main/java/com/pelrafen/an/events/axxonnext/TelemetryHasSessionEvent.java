/*
 * Wraps a single boolean, fixed at construction, as an event object that receivers read through
 * getValue.
 */
package com.pelrafen.an.events.axxonnext;

import android.support.annotation.NonNull;

import com.pelrafen.an.events.OttoEvent;

public class TelemetryHasSessionEvent extends OttoEvent {

    @NonNull private final boolean value;

    public TelemetryHasSessionEvent(@NonNull boolean value) {
        this.value = value;
    }

    @NonNull
    public boolean getValue() {
        return value;
    }
}
