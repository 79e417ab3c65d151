/*
 * Declares the client-side contract for a camera server, split into nested interfaces by area:
 * live and archive media, URL builders for that media, camera groups, archive intervals, actions
 * and macros, statistics, two families of pan, tilt and zoom control, push registration, face
 * search, video export, camera online state and server version. Every method returns an RxJava
 * Observable or Single, or a plain String URL in MediaUrl, so callers compose requests reactively
 * and receive failures as error signals, except where a Retrofit Result wrapper carries them as
 * values. Only ProductOld and Product carry Retrofit HTTP annotations, so only they can be turned
 * into Retrofit services directly.
 */
package com.pelrafen.an.api.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrafen.an.model.AudioFrame;
import com.pelrafen.an.model.AudioTypedOutput;
import com.pelrafen.an.model.Group;
import com.pelrafen.an.model.GroupContains;
import com.pelrafen.an.model.GroupMembers;
import com.pelrafen.an.model.OnlineState;
import com.pelrafen.an.model.PushRegistrationData;
import com.pelrafen.an.model.VideoFrame;
import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.archive.TimeIntervalList;
import com.pelrafen.an.model.axxonnext.AuditEvent;
import com.pelrafen.an.model.axxonnext.CameraTelemetryConfig;
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.model.axxonnext.FaceSearchRequestBody;
import com.pelrafen.an.model.axxonnext.FaceSearchType;
import com.pelrafen.an.model.axxonnext.HardwareStatistic;
import com.pelrafen.an.model.axxonnext.MediaExportParams;
import com.pelrafen.an.model.axxonnext.MediaExportStatus;
import com.pelrafen.an.model.axxonnext.ServerVersion;
import com.pelrafen.an.model.axxonnext.Statistic;
import com.pelrafen.an.model.axxonnext.WebserverStatistic;
import com.pelrafen.an.model.intellect.Entity;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava2.Result;
import retrofit2.http.GET;

public interface CommonApi {
    /**
     * Reactive media streams: video frames at a timestamp, playback at a speed and scale, live
     * video, and two-way audio. keepAlive is nullable for the video methods but required for every
     * audio method.
     */
    interface Media {
        @NonNull Observable<VideoFrame> frame(int counter, long timeserial);

        @NonNull Observable<VideoFrame> frame(int counter, long timeserial, @Nullable String sessionId);

        @NonNull Observable<VideoFrame> play(int counter, long timeserial, double speed, float scale,
                                             @Nullable String sessionId, @Nullable String keepAlive);

        @NonNull Observable<VideoFrame> snapshotStream(int counter, float scale);

        @NonNull Observable<VideoFrame> live(int counter, float scale, @Nullable String keepAlive);

        @NonNull Observable<Long> info();

        @NonNull Observable<Boolean> stop();

        @NonNull Observable<ResponseBody> audioOut(@NonNull String keepAlive, @NonNull AudioTypedOutput body);

        @NonNull Observable<ResponseBody> audioStop(@NonNull String keepAlive);

        @NonNull Observable<AudioFrame> audioInArc(@NonNull String keepAlive, long startTime, long endTime);

        @NonNull Observable<AudioFrame> audioInLive(@NonNull String keepAlive);
    }

    /**
     * Builds request URLs as Strings instead of running requests. Several optional parameters such
     * as scale, toTime, sleep and dropBFrames are passed as Strings here, while video takes scale
     * as a float.
     */
    interface MediaUrl {
        @NonNull String videoRTSP(int counter, @Nullable String sessionId);

        @NonNull String snapshot(@Nullable String sessionId, int counter);

        @NonNull String snapshot(@Nullable String sessionId, int counter, long timestamp, String sleep);

        @NonNull String video(@Nullable String sessionId, int counter, float scale, String sleep);

        @NonNull String play(@Nullable String sessionId, int counter, long timestamp, double speed,
                             String scale, String toTime, String sleep);

        @NonNull String timestamps(@Nullable String sessionId);

        @NonNull String timestamps(@Nullable String sessionId, String timestamp);

        @NonNull String playRtsp(@Nullable String sessionId, long timestamp, double speed, int counter, String dropBFrames, String keepAlive);
    }

    interface GroupsApi {
        @NonNull Observable<Group> getTree();

        @NonNull Observable<GroupContains> contains(@NonNull String groupId);

        @NonNull Observable<GroupMembers> members(@NonNull String groupId);
    }

    /**
     * cameraId may be null for intervals, days, hours and minutes but not for depth and time;
     * days, hours and minutes share one signature.
     */
    interface Archive {
        @NonNull Observable<TimeIntervalList> intervals(@Nullable String cameraId, long from, long to, int gap, int maxLengthInMinutes, int minLengthInMinutes);

        @NonNull Observable<TimeInterval> depth(@NonNull String cameraId);

        @NonNull Observable<String> time(@NonNull String cameraId, @NonNull String sessionId);

        @NonNull Observable<TimeIntervalList> days(@Nullable String cameraId, long fromTime, long toTime);

        @NonNull Observable<TimeIntervalList> hours(@Nullable String cameraId, long fromTime, long toTime);

        @NonNull Observable<TimeIntervalList> minutes(@Nullable String cameraId, long fromTime, long toTime);
    }

    interface Actions {
        @NonNull Observable<Boolean> executeAction(String hostName, String displayName);

        @NonNull Observable<Boolean> executeMacro(String macroId);
    }

    /**
     * Mixes stream types: hardware and audit are Observables that may emit several values, while
     * webserver and forCamera emit exactly one value or an error.
     */
    interface Statistics {
        @NonNull Observable<HardwareStatistic> hardware();

        @NonNull Single<WebserverStatistic> webserver();

