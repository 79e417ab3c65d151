/*
 * OttoEvent subclass carrying one server id, set at construction and read through its getter.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class ChangeServerEvent extends OttoEvent {

    @NonNull
    private Long serverId;

    public ChangeServerEvent(Long serverId) {
        this.serverId = serverId;
    }

    public Long getServerId() {
        return serverId;
    }
}
