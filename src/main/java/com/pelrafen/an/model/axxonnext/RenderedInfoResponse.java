/*
 * Response carrying a single timestamp string.
 */
package com.pelrafen.an.model.axxonnext;

public class RenderedInfoResponse {
    public String timestamp;

    public RenderedInfoResponse() {
    }
}
