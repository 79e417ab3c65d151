/*
 * RxEvent carrying one final flag, set by the constructor, that tells whether a connection is
 * present.
 */
package com.pelrafen.an.events;

import com.pelrafen.an.rx.events.RxEvent;

public class ConnectionStateChangedEvent implements RxEvent {
    private final boolean hasConnection;

    public ConnectionStateChangedEvent(boolean hasConnection) {
        this.hasConnection = hasConnection;
    }

    public boolean hasConnection() {
        return hasConnection;
    }
}
