/*
 * Holds one stream's size, frame rate, bitrate and type codes, and offers ordering, a readable
 * summary and decoding of the type code into four characters.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

/**
 * Class for storage and manipulation with stream statistic
 */
public class Statistic {

    @Expose public int width;
    @Expose public int height;
    @Expose public float fps;
    @Expose public int mediaType;
    @Expose public int streamType;
    @Expose public int bitrate;

    /**
     * Orders by pixel area first and by bitrate only on a tie; for example 1920x1080 (2073600)
     * sorts above 1280x720 (921600) whatever their bitrates.
     */
    public static int compare(Statistic o1, Statistic o2) {
        int s1 = o1.width * o1.height;
        int s2 = o2.width * o2.height;
        int sizeCompared = Integer.compare(s1, s2);
        if (sizeCompared != 0) {
            return sizeCompared;
        }
        return Integer.compare(o1.bitrate, o2.bitrate);
    }

    public String toString() {
        // Bitrate is divided by 1024 for display, so 1280, 720, fps 25 and bitrate 2048 give
        // "1280x720, 25.0fps, 2.00kbps", with the decimal separator following the default locale.
        return String.format("%dx%d, %.1ffps, %.2fkbps", width, height, fps, (float)bitrate / 1024f);
    }

    public boolean validate(){
        // True only when both width and height are nonzero.
        return width != 0 && height != 0;
    }

    public String getStreamType(){
        String streamType;
        if (this.streamType == 0 ) {
            streamType = "unknown";
        } else {
            // The four bytes are split out high to low and then joined low byte first, so
            // 0x44434241 becomes "ABCD"; zero gives "unknown" instead.
            char reservedA = (char)((this.streamType & 0xFF000000) >> 24);
            char reservedB = (char)((this.streamType & 0xFF0000) >> 16);
            char reservedC = (char)((this.streamType & 0xFF00) >> 8);
            char reservedD = (char)(this.streamType & 0xFF);
            streamType = String.valueOf(new char[] { reservedD, reservedC, reservedB, reservedA });
        }
        return streamType;
    }
}
