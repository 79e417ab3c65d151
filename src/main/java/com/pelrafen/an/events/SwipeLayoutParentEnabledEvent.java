/*
 * OttoEvent subclass carrying one final boolean enabled flag, set at construction and read through
 * getEnabled.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class SwipeLayoutParentEnabledEvent extends OttoEvent {
    @NonNull
    private final boolean enabled;

    public SwipeLayoutParentEnabledEvent(@NonNull boolean enabled) {
        this.enabled = enabled;
    }

    @NonNull
    public boolean getEnabled(){
        return  enabled;
    }
}
