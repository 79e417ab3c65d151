/*
 * OttoEvent subclass carrying one id string, set at construction and read through its getter.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class ShowEmptySnapshotEvent extends OttoEvent {

    @NonNull
    private String id;

    public ShowEmptySnapshotEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
