/*
 * OttoEvent subclass carrying one server id, set at construction and read through its getter.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class RemoveServerEvent extends OttoEvent {

    @NonNull
    private Long serverId;

    public RemoveServerEvent(Long serverId) {
        this.serverId = serverId;
    }

    public Long getServerId() {
        return serverId;
    }
}
