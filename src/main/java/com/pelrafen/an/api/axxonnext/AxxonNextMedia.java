/*
 * Adapts the archive API to the common Media interface by turning HTTP responses into reactive
 * streams of timestamped video frames. Live and playback responses are split into multipart parts,
 * and non-image parts are dropped. Each remaining image is paired with a UTC time parsed from its
 * X-Video-Original-Time header. Both frame and play store a fresh UUID in camUuid and register it
 * with the client. stop and info send the stored value, so they act on whichever of those two
 * calls ran last. The audio methods return empty streams.
 */
package com.pelrafen.an.api.axxonnext;

import com.pelrafen.an.api.AxxonClientException;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.util.MultipartResponse;
import com.pelrafen.an.api.util.SingleVideoFrameResponse;
import com.pelrafen.an.model.AudioFrame;
import com.pelrafen.an.model.AudioTypedOutput;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.VideoFrame;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;

import hirondelle.date4j.DateTime;

import io.reactivex.Observable;

import java.io.IOException;
import java.text.ParseException;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class AxxonNextMedia implements CommonApi.Media {

    /**
     * Fixed UTC zone, so nowUtc does not depend on the device's default time zone.
     */
    private static TimeZone utc = TimeZone.getTimeZone("UTC");
    private final AxxonNextApi.Archive archiveApi;
    private final String videoSourceId;
    private final Server server;
    private final AxxonNextClient client;
    /**
     * Session id of the latest frame or play call; stays null until one of them runs.
     */
    private String camUuid;

    public AxxonNextMedia(AxxonNextClient client, Server server, String videoSourceId, AxxonNextApi.Archive archiveApi) {
        this.archiveApi = archiveApi;
        this.videoSourceId = videoSourceId;
        this.server = server;
        this.client = client;
    }

    /**
     * Used by frame as the fallback time when the archive lists no frames after the requested
     * moment.
     */
    private long nowUtc() {
        DateTime now = DateTime.now(utc);
        return now.getMilliseconds(utc);
    }

    @Override
    public Observable<VideoFrame> snapshotStream(int streamIndex, float fps) {
        // Truncated period: fps 3 gives 333 ms and fps 2 gives 500 ms; fps 0 yields Infinity,
        // which the int cast turns into Integer.MAX_VALUE.
        int period = (int) (1000. / fps);
        // Ticks at once, then every period, with one snapshot request per tick; flatMap merges the
        // replies, so slow replies can overlap and arrive out of order.
        return Observable.interval(0, period, TimeUnit.MILLISECONDS)
                .flatMap(aLong -> this.archiveApi
                        .snapshot(this.videoSourceId, streamIndex)
                        .flatMap(SingleVideoFrameResponse::process));
    }

    @Override
    public Observable<VideoFrame> live(int streamIndex, float fps, String options) {
        return this.archiveApi.live(this.videoSourceId, streamIndex, options)
                .flatMap(resp -> MultipartResponse.process(resp, this.server.hasBoundaryDashBug()))
                .filter(pair -> pair.contentType.type().equalsIgnoreCase("image"))
                .map(imagePair -> {
                    // A missing or unparsable header leaves the timestamp at 0; parse errors are
                    // printed, not emitted.
                    String timeHeader = imagePair.headers.get("X-Video-Original-Time");
                    long timestamp = 0;

                    if (timeHeader != null) {
                        try {
                            timestamp = new AxxonNextDateTime(timeHeader).getDateUtc();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    return new VideoFrame(timestamp, imagePair.data.readByteArray());
                });
    }

    @Override
    public Observable<VideoFrame> frame(int streamIndex, long timeMs) {
        // Same as the three-argument form with an empty options string.
        return frame(streamIndex, timeMs, "");
    }

    @Override
    public Observable<VideoFrame> frame(int streamIndex, long timeMs, String options) {
        // The lambda below captures this local copy, so a later call that overwrites camUuid does
        // not change the id this request uses.
        final String uuid = UUID.randomUUID().toString();
        camUuid = uuid;
        this.client.updateUuid(videoSourceId, camUuid);
        // First lists frames from timeMs onward and picks the earliest frame time, or now in UTC
        // if the list is empty; then fetches that frame.
        return this.archiveApi
                .frames(
                        this.videoSourceId,
                        new AxxonNextDateTime(timeMs),
                        AxxonNextDateTime.DistantFuture,
                        options
                )
                .map(frames -> frames.frames.isEmpty()
                        ? new AxxonNextDateTime(nowUtc())
                        : frames.framesAsTime().get(0)
                )
                .flatMap(dt -> Observable.zip(
                        this.archiveApi.frame(this.videoSourceId, dt, streamIndex, uuid, options),
                        Observable.just(dt.getDateUtc()),
                        (responseBody, ts) -> new ImmutablePair<>(responseBody, ts))
                )
                .flatMap(pair -> {
                    // The zip paired the body with the chosen time, so the frame carries the
                    // archive time actually served rather than the requested timeMs.
                    final ResponseBody responseBody = pair.left;
                    final long ts = pair.right;
                    try {
                        byte[] bytes = responseBody.bytes();
                        // a body of at most one byte carries no frame
                        if (bytes.length <= 1) {
                            return Observable.error(new IOException());
                        }
                        return Observable.just(new VideoFrame(ts, bytes));
                    } catch (IOException e) {
                        // Read failures become stream errors instead of being thrown.
                        return Observable.error(e);
                    }
                });
    }

    @Override
    public Observable<VideoFrame> play(int streamIndex, long timeMs, double rate, float quality, String options, String prefix) {
        // Starts a new session id, replacing the one used by any earlier frame or play call.
        camUuid = UUID.randomUUID().toString();
        this.client.updateUuid(videoSourceId, camUuid);
        Observable<ResponseBody> request;
        // A null, empty or whitespace prefix selects playDefault; otherwise the prefix is sent
        // through play.
        if (StringUtils.isBlank(prefix)) {
            // Rate is truncated to int: 2.7 becomes 2 and 0.5 becomes 0.
            request = this.archiveApi.playDefault(
                    this.videoSourceId,
                    new AxxonNextDateTime(timeMs),
                    streamIndex,
                    (int) rate,
                    camUuid,
                    options
            );
        } else {
            request = this.archiveApi.play(
                    this.videoSourceId,
                    new AxxonNextDateTime(timeMs),
                    streamIndex,
                    (int) rate,
                    camUuid,
                    options,
                    prefix
            );
        }
        return request
                .flatMap(response -> MultipartResponse.process(response, this.server.hasBoundaryDashBug()))
                .filter(pair -> pair.contentType.type().equalsIgnoreCase("image"))
                .flatMap(pair -> {
                    // With a header, an unparsable time is sent as -1 here, unlike the 0 used by
                    // live; without one, each such part triggers its own info request, zipped with
                    // the image bytes.
                    String timeHeader = pair.headers.get("X-Video-Original-Time");
                    if (timeHeader != null) {
                        long time = -1;
                        try {
                            time = new AxxonNextDateTime(timeHeader).getDateUtc();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return Observable.just(new VideoFrame(time, pair.data.readByteArray()));
                    } else {
                        // no time header: ask the server for the current playback position
                        return Observable.zip(info(), Observable.just(pair.data.readByteArray()), VideoFrame::create);
                    }
                });
    }

    @Override
    public Observable<Boolean> stop() {
        // Emits true for each stop response, whatever its body holds.
        return this.archiveApi.stop(camUuid).map(u -> true);
    }

    @Override
    public Observable<Long> info() {
        // Parse failures are wrapped in AxxonClientException and emitted as an error.
        return this.archiveApi.info(camUuid).flatMap(mediaStopResponse -> {
            try {
                return Observable.just(new AxxonNextDateTime(mediaStopResponse.timestamp).getDateUtc());
            } catch (ParseException e) {
                return Observable.error(new AxxonClientException(e));
            }
        });
    }

    /**
     * This and the other audio methods complete at once without emitting items.
     */
    @Override
    public Observable<AudioFrame> audioInLive(String source) {
        return Observable.empty();
    }

    @Override
    public Observable<AudioFrame> audioInArc(String source, long from, long to) {
        return Observable.empty();
    }

    @Override
    public Observable<ResponseBody> audioOut(String source, AudioTypedOutput output) {
        return Observable.empty();
    }

    @Override
    public Observable<ResponseBody> audioStop(String source) {
        return Observable.empty();
    }
}
