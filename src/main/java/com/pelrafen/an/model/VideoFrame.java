/*
 * Holds one decoded frame's image bytes with a UTC time and an optional subtitle map keyed by
 * integer. The byte array is stored and returned as the same reference, so caller changes show
 * through, while time and subtitles stay settable after construction.
 */
package com.pelrafen.an.model;

import java.util.Map;

public class VideoFrame {
    private final byte[] imageBytes;
    /**
     * Stays 0 when the bytes-only constructor is used.
     */
    private long dateUtc;
    /**
     * Null unless given to the three-argument constructor or the setter.
     */
    private Map<Integer, String> subtitles;

    public VideoFrame(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public VideoFrame(long dateUtc, byte[] imageBytes) {
        this.dateUtc = dateUtc;
        this.imageBytes = imageBytes;
    }

    public VideoFrame(long dateUtc, byte[] imageBytes, Map<Integer, String> subtitles) {
        this.dateUtc = dateUtc;
        this.imageBytes = imageBytes;
        this.subtitles = subtitles;
    }

    public static VideoFrame create(long dateUtc, byte[] imageBytes) {
        return new VideoFrame(dateUtc, imageBytes);
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public long getDateUtc() {
        return dateUtc;
    }

    public void setDateUtc(long dateUtc) {
        this.dateUtc = dateUtc;
    }

    public Map<Integer, String> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(Map<Integer, String> subtitles) {
        this.subtitles = subtitles;
    }

}