        @NonNull Single<Statistic> forCamera(String cameraId);

        @NonNull Observable<AuditEvent> audit(String allCamerasId, long timeFrom, long timeTo, String event);
    }

    /**
     * sessionAcquire emits an Integer, while the session-bound calls take sessionId as a String.
     * moveToPoint and zoomArea take float coordinates and no session id.
     */
    interface TelemetryNext {
        @NonNull Single<Boolean> sessionKeepalive(String cameraIdEncoded, String sessionId);

        @NonNull Single<Boolean> sessionRelease(String cameraIdEncoded, String sessionId);

        @NonNull Single<Integer> sessionAcquire(String cameraIdEncoded, int deviceType);

        @NonNull Single<Boolean> moveStop(String cameraIdEncoded, int deviceType, String sessionId);

        @NonNull Single<Boolean> moveDof(String cameraIdEncoded, int deviceType, String direction, String velocity, String sessionId);

        @NonNull Single<Boolean> zoomStart(String cameraIdEncoded, int deviceType, String direction, String sessionId);

        @NonNull Single<Boolean> zoomStop(String cameraIdEncoded, int deviceType, String sessionId);

        @NonNull Single<Boolean> movePanTilt(String cameraIdEncoded, int deviceType, String pan, String tilt, String sessionId);

        @NonNull Single<Boolean> moveToPoint(String cameraIdEncoded, int deviceType, float x, float y);

        @NonNull Single<Boolean> zoomArea(String encodedCameraId, int deviceType, float x1, float y1, float x2, float y2);

        @NonNull Single<String[]> list(String encodedCameraId);

        @NonNull Single<CameraTelemetryConfig> info(String encodedCameraId);

        @NonNull Single<ResponseBody> presetGo(String encodedCameraId, int deviceType, int distance);

        @NonNull Single<ResponseBody> presetRemove(String encodedCameraId, int deviceType, int distance);

        @NonNull Single<ResponseBody> presetSet(String encodedCameraId, int deviceType, String name, int distance);

        /**
         * Emits a map keyed by Integer with String values, one entry per key.
         */
        @NonNull Single<Map<Integer, String>> presetInfo(String encodedCameraId);
    }

    /**
     * Addressed by an Entity instead of an id string; every call emits the raw ResponseBody,
     * leaving any parsing to the caller.
     */
    interface TelemetryIntellect {
        @NonNull Single<ResponseBody> moveToPoint(@NonNull Entity entity, int index, float x, float y);

        @NonNull Single<ResponseBody> moveUp(@NonNull Entity entity, int speed);

        @NonNull Single<ResponseBody> moveDown(@NonNull Entity entity, int speed);

        @NonNull Single<ResponseBody> moveLeft(@NonNull Entity entity, int speed);

        @NonNull Single<ResponseBody> moveRight(@NonNull Entity entity, int speed);

        @NonNull Single<ResponseBody> zoomIn(@NonNull Entity entity, int index);

        @NonNull Single<ResponseBody> zoomOut(@NonNull Entity entity, int index);

        @NonNull Single<ResponseBody> zoomArea(@NonNull Entity entity, int index, float x1, float y1, float x2, float y2);

        @NonNull Single<ResponseBody> command(@NonNull Entity camera, int function, @NonNull String args);

        @NonNull Single<ResponseBody> presetGo(@NonNull Entity entity, int count, int presetNumber);
    }

    interface PushNotifications {
        @NonNull Single<ResponseBody> register(@NonNull PushRegistrationData registrationData);

        /**
         * Result wraps the outcome, so HTTP and network errors arrive as a value to inspect
         * instead of ending the Single through onError.
         */
        @NonNull Single<Result<ResponseBody>> unregister(@NonNull String token);

    }

    /**
     * Each call takes a FaceSearchType; getResult and cancel also take a searchId.
     */
    interface FaceSearch {
        @NonNull Single<String> search(@NonNull FaceSearchType type,
                                       long startTime,
                                       long endTime,
                                       @NonNull FaceSearchRequestBody body);

        @NonNull Single<List<FaceSearchEvent>> getResult(@NonNull FaceSearchType type,
                                                         @NonNull String searchId);

        /**
         * Wrapped in Result like unregister, so a failed cancel arrives as a value rather than an
         * error signal.
         */
        @NonNull Single<Result<ResponseBody>> cancel(@NonNull FaceSearchType type,
                                                     @NonNull String searchId);
    }

    /**
     * start emits a String, while finish, status and download each take an exportId.
     */
    interface VideoExport {
        @NonNull Single<String> start(@NonNull String cameraId,
                                      long startTime,
                                      long endTime,
                                      @NonNull MediaExportParams exportParams);

        @NonNull Single<Integer> finish(@NonNull String exportId);

        @NonNull Single<MediaExportStatus> status(@NonNull String exportId);

        /**
         * range is nullable, so a download can be requested without one.
         */
        @NonNull Single<InputStream> download(@NonNull String exportId,
                                              @Nullable String range);
    }

    interface CameraStateApi {
        /**
         * Each emission is a whole map from String keys to OnlineState and may carry several
         * entries.
         */
        @NonNull Observable<Map<String, OnlineState>> observeChanges();
    }

    /**
     * Two relative paths for the same version query, both read as raw Strings; versionOld2 adds
     * the asip-api prefix.
     */
    interface ProductOld {
        @GET("product/version")
        @NonNull Observable<String> versionOld1();

        @GET("asip-api/product/version")
        @NonNull Observable<String> versionOld2();
    }

    /**
     * Same path as versionOld1, but the body is converted into ServerVersion by the converter the
     * Retrofit instance is built with.
     */
    interface Product {
        @GET("product/version")
        @NonNull Observable<ServerVersion> version();
    }
}
