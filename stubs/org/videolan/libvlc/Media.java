// Stand-in for libVLC (its native player can't run here): only what this app calls.
package org.videolan.libvlc;

import android.net.Uri;

/**
 * A media location; its statistics are filled in by the MediaPlayer that reads it.
 */
public class Media {
    private final Uri uri;
    final Stats stats = new Stats();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Statistics of the input read so far (no picture is decoded, so displayedPictures stays 0).
     */
    public Stats getStats() {
        return stats;
    }

    public void release() {
    }

    public static class Stats {
        public volatile int displayedPictures;
        /** bytes per microsecond over the last measured interval */
        public volatile float inputBitrate;
        public volatile long readBytes;
    }
}
