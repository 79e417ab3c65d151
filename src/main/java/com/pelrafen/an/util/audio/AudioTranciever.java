package com.pelrafen.an.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.pelrafen.an.App;
import com.pelrafen.an.Constants;
import com.pelrafen.an.model.AudioTypedOutput;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Talks through a camera's speaker: records the phone's microphone with AudioRecord (8 kHz mono,
 * 16 bit) and posts it in half-second chunks of L16 (big-endian) to the speaker linked to the
 * camera, the intellect audio.receive endpoint, one request per chunk in order.
 */
public class AudioTranciever {

    /**
     * Called on the main thread.
     */
    public interface AudioRecorderListener {
        void onAudioRecorderStart();

        void onAudioRecorderStop();

        void onAudioRecorderError(String error);
    }

    private static final String STATE_STARTED = "AudioTranciever.started";
    private static final String STATE_SPEAKER_ID = "AudioTranciever.speakerId";
    /**
     * Half a second of 16 bit samples.
     */
    private static final int CHUNK_BYTES = AudioPlayer.SAMPLE_RATE;

    private final String cameraId;
    private AudioRecorderListener listener;
    private Disposable transmitting = Disposables.disposed();
    private String speakerId;
    /**
     * Whether the microphone was on when the state was saved, so that it goes on again on restore.
     */
    private boolean wasStarted = false;

    public AudioTranciever(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setListener(AudioRecorderListener listener) {
        this.listener = listener;
    }

    /**
     * True from start until stop or an error, including while the permission is being asked.
     */
    public boolean started() {
        return !transmitting.isDisposed();
    }

    /**
     * Asks for the microphone permission, then records and sends until stop; a refusal or a
     * failure is reported to the listener as an error.
     */
    public void start(RxPermissions rxPermissions, String speakerId) {
        if (started()) return;
        this.speakerId = speakerId;

        transmitting = rxPermissions.request(Constants.RECORD_AUDIO)
                .take(1)
                .flatMap(granted -> granted
                        ? record().subscribeOn(Schedulers.newThread())
                        : Observable.<byte[]>error(new SecurityException("no permission to record audio")))
                // Each chunk goes out on an io thread, so the recording thread never waits for
                // the network; concatMap keeps the chunks in order.
                .concatMap(chunk -> App.getClient().media(cameraId)
                        .audioOut(speakerId, new AudioTypedOutput(AudioPlayer.swapByteOrder(chunk, chunk.length)))
                        .subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResponseBody::close, e -> {
                    Timber.e(e, "audio transmission to %s failed", speakerId);
                    if (listener != null) listener.onAudioRecorderError(String.valueOf(e.getMessage()));
                });
    }

    /**
     * Stops recording and tells the server the speaker is free.
     */
    public void stop() {
        if (!started()) return;
        transmitting.dispose();
        if (App.hasClient()) {
            App.getClient().media(cameraId).audioStop(speakerId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(ResponseBody::close, e -> Timber.e(e, "audio stop failed"));
        }
        if (listener != null) listener.onAudioRecorderStop();
    }

    /**
     * Remembers whether the microphone is on; call it before stop when pausing.
     */
    public void saveStateNow() {
        wasStarted = started();
    }

    /**
     * Turns the microphone on again if it was on when the state was saved.
     */
    public void restoreStateNow(RxPermissions rxPermissions) {
        if (wasStarted && speakerId != null) {
            start(rxPermissions, speakerId);
        }
        wasStarted = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_STARTED, wasStarted || started());
        outState.putString(STATE_SPEAKER_ID, speakerId);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        wasStarted = savedInstanceState.getBoolean(STATE_STARTED, false);
        speakerId = savedInstanceState.getString(STATE_SPEAKER_ID, speakerId);
    }

    /**
     * Emits the recorded 16 bit little-endian PCM in chunks of CHUNK_BYTES until disposed; blocks
     * the thread it runs on.
     */
    private Observable<byte[]> record() {
        return Observable.create(emitter -> {
            int minBuffer = AudioRecord.getMinBufferSize(AudioPlayer.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioPlayer.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, 2 * CHUNK_BYTES));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                emitter.tryOnError(new IOException("the microphone cannot be opened"));
                return;
            }
            // Stopping makes a blocked read return, so the loop below sees the disposal.
            emitter.setCancellable(recorder::stop);
            try {
                recorder.startRecording();
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    if (listener != null) listener.onAudioRecorderStart();
                });

                byte[] buffer = new byte[CHUNK_BYTES];
                while (!emitter.isDisposed()) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        emitter.tryOnError(new IOException("microphone read error " + read));
                        break;
                    }
                    // Whole 16 bit samples only.
                    int length = read & ~1;
                    if (length > 0 && !emitter.isDisposed()) {
                        emitter.onNext(Arrays.copyOf(buffer, length));
                    }
                }
            } finally {
                recorder.release();
            }
        });
    }
}
