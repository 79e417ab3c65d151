/*
 * Implements the common media interface for one camera by calling the archive and audio services
 * from IntellectApi and turning their responses into frame streams. Streamed multipart bodies from
 * live, play and audio calls are split by MultipartResponse, filtered by content type and mapped
 * to VideoFrame or AudioFrame. Video frames take their time from the X-Time part header and their
 * subtitles from numbered X-Subtitles headers. Single frames come from a Result-wrapped request
 * whose errors are turned into stream errors. Stop and info are reported as unsupported.
 */
package com.pelrafen.an.api.intellect;

import android.util.Base64;

import com.pelrafen.an.api.AxxonClientException;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.util.MultipartFrame;
import com.pelrafen.an.api.util.MultipartResponse;
import com.pelrafen.an.api.util.SingleVideoFrameResponse;
import com.pelrafen.an.model.AudioFrame;
import com.pelrafen.an.model.AudioTypedOutput;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.VideoFrame;
import com.pelrafen.an.model.intellect.IntellectDateTime;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava2.Result;

public class IntellectMedia implements CommonApi.Media {

    /**
     * Declared but not read by any method here.
     */
    private static TimeZone utc = TimeZone.getTimeZone("UTC");

    private final IntellectApi.Archive archiveApi;
    private final IntellectApi.Audio audioApi;
    private final Camera cam;

    public IntellectMedia(Camera camera, IntellectApi.Archive archive, IntellectApi.Audio audio) {
        archiveApi = archive;
        audioApi = audio;
        cam = camera;
    }

    @Override
    public Observable<VideoFrame> snapshotStream(int width, float fps) {
        // Emits one snapshot at once, then polls every 1000/fps ms; fps 2 gives 500 ms, and fps 0
        // gives an infinite float that the cast turns into Integer.MAX_VALUE, so polling
        // effectively never fires.
        return Observable.concat(archiveApi.snapshot(cam.id, width)
                        .flatMap(body -> SingleVideoFrameResponse.process(body))
                , Observable.interval((int) (1000 / fps), TimeUnit.MILLISECONDS).flatMap(l -> archiveApi.snapshot(cam.id, width))
                        .flatMap(body -> SingleVideoFrameResponse.process(body)));
    }

    @Override
    public Observable<VideoFrame> live(int imageWidth, float fps, String format) {
        // fps is rounded before being sent, so 2.6 becomes 3.
        return archiveApi.live(cam.id, imageWidth, Math.round(fps))
                .flatMap(body -> MultipartResponse.process(body))
                .filter(f -> f.contentType.type().equalsIgnoreCase("image"))
                .map(f -> {
                    final long tUtc = parseDateTime(f);
                    final Map<Integer, String> subtitles = parseSubtitles(f);
                    final byte[] data = f.data.readByteArray();
                    return new VideoFrame(tUtc, data, subtitles);
                });
    }

    @Override
    public Observable<VideoFrame> frame(int widht, long date) {
        return frame(widht, date, "");
    }

