/*
 * Checks three client rules the camera screens depend on, using in-memory inputs and no network.
 * MultipartResponse.process is fed ResponseBody objects built from strings, and its parts are
 * collected synchronously. ArchiveIntervalsLoaderImpl is driven by Recordings, a CommonApi.Archive
 * that answers every range query from a fixed list of intervals. VideoStreamInfo.compare and
 * Statistic.getStreamType are checked on Statistic objects filled by hand. Archive times come from
 * at(), which fixes every instant to one UTC day so that only the clock time varies.
 */
package com.pelrafen.an.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrafen.an.api.AxxonClientException;
import com.pelrafen.an.api.common.ArchiveIntervalsLoaderImpl;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.util.MultipartFrame;
import com.pelrafen.an.api.util.MultipartResponse;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.archive.TimeIntervalList;
import com.pelrafen.an.model.axxonnext.Statistic;

import io.reactivex.Observable;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

/** The rules the camera screens rest on: MJPEG multipart parsing, archive depth and stepping, stream order and codec. */
public class CameraRulesTest {

    // ---- MJPEG multipart ----

    private static final String PARTS = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 4\r\nX-Video-Original-Time: 20261218T101010.250\r\n\r\n"
            + "AB\nC\r\n--frame\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi\r\n--frame--\r\n";

    /**
     * Builds a body of the given content type and collects every part MultipartResponse.process
     * emits, blocking until the stream ends; a failure surfaces as an exception thrown from
     * blockingGet.
     */
    private static List<MultipartFrame> parts(String contentType, String body, boolean prefixed) {
        // ISO-8859-1 turns each char into exactly one byte, so the Content-Length values in PARTS
        // count exactly the characters written there.
        return MultipartResponse.process(ResponseBody.create(MediaType.parse(contentType), body.getBytes(StandardCharsets.ISO_8859_1)), prefixed)
                .toList().blockingGet();
    }

    @Test
    public void multipartStreamGivesEachPartWithItsHeadersAndBytes() {
        // Both header forms name the same boundary; the flag is true only for the one whose
        // boundary already starts with the two dashes, and both must yield the same parts.
        for (String[] header : new String[][]{{"multipart/x-mixed-replace; boundary=frame", "false"}, {"multipart/x-mixed-replace; boundary=--frame", "true"}}) {
            List<MultipartFrame> parts = parts(header[0], PARTS, Boolean.parseBoolean(header[1]));
            // The closing --frame-- ends the stream, so exactly two parts come out.
            assertEquals(2, parts.size());
            assertEquals("image", parts.get(0).contentType.type());
            assertEquals("20261218T101010.250", parts.get(0).headers.get("X-Video-Original-Time"));
            // The first part's four bytes include a newline (A, B, newline, C), so the body is cut
            // by Content-Length rather than at a line end.
            assertEquals("AB\nC", parts.get(0).data.readUtf8());
            assertEquals("hi", parts.get(1).data.readUtf8());
        }
    }

    @Test
    public void multipartStreamRefusesOtherBodiesAndPartsWithoutLength() {
        // Each AssertionError is an Error, not a RuntimeException, so the catch below never
        // swallows it and a missing failure still fails the test.
        try {
            // An empty body under a multipart type has no boundary line at all.
            parts("multipart/x-mixed-replace; boundary=frame", "", false);
            throw new AssertionError("no error for a plain body");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Boundary not found"));
        }
        try {
            parts("image/jpeg", PARTS, false);
            throw new AssertionError("no error for a plain body");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not multipart"));
        }
        try {
            parts("multipart/mixed; boundary=frame", "--frame\r\nContent-Type: image/jpeg\r\n\r\nABCD\r\n", false);
            throw new AssertionError("no error for a part without length");
        } catch (RuntimeException expected) {
            // blockingGet rethrows a checked exception wrapped in a RuntimeException, so the
            // client error may arrive as the cause rather than as the thrown object.
            assertTrue(String.valueOf(expected), expected.getCause() instanceof AxxonClientException || expected instanceof AxxonClientException
                    || expected.getMessage().contains("Content-Length"));
        }
    }

    // ---- archive depth and position ----

    private static long at(String utc) {
        return Instant.parse("2026-12-18T" + utc + "Z").toEpochMilli();
    }

    /** Answers the archive calls from fixed recordings, cut to each asked range. */
    private static final class Recordings implements CommonApi.Archive {
        final List<TimeInterval> recorded;

        Recordings(TimeInterval... recorded) {
            this.recorded = Arrays.asList(recorded);
        }

        /**
         * Normalises the range so from may exceed to, keeps each recording touching [a, b]
         * inclusive at either end, and clips it to the range; asking 09:00 to 11:00 of TWO_PIECES
         * gives 09:00–10:00 and 10:40–11:00.
         */
        private Observable<TimeIntervalList> within(long from, long to) {
            long a = Math.min(from, to), b = Math.max(from, to);
            List<TimeInterval> found = new ArrayList<>();
            for (TimeInterval i : recorded)
                if (i.getEndDateUtc() >= a && i.getBeginDateUtc() <= b)
                    found.add(TimeInterval.create(Math.max(a, i.getBeginDateUtc()), Math.min(b, i.getEndDateUtc())));
            return Observable.just(TimeIntervalList.create(a, b, found, true));
        }

        @Override
        public Observable<TimeIntervalList> intervals(String cameraId, long from, long to, int gap, int max, int min) {
            // The gap, max and min arguments are ignored; the answer depends only on the range.
            return within(from, to);
        }

