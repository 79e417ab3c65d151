/*
 * OttoEvent subclass carrying one final boolean value, set at construction and read through
 * getValue.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class PagerEnabledEvent extends OttoEvent {
    @NonNull
    private final boolean value;

    public PagerEnabledEvent(@NonNull boolean value) {
        this.value = value;
    }

    @NonNull
    public boolean getValue(){
        return  value;
    }
}
