/*
 * Holds one part of a multipart response: its content type, headers and body bytes, as public
 * mutable fields set by the constructor.
 */
package com.pelrafen.an.api.util;

import okhttp3.Headers;
import okhttp3.MediaType;

import okio.Buffer;

public class MultipartFrame {
    public MediaType contentType;
    public Buffer data;
    public Headers headers;

    public MultipartFrame(MediaType contentType, Headers headers, Buffer data) {
        this.contentType = contentType;
        this.data = data;
        this.headers = headers;
    }
}