        @Override
        public Observable<TimeInterval> depth(String cameraId) {
            // The depth runs from the first recording's begin to the last one's end, so recordings
            // must be given in time order; with none it is TimeInterval.empty().
            return Observable.just(recorded.isEmpty() ? TimeInterval.empty()
                    : TimeInterval.create(recorded.get(0).getBeginDateUtc(), recorded.get(recorded.size() - 1).getEndDateUtc()));
        }

        @Override
        public Observable<String> time(String cameraId, String sessionId) {
            return Observable.empty();
        }

        @Override
        public Observable<TimeIntervalList> days(String cameraId, long from, long to) {
            return within(from, to);
        }

        @Override
        public Observable<TimeIntervalList> hours(String cameraId, long from, long to) {
            return within(from, to);
        }

        @Override
        public Observable<TimeIntervalList> minutes(String cameraId, long from, long to) {
            return within(from, to);
        }
    }

    /**
     * Ten hours from midnight, a 40-minute gap, then 10:40 to 12:00: enough for stepping inside a
     * recording, across the gap and at both ends.
     */
    private static final Recordings TWO_PIECES = new Recordings(TimeInterval.create(at("00:00:00"), at("10:00:00")),
            TimeInterval.create(at("10:40:00"), at("12:00:00")));

    @Test
    public void archiveDepthSkipsTheFirstSecondsAndTellsWhetherThereIsAnArchive() {
        ArchiveIntervalsLoaderImpl loader = new ArchiveIntervalsLoaderImpl(TWO_PIECES, "cam");
        // The depth starts five seconds after the first recording's 00:00:00 begin, while its end
        // stays at the last recording's 12:00:00.
        assertEquals(TimeInterval.create(at("00:00:05"), at("12:00:00")), loader.depth().blockingFirst());
        assertTrue(loader.hasArchive().blockingFirst());
        // With no recordings, hasArchive() reports false.
        assertFalse(new ArchiveIntervalsLoaderImpl(new Recordings(), "cam").hasArchive().blockingFirst());
    }

    /**
     * A fresh loader for each call, so one step never starts from another's position.
     */
    private static long step(boolean forward, String from) {
        ArchiveIntervalsLoaderImpl loader = new ArchiveIntervalsLoaderImpl(TWO_PIECES, "cam");
        loader.updateCurrentPosition(at(from));
        return (forward ? loader.next() : loader.prev()).blockingFirst();
    }

    @Test
    public void archivePositionStepsByTenMinutesWithinTheDepth() {
        // Forward goes to the next ten-minute mark: from 08:23:40 to 08:30:00, and from a mark
        // such as 08:20:00 a full step on to 08:30:00.
        assertEquals(at("08:30:00"), step(true, "08:23:40"));
        assertEquals(at("08:30:00"), step(true, "08:20:00"));
        // Backward goes to the mark below, but from 08:20:15, only seconds past a mark, it passes
        // that mark and lands on 08:10:00.
        assertEquals(at("08:20:00"), step(false, "08:23:40"));
        assertEquals(at("08:10:00"), step(false, "08:20:15"));
        // Steps stay within the depth: 11:55 forward stops at the 12:00 end, and 00:03 back stops
        // at the 00:00:05 start rather than 00:00.
        assertEquals(at("12:00:00"), step(true, "11:55:00"));
        assertEquals(at("00:00:05"), step(false, "00:03:00"));
    }

    @Test
    public void archivePositionJumpsOverGapsToTheNearestRecording() {
        // 10:05 lies in the gap between 10:00 and 10:40; forward lands on the start of the next
        // recording, not on 10:10.
        assertEquals(at("10:40:00"), step(true, "10:05:00"));
        // Back from the 10:40 start crosses the gap to the first piece's 10:00 end; back from
        // 10:45 stops at 10:40, a mark inside a recording.
        assertEquals(at("10:00:00"), step(false, "10:40:00"));
        assertEquals(at("10:40:00"), step(false, "10:45:00"));
    }

    // ---- streams ----

    private static VideoStreamInfo stream(String id, int w, int h, int bitrate, String fourcc) {
        Statistic s = new Statistic();
        s.width = w;
        s.height = h;
        s.bitrate = bitrate;
        byte[] c = fourcc.getBytes(StandardCharsets.US_ASCII);
        // Packs the four ASCII bytes of the code little-endian, with the first letter in the
        // lowest byte, the form getStreamType reads back as text.
        s.streamType = (c[0] & 255) | (c[1] & 255) << 8 | (c[2] & 255) << 16 | (c[3] & 255) << 24;
        return VideoStreamInfo.create(id, s);
    }

    @Test
    public void streamsGoFromTheLightestToTheBestAndNameTheirCodec() {
        List<VideoStreamInfo> streams = new ArrayList<>(Arrays.asList(stream("hd", 1280, 720, 900, "H264"), stream("low", 640, 360, 500, "MJPG"),
                stream("hd-fast", 1280, 720, 400, "H265"), stream("none", 0, 0, 0, "MJPG")));
        streams.sort(VideoStreamInfo::compare);
        // Expected order: the 0x0 stream first, then 640x360, then the two 1280x720 streams,
        // bitrate 400 before 900.
        assertEquals(Arrays.asList("none", "low", "hd-fast", "hd"), streams.stream().map(s -> s.id).collect(java.util.stream.Collectors.toList()));
        // A stream with zero size and bitrate fails validate().
        assertFalse(streams.get(0).info.validate());
        assertEquals("H264", streams.get(3).info.getStreamType());
        assertEquals("H265", streams.get(2).info.getStreamType());
        // A Statistic with no stream type set reads as unknown.
        assertEquals("unknown", new Statistic().getStreamType());
    }
}
