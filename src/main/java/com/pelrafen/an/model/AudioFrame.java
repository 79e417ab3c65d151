/*
 * Wraps one frame's raw audio bytes, stored as given, with sample-rate and channel-count fields
 * fixed at their defaults.
 */
package com.pelrafen.an.model;

public class AudioFrame {
    private final byte[] audioBytes;
    private int sampleRate = 8000;
    private int channelsCount = 1;

    public AudioFrame(byte[] audioBytes) {
        this.audioBytes = audioBytes;
    }

    public byte[] getAudioBytes() {
        return audioBytes;
    }
}
