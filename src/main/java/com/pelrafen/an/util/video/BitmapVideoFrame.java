/*
 * Holds one decoded video frame: its UTC timestamp, its bitmap, and optional subtitle texts keyed
 * by id. The subtitles stay null until setSubtitles is called.
 */
package com.pelrafen.an.util.video;

import android.graphics.Bitmap;

import java.util.Map;

public class BitmapVideoFrame {
    private long dateUtc;
    private Bitmap bitmap;
    private Map<Integer, String> subtitles; // id, value

    public BitmapVideoFrame(final long dateUtc, final Bitmap bitmap) {
        this.dateUtc = dateUtc;
        this.bitmap = bitmap;
    }

    public long getDateUtc() {
        return dateUtc;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Map<Integer, String> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(Map<Integer, String> subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * Recycles the bitmap at most once; after that, getBitmap returns null.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
