/*
 * OkHttp request body that sends a byte array unchanged. It reports the array length up front as
 * the content length, declares a text/xml content type, and writes the whole array to the sink in
 * one call.
 */
package com.pelrafen.an.model;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class AudioTypedOutput extends RequestBody {
    private final byte[] audioBytes;

    public AudioTypedOutput(byte[] audioBytes) {
        this.audioBytes = audioBytes;
    }

    @Override
    public long contentLength() throws IOException {
        return audioBytes.length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("text/xml");
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        bufferedSink.write(audioBytes);
    }
}
