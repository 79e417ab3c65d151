/*
 * OttoEvent subclass carrying one text string, set at construction and read through its getter.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class SubtitleEvent extends OttoEvent {

    @NonNull
    private String text;

    public SubtitleEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
