/*
 * Holds the server version string.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

public class ServerVersion {
    @Expose public String version;
}
