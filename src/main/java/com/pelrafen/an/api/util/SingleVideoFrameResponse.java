/*
 * Reads the whole response body into memory with body.bytes() and emits it as a single VideoFrame,
 * then completes unless an error was delivered.
 */
package com.pelrafen.an.api.util;

import com.pelrafen.an.model.VideoFrame;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.NoSuchElementException;

import okhttp3.ResponseBody;

public class SingleVideoFrameResponse {
    public static Observable<VideoFrame> process(ResponseBody body) {
        return Observable.create(emitter -> {
            if (emitter.isDisposed()) return;

            try {
                if (!emitter.isDisposed()) {
                    // A NoSuchElementException from here is swallowed, so the stream completes
                    // with no frame.
                    emitter.onNext(new VideoFrame(body.bytes()));
                }
            } catch (NoSuchElementException e) {
                //NOP
            } catch (IOException e) {
                emitter.onError(e);
            } catch (Exception e) {
                emitter.onError(e);
            } finally {
                // onError disposes the emitter, so completion runs only on the success or
                // swallowed-exception paths.
                if (!emitter.isDisposed()) emitter.onComplete();
            }

        });
    }
}
