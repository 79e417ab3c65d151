/*
 * Camera connection states. from maps the signal strings, written with an underscore or a space,
 * to Online or Lost, and maps anything else, null included, to Offline.
 */
package com.pelrafen.an.model;

public enum OnlineState {
    Online, Offline, Lost;

    public static OnlineState from(String value) {
        if ("signal_restored".equals(value) || "signal restored".equals(value) ) return Online;
        if ("signal_lost".equals(value) || "signal lost".equals(value) ) return Lost;
        if ("disconnected".equals(value) ) return Offline;

        return Offline;
    }
}