    @Override
    public Observable<VideoFrame> frame(int width, final long d, String format) {
        // Only this method guards against a missing camera; the others dereference cam directly.
        if (cam == null) return Observable.error(new IllegalArgumentException("camera id is null"));

        return archiveApi.frame(cam.id, new IntellectDateTime(d)).flatMap(response -> {
            try {
                // A transport failure held in the Result is rethrown as a stream error.
                if (response.isError()) return Observable.<VideoFrame>error(response.error());
                ResponseBody body = response.response().body();
                if (body == null) return Observable.<VideoFrame>error(new AxxonClientException("frame request failed: HTTP " + response.response().code()));
                String date = response.response().headers().get("X-Time");
                IntellectDateTime dt = new IntellectDateTime(d);
                try {
                    // The server's X-Time header, when present and parseable, replaces the
                    // requested time, so the frame carries the time actually found in the archive.
                    if (date != null) dt = new IntellectDateTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                byte[] bytes = body.bytes();
                return Observable.<VideoFrame>just(new VideoFrame(dt.getDateUtc(), bytes));
            } catch (IOException e) {
                return Observable.error(e);
            }
        });
    }

    @Override
    public Observable<VideoFrame> play(int imageWidth, long timeFrom, double speedFactor, float fps, String format, String trackId) {
        // A positive speed plays forward to DistantFuture and any other value plays backward to
        // DistantPast; width 0 becomes null, so imageWidth is left out of the query.
        Observable<Result<ResponseBody>> source = speedFactor > 0 ?
                archiveApi.play(cam.id, new IntellectDateTime(timeFrom), IntellectDateTime.DistantFuture, imageWidth != 0 ? imageWidth : null, speedFactor, fps) :
                archiveApi.playReverse(cam.id, new IntellectDateTime(timeFrom), IntellectDateTime.DistantPast, imageWidth != 0 ? imageWidth : null, speedFactor, fps);

        // An error result or an empty body becomes a stream error; otherwise the streamed
        // multipart body is split into frames.
        return source.flatMap(r -> r.isError() ? Observable.<MultipartFrame>error(r.error())
                : r.response().body() == null ? Observable.<MultipartFrame>error(new AxxonClientException("play request failed: HTTP " + r.response().code()))
                : MultipartResponse.process(r.response().body()))
                .filter(f -> f.contentType.type().equalsIgnoreCase("image")) // final specific filter of known content types
                .map(f -> {
                    final long tUtc = parseDateTime(f);
                    final Map<Integer, String> subtitles = parseSubtitles(f);
                    final byte[] data = f.data.readByteArray();
                    return new VideoFrame(tUtc, data, subtitles);
                });
    }

    @Override
    public Observable<Boolean> stop() {
        return Observable.error(new AxxonClientException("stop is not supported for Intellect server"));
    }

    @Override
    public Observable<Long> info() {
        return Observable.error(new AxxonClientException("info is not supported for Intellect server"));
    }

    @Override
    public Observable<AudioFrame> audioInLive(String audioId) {
        // Only audio parts are kept; each part's bytes become one AudioFrame with no timestamp.
        return audioApi.liveIn(audioId)
                .flatMap(body -> MultipartResponse.process(body))
                .filter(f -> f.contentType.type().equalsIgnoreCase("audio"))
                .map(f -> {
                    final byte[] data = f.data.readByteArray();
                    return new AudioFrame(data);
                });    }

    @Override
    public Observable<AudioFrame> audioInArc(String audioIn, long timeFrom, long timeTo) {
        return audioApi.arcIn(audioIn,  new IntellectDateTime(timeFrom), new IntellectDateTime(timeTo))
                .flatMap(body -> MultipartResponse.process(body))
                .filter(f -> f.contentType.type().equalsIgnoreCase("audio"))
                .map(f -> {
                    final byte[] data = f.data.readByteArray();
                    return new AudioFrame(data);
                });    }

    @Override
    public Observable<ResponseBody> audioOut(String audioOutId, AudioTypedOutput audio) {
        return audioApi.out(audioOutId, audio);
    }

    @Override
    public Observable<ResponseBody> audioStop(String audioInId) {
        // Completes without emitting anything.
        return Observable.empty();
    }

    /**
     * Returns 0 when X-Time is missing or cannot be parsed, so such frames carry a zero timestamp
     * instead of failing the stream.
     */
    private long parseDateTime(MultipartFrame f) {
        String timeUtc = f.headers.get("X-Time");
        long t = 0;
        try {
            if (timeUtc != null) t = new IntellectDateTime(timeUtc).getDateUtc();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Each header named X-Subtitles followed by a number becomes one entry keyed by that number.
     * For example, X-Subtitles2 whose value is Base64 text is stored under key 2 as the decoded
     * UTF-8 string, and other headers are ignored.
     */
    private Map<Integer, String> parseSubtitles(MultipartFrame f) {
        Map<Integer, String> subtitles = new HashMap<>();
        for (String ph : f.headers.names()) {
            if (!ph.startsWith("X-Subtitles")) continue;
            try {
                final int n = Integer.parseInt(ph.replace("X-Subtitles", ""));
                final String data = new String(Base64.decode(f.headers.get(ph), Base64.DEFAULT), "UTF-8");
                subtitles.put(n, data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return subtitles;
    }
}
