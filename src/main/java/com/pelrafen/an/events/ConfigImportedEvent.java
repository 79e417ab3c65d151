/*
 * RxEvent with two final flags, set once by the constructor: whether the import succeeded and
 * whether it was only partial.
 */
package com.pelrafen.an.events;

import com.pelrafen.an.rx.events.RxEvent;

public class ConfigImportedEvent implements RxEvent {
    private final boolean result;
    private final boolean importWasPartial;

    public ConfigImportedEvent(boolean result, boolean importWasPartial) {
        this.result = result;
        this.importWasPartial = importWasPartial;
    }

    public boolean success() {
        return result;
    }
    public boolean importWasPartial() {
        return importWasPartial;
    }
}
