/*
 * Turns encoded MJPEG VideoFrame bytes into BitmapVideoFrame objects, either synchronously or
 * wrapped in an Observable. It also defines two bounded queues of ten frames each, for frames
 * before and after decoding.
 */
package com.pelrafen.an.util.video;

import android.graphics.BitmapFactory;

import com.pelrafen.an.model.VideoFrame;

import io.reactivex.Observable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Decoder {

    public static BitmapVideoFrame decodeMjpegSync(VideoFrame videoFrame) throws IOException {
        // Keeps the source frame's timestamp; subtitles are not copied here.
        return new BitmapVideoFrame(videoFrame.getDateUtc(),
                BitmapFactory.decodeStream(new ByteArrayInputStream(videoFrame.getImageBytes())));
    }

    public static Observable<BitmapVideoFrame> decodeMjpeg(VideoFrame videoFrame) {
        // defer postpones decoding until subscription, so decoding runs on the subscriber's
        // thread, and an IOException becomes an onError signal.
        return Observable.defer(() -> {
            try {
                return Observable.just(decodeMjpegSync(videoFrame));
            } catch (IOException e) {
                return Observable.error(e);
            }
        });
    }


    /**
     * Буфер кадров перед декодером
     */
    public static class EncodedQueue {
        public static final int MAX_FRAMES = 10;

        private BlockingQueue<VideoFrame> frames;

        public EncodedQueue() {
            // ArrayBlockingQueue has a fixed capacity: once ten frames are waiting, put blocks and
            // offer returns false.
            frames = new ArrayBlockingQueue<>(MAX_FRAMES);
        }

        public BlockingQueue<VideoFrame> getFrames() {
            return frames;
        }
    }

    /**
     * Буфер кадров после декодера
     */
    public static class DecodedQueue {
        public static final int MAX_FRAMES = 10;

        private BlockingQueue<BitmapVideoFrame> frames;

        public DecodedQueue() {
            frames = new ArrayBlockingQueue<>(MAX_FRAMES);
        }

        public BlockingQueue<BitmapVideoFrame> getFrames() {
            return frames;
        }
    }
}
