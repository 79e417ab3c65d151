/*
 * Builds MJPEG frame streams for one video stream id: live, repeated snapshots, or archive
 * playback from a date. All three go through downloadAndDecode. It fetches frames on the shared
 * download executor and decodes them on the shared decode executor. Threads are named after the
 * stream and the mode, so logs show which stream a thread serves.
 */
package com.pelrafen.an.util.video;

import android.graphics.Bitmap;

import com.pelrafen.an.App;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.model.VideoFrame;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import timber.log.Timber;

public class MjpegUtils {

    private static final String MJPEG = "mjpeg";

    private AxxonClient client;
    private final String videoStreamId;

    private final ExecutorService downloadExecutor;
    private final ExecutorService decodeExecutor;

    public MjpegUtils(AxxonClient client, String videoStreamId) {
        this.videoStreamId = videoStreamId;
        this.client = client;
        downloadExecutor = App.getDownloadExecutor();
        decodeExecutor = App.getDecodeExecutor();
    }

    public Observable<BitmapVideoFrame> snapshotStream(int mSize, float step) {
        final String downloadName = videoStreamId + "-snapshot-download";
        final String decodeName = videoStreamId + "-snapshot-decode";

        return downloadAndDecode(
                client.media(videoStreamId)
                        .snapshotStream(mSize, step),
                downloadName, decodeName);
    }

    public Observable<BitmapVideoFrame> liveStream(int mSize, float mFps) {
        final String downloadName = videoStreamId + "-live-download";
        final String decodeName = videoStreamId + "-live-decode";

        return downloadAndDecode(
                client.media(videoStreamId)
                        .live(mSize, mFps, MJPEG),
                downloadName, decodeName);
    }

    public Observable<BitmapVideoFrame> archiveStream(int mSize, long mDate, int duration, float mFps, String readDirection) {
        // Archive thread names include the start date, so several archive streams of one camera
        // can be told apart.
        final String downloadName = videoStreamId + "-archive-download-" + AxxonNextDateTime.from(mDate);
        final String decodeName = videoStreamId + "-archive-decode-" + AxxonNextDateTime.from(mDate);

        return downloadAndDecode(
                client.media(videoStreamId)
                        .play(mSize, mDate, duration, mFps, MJPEG, readDirection),
                downloadName, decodeName);
    }

    private Observable<BitmapVideoFrame> downloadAndDecode(Observable<VideoFrame> videoFrameStream, String downloadThreadName, String decodingThreadName) {
        // retry(3) resubscribes to the source up to three more times before an error passes on.
        // The thread-naming doOnSubscribe runs on a download-executor thread because it is
        // upstream of subscribeOn. After observeOn, each frame moves to a decode-executor thread,
        // so decoding does not hold up downloading.
        return videoFrameStream
                .retry(3)
                .doOnSubscribe(disposable -> Thread.currentThread().setName(downloadThreadName))
                .subscribeOn(Schedulers.from(downloadExecutor))
                .doOnError(e -> Timber.e("download error %s", Thread.currentThread().getName()))
                .observeOn(Schedulers.from(decodeExecutor))
                .doOnNext(videoFrame -> Thread.currentThread().setName(decodingThreadName))
                .map(videoFrame -> {
                    // A frame whose decode throws IOException becomes a 1x1 RGB_565 placeholder
                    // with the same timestamp, so the stream keeps going instead of failing.
                    // Subtitles are kept only on a successful decode.
                    BitmapVideoFrame decoded;
                    try {
                        decoded = Decoder.decodeMjpegSync(videoFrame);
                        decoded.setSubtitles(videoFrame.getSubtitles());
                    } catch (IOException e) {
                        e.printStackTrace();
                        decoded = new BitmapVideoFrame(videoFrame.getDateUtc(),
                                Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
                    }
                    return decoded;
                })
                .doOnError(e -> Timber.e("decode error %s: %s", Thread.currentThread().getName(), e.getMessage()));
    }
}
