package com.pelrafen.an.util.video;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Counts shown frames and gives the frame rate over the last second.
 */
public class FrameRateCalculator {

    private static final long WINDOW_MS = 1000;

    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();

    public synchronized void incrementFrameCount() {
        long now = SystemClock.elapsedRealtime();
        frameTimes.addLast(now);
        dropOld(now);
    }

    /**
     * Frames per second between the oldest and the newest frame of the last second; 0 until two
     * frames have arrived, e.g. 11 frames 1000 ms apart give 10 fps.
     */
    public synchronized double getFrameRate() {
        dropOld(SystemClock.elapsedRealtime());
        if (frameTimes.size() < 2) {
            return 0;
        }
        long span = frameTimes.peekLast() - frameTimes.peekFirst();
        if (span <= 0) {
            return 0;
        }
        return (frameTimes.size() - 1) * 1000.0 / span;
    }

    private void dropOld(long now) {
        while (!frameTimes.isEmpty() && now - frameTimes.peekFirst() > WINDOW_MS) {
            frameTimes.removeFirst();
        }
    }
}
