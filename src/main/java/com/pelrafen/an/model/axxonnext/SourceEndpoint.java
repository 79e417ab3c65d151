package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

/**
 * Describes a source endpoint by its names, origin and state.
 */
public class SourceEndpoint {
    @Expose public String friendlyNameLong;
    @Expose public String friendlyNameShort;
    @Expose public String origin;
    @Expose public String state;

    @Override
    public String toString() {
        // Only origin is printed, so two endpoints sharing an origin print the same.
        return "SourceEndpoint{" +
                "origin='" + origin + '\'' +
                '}';
    }
}
