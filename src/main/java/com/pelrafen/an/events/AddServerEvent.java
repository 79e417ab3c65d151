/*
 * OttoEvent subclass carrying one server id, set at construction and exposed only through its
 * getter.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class AddServerEvent extends OttoEvent {

    @NonNull
    private Long serverId;

    public AddServerEvent(Long serverId) {
        this.serverId = serverId;
    }

    public Long getServerId() {
        return serverId;
    }
}
