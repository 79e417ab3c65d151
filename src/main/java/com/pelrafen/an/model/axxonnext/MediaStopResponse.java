/*
 * Response carrying a single timestamp string.
 */
package com.pelrafen.an.model.axxonnext;

public class MediaStopResponse {
    public String timestamp;

    public MediaStopResponse() {
    }
}
