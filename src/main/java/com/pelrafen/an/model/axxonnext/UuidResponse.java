/*
 * Response carrying a single uuid string.
 */
package com.pelrafen.an.model.axxonnext;

public class UuidResponse {
    public String uuid;

    public UuidResponse() {
    }
}
