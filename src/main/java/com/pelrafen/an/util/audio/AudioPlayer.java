package com.pelrafen.an.util.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the sound of a camera's microphone as the player hands it over, chunk by chunk: L16
 * samples, that is 16 bit signed big-endian PCM, 8 kHz mono. The track is made on the first
 * chunk; write blocks while the track's buffer is full, so chunks come from a background thread.
 */
public class AudioPlayer {
    static final int SAMPLE_RATE = 8000;

    private AudioTrack track;
    /**
     * First byte of a sample split between two chunks, or -1.
     */
    private int pendingByte = -1;

    public void playSamples(byte[] samples) {
        if (samples == null || samples.length == 0) return;

        byte[] data = samples;
        if (pendingByte >= 0) {
            data = new byte[samples.length + 1];
            data[0] = (byte) pendingByte;
            System.arraycopy(samples, 0, data, 1, samples.length);
            pendingByte = -1;
        }
        int length = data.length & ~1;
        if (length < data.length) {
            pendingByte = data[data.length - 1] & 0xff;
        }
        if (length == 0) return;

        if (track == null) {
            track = createTrack();
            track.play();
        }
        // AudioTrack takes 16 bit PCM in the platform's little-endian order.
        track.write(swapByteOrder(data, length), 0, length);
    }

    /**
     * Stops and frees the track; a later chunk makes a new one.
     */
    public void release() {
        if (track == null) return;
        track.release();
        track = null;
    }

    private static AudioTrack createTrack() {
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least half a second of sound, so network jitter does not break it up.
        int buffer = Math.max(minBuffer, SAMPLE_RATE);
        return new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                buffer, AudioTrack.MODE_STREAM);
    }

    /**
     * Turns 16 bit samples from big-endian to little-endian or back: swaps each pair of bytes of
     * the first length bytes (an even count) into a new array.
     */
    static byte[] swapByteOrder(byte[] samples, int length) {
        byte[] swapped = new byte[length];
        for (int i = 0; i + 1 < length; i += 2) {
            swapped[i] = samples[i + 1];
            swapped[i + 1] = samples[i];
        }
        return swapped;
    }
}
