/*
 * OttoEvent subclass carrying one final boolean value.
 */
package com.pelrafen.an.events;

public class MulticamFullscreenEvent extends OttoEvent {
    private final boolean value;

    public MulticamFullscreenEvent(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
