/*
 * Declares Retrofit service interfaces for a video server's HTTP API, grouped by area: macros,
 * configuration, archive playback and event search, export, face search, camera telemetry,
 * statistics, groups and push subscriptions. Each call returns an RxJava Observable or Single. The
 * nested MediaUrl.Builder does not use Retrofit; it builds URL strings with OkHttp's
 * HttpUrl.Builder from a Server, so clients can open media streams themselves. Its HTTP URLs begin
 * with the server's scheme, host, effective port and path, plus an authToken query or embedded
 * credentials, and then add live or archive segments. The RTSP variants build their own host and
 * port and swap the scheme by string replacement.
 */
package com.pelrafen.an.api.axxonnext;

import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.model.CameraList;
import com.pelrafen.an.model.Group;
import com.pelrafen.an.model.GroupContains;
import com.pelrafen.an.model.GroupMembers;
import com.pelrafen.an.model.PushRegistrationData;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.axxonnext.AuditEvent;
import com.pelrafen.an.model.axxonnext.AxxonNextAction;
import com.pelrafen.an.model.axxonnext.AxxonNextAlarmEvent;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.AxxonNextDetectorEvent;
import com.pelrafen.an.model.axxonnext.CameraTelemetryConfig;
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.model.axxonnext.FaceSearchRequestBody;
import com.pelrafen.an.model.axxonnext.FaceSearchType;
import com.pelrafen.an.model.axxonnext.Frames;
import com.pelrafen.an.model.axxonnext.HardwareStatistic;
import com.pelrafen.an.model.axxonnext.MediaExportParams;
import com.pelrafen.an.model.axxonnext.MediaExportStatus;
import com.pelrafen.an.model.axxonnext.MediaStopResponse;
import com.pelrafen.an.model.axxonnext.Records;
import com.pelrafen.an.model.axxonnext.RenderedInfoResponse;
import com.pelrafen.an.model.axxonnext.RtspParams;
import com.pelrafen.an.model.axxonnext.SessionAcquireResponse;
import com.pelrafen.an.model.axxonnext.SourceEndpoint;
import com.pelrafen.an.model.axxonnext.Statistic;
import com.pelrafen.an.model.axxonnext.WebserverStatistic;
import com.pelrafen.an.model.axxonnext.layouts.Layouts;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import retrofit2.adapter.rxjava2.Result;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface AxxonNextApi {

    interface Actions {

        /**
         * The macro name fills a single path segment with Retrofit's default encoding, so a slash
         * in it is escaped rather than treated as a separator. The raw body is returned without
         * parsing.
         */
        @GET("macro/execute/{macro}")
        Observable<ResponseBody> executeMacro(@Path("macro") String macro);

    }

    interface Configuration {

        @GET("layouts")
        Observable<List<Layouts>> layouts();

        @GET("hosts/{hostname}")
        Single<ResponseBody> host(@Path("hostname") String hostname);

        @GET("hosts")
        Observable<List<String>> hosts();

        @GET("video-sources/")
        Single<Map<String, SourceEndpoint>> videoSources();

        @GET("video-origins/")
        Observable<Map<String, SourceEndpoint>> videoOrigins();

        @GET("macro/list/")
        Observable<AxxonNextAction.Response> macroActions();

        /**
         * The format and token-auth flag are fixed in the query, so only the source id varies. It
         * is inserted unencoded, so an id such as hosts/A/B keeps its slashes as path separators.
         */
        @GET("live/media/{videoSourceId}/?format=rtsp&enable_token_auth=1")
        Single<RtspParams> rtspParams(@Path(value = "videoSourceId", encoded = true) String videoSourceId);

        @GET("camera/list/")
        Single<CameraList> cameraList(
                @Query(value = "filter", encoded = true) String filter,
                @Query(value = "group_ids", encoded = true) String groupIds,
                @Query(value = "next_page", encoded = true) String nextPage,
                @Query(value = "limit", encoded = true) int limit
        );

    }

    interface Archive {

        @GET("archive/media/{videoSourceId}/{time}?h=0")
        @Streaming
        Observable<ResponseBody> play(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("time") AxxonNextDateTime time,
                @Query("w") int w,
                @Query("speed") int speed,
                @Query("id") String id,
                @Query("format") String format,
                @Query("arhive") String arhive
        );

        @GET("archive/media/{videoSourceId}/{time}?h=0")
        @Streaming
        Observable<ResponseBody> playDefault(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("time") AxxonNextDateTime time,
                @Query("w") int w,
                @Query("speed") int speed,
                @Query("id") String id,
                @Query("format") String format
        );

        /**
         * Only width and format vary here; h=0 is fixed, and the streamed body must be closed by
         * the subscriber.
         */
        @GET("live/media/{videoSourceId}/?h=0")
        @Streaming
        Observable<ResponseBody> live(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Query("w") int w,
                @Query("format") String format
        );

        @GET("live/media/snapshot/{videoSourceId}/?h=0")
        @Streaming
        Observable<ResponseBody> snapshot(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Query("w") int w
        );

        /**
         * The template puts endTime before beginTime in the path, so the URL's segment order
         * differs from the parameter order. The result limit is fixed at 5.
         */
        @GET("archive/contents/frames/{videoSourceId}/{endTime}/{beginTime}?limit=5")
        Observable<Frames> frames(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("arhive") String arhive
        );

        /**
         * This uses the same end-then-begin path order as frames. Unlike the fixed-scale variants
         * below, limit, offset and scale are all supplied by the caller.
         */
        @GET("archive/contents/intervals/{videoSourceId}/{endTime}/{beginTime}")
        Observable<Records> intervals(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("limit") int limit,
                @Query("offset") int offset,
                @Query("scale") int scale,
                @Query("arhive") String arhive
        );

        /**
         * Both range endpoints, limit=10 and scale are hard-coded in the path and query, so only
         * the source id and arhive vary.
         */
        @GET("archive/contents/intervals/{videoSourceId}/20380119T031407.000000/20000101T000000.000000?limit=10&scale=315360000")
        Observable<Records> depth(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Query("arhive") String arhive
        );

        /**
         * days, weeks, minutes and hours share one path and differ only in the fixed scale value;
         * each has limit=1000. Callers that need more rows must use intervals with an offset.
         */
        @GET("archive/contents/intervals/{videoSourceId}/{endTime}/{beginTime}?limit=1000&scale=86400")
        Observable<Records> days(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("arhive") String arhive
        );

        @GET("archive/contents/intervals/{videoSourceId}/{endTime}/{beginTime}?limit=1000&scale=604800")
        Observable<Records> weeks(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("arhive") String arhive
        );

        @GET("archive/contents/intervals/{videoSourceId}/{endTime}/{beginTime}?limit=1000&scale=60")
        Observable<Records> minutes(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("arhive") String arhive
        );

        @GET("archive/contents/intervals/{videoSourceId}/{endTime}/{beginTime}?limit=1000&scale=3600")
        Observable<Records> hours(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("arhive") String arhive
        );

        /**
         * The id uses default path encoding, so unlike videoSourceId any slash in it is escaped as
         * %2F.
         */
        @GET("archive/media/stop/{id}")
        Observable<MediaStopResponse> stop(
                @Path("id") String id
        );

        @GET("archive/media/{videoSourceId}/{time}?h=0")
        Observable<ResponseBody> frame(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("time") AxxonNextDateTime time,
                @Query("w") int width,
                @Query("id") String id,
                @Query("arhive") String arhive
        );

        /**
         * join=1 is fixed. The path again places endTime before beginTime, and limit and offset
         * page through the results.
         */
        @GET("archive/events/detectors/{videoSourceId}/{endTime}/{beginTime}?join=1")
        Observable<AxxonNextDetectorEvent.List> eventsDetectors(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("limit") int limit,
                @Query("offset") int offset
        );

        /**
         * This is the same query as eventsDetectors without a video source segment, so it spans
         * every source the server returns.
         */
        @GET("archive/events/detectors/{endTime}/{beginTime}?join=1")
        Observable<AxxonNextDetectorEvent.List> eventsDetectorsAll(
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("limit") int limit,
                @Query("offset") int offset
        );

        /**
         * It mirrors eventsDetectors for alerts, with the same end-then-begin path order and
         * paging parameters.
         */
        @GET("archive/events/alerts/{videoSourceId}/{endTime}/{beginTime}?join=1")
        Observable<AxxonNextAlarmEvent.List> eventsAlerts(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("limit") int limit,
                @Query("offset") int offset
        );

        /**
         * This is the all-sources alert query, matching eventsDetectorsAll's shape.
         */
        @GET("archive/events/alerts/{endTime}/{beginTime}?join=1")
        Observable<AxxonNextAlarmEvent.List> eventsAlertsAll(
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("limit") int limit,
                @Query("offset") int offset
        );

        @GET("archive/media/rendered-info/{id}")
        Observable<RenderedInfoResponse> info(
                @Path("id") String id
        );

    }

    interface ExportVideo {

        /**
         * Unlike the archive calls, the times are plain Strings, so callers must format them, and
         * here beginTime precedes endTime in the path. Result wraps either the Response or a
         * transport error, so the Single succeeds even on HTTP error codes and callers must
         * inspect it.
         */
        @POST("export/archive/{videoSourceId}/{beginTime}/{endTime}")
        Single<Result<ResponseBody>> start(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId,
                @Path("beginTime") String beginTime,
                @Path("endTime") String endTime,
                @Body MediaExportParams media
        );

        @GET("export/{id}/status")
        Single<MediaExportStatus> status(
                @Path("id") String id
        );

        @GET("export/{id}/file")
        @Streaming
        Single<ResponseBody> download(
                @Path("id") String id,
                @Query("name") String name
        );

        /**
         * This returns Result, like start, so a non-2xx status arrives as a value rather than an
         * error signal.
         */
        @DELETE("export/{id}")
        Single<Result<ResponseBody>> finish(
                @Path("id") String id
        );

    }

    interface FaceSearch {

        /**
         * The FaceSearchType value becomes a path segment through Retrofit's string conversion.
         * The request body is serialized by whichever converter the Retrofit instance was built
         * with.
         */
        @POST("search/{type}/{beginTime}/{endTime}")
        Single<Result<ResponseBody>> search(
                @Path("type") FaceSearchType type,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Body FaceSearchRequestBody requestBody
        );

        /**
         * The guid and type together form the result path; limit and offset page through the
         * events.
         */
        @GET("search/{type}/{GUID}/result")
        Single<FaceSearchEvent.EventsList> getResult(
                @Path("type") FaceSearchType type,
                @Path("GUID") String guid,
                @Query("limit") int limit,
                @Query("offset") int offset
        );

        @DELETE("search/{type}/{GUID}")
        Single<Result<ResponseBody>> cancel(
                @Path("type") FaceSearchType type,
                @Path("GUID") String guid
        );

    }

    interface TelemetryNext {

        /**
         * The camera id uses default path encoding here, so slashes in it are escaped. The same
         * holds for every telemetry call below.
         */
        @GET("control/telemetry/list/{id}")
        Single<String[]> list(
                @Path("id") String id
        );

        @GET("control/telemetry/info/{id}")
        Single<CameraTelemetryConfig> info(
                @Path("id") String id
        );

        /**
         * session_priority is sent as an int. release and keepalive send session_id as a String,
         * while the move, preset and zoom calls send it as an int.
         */
        @GET("control/telemetry/session/acquire/{id}")
        Single<SessionAcquireResponse> sessionAcquire(
                @Path("id") String id,
                @Query("session_priority") int sessionPriority
        );

        @GET("control/telemetry/session/release/{id}")
        Single<Result<ResponseBody>> sessionRelease(
                @Path("id") String id,
                @Query("session_id") String sessionId
        );

        @GET("control/telemetry/session/keepalive/{id}")
        Single<Result<ResponseBody>> sessionKeepalive(
                @Path("id") String id,
                @Query("session_id") String sessionId
        );

        @GET("control/telemetry/preset/info/{id}")
        Single<Map<Integer, String>> presetInfo(
                @Path("id") String id
        );

        /**
         * pan and tilt are sent as strings, so their formatting is left to the caller.
         */
        @GET("control/telemetry/move/{id}")
        Single<Result<ResponseBody>> movePanTilt(
                @Path("id") String id,
                @Query("session_id") int sessionId,
                @Query("mode") String mode,
                @Query("pan") String pan,
                @Query("tilt") String tilt
        );

        @GET("control/telemetry/move/point/{id}")
        Single<Result<ResponseBody>> moveToPoint(
                @Path("id") String id,
                @Query("session_id") int sessionId,
                @Query("x") float x,
                @Query("y") float y
        );

        /**
         * The action string picks the endpoint; for example action "zoom" and id "cam" give
         * control/telemetry/zoom/cam. This differs from zoomArea's fixed zoom/area path.
         */
        @GET("control/telemetry/{action}/{id}")
        Single<Result<ResponseBody>> moveDOF(
                @Path("action") String action,
                @Path("id") String id,
                @Query("mode") String mode,
                @Query("value") String value,
                @Query("session_id") int sessionId
        );

        /**
         * The preset calls return a bare ResponseBody rather than Result, so an HTTP error
         * surfaces as an error signal on the Single.
         */
        @GET("control/telemetry/preset/go/{id}")
        Single<ResponseBody> presetGo(
                @Path("id") String id,
                @Query("session_id") int sessionId,
                @Query("pos") int pos
        );

        @GET("control/telemetry/preset/set/{id}")
        Single<ResponseBody> presetSet(
                @Path("id") String id,
                @Query("session_id") int sessionId,
                @Query("label") String label,
                @Query("pos") int pos
        );

        @GET("control/telemetry/preset/remove/{id}")
        Single<ResponseBody> presetRemove(
                @Path("id") String id,
                @Query("session_id") int sessionId,
                @Query("pos") int pos
        );

        /**
         * The area is given as four floats x, y, w and h in the query, sent with Java's default
         * float-to-string form.
         */
        @GET("control/telemetry/zoom/area/{id}")
        Single<Result<ResponseBody>> zoomArea(
                @Path("id") String id,
                @Query("session_id") int sessionId,
                @Query("x") float x,
                @Query("y") float y,
                @Query("w") float w,
                @Query("h") float h
        );

    }

    interface Statistics {

        @GET("statistics/webserver")
        Single<WebserverStatistic> webserver();

        @GET("statistics/{videoSourceId}")
        Single<Statistic> videoSource(
                @Path(value = "videoSourceId", encoded = true) String videoSourceId
        );

        @GET("statistics/hardware")
        Single<List<HardwareStatistic>> hardware();

        @GET("statistics/hardware/domain")
        Single<List<HardwareStatistic>> domain();

        /**
         * host is a single path segment with default encoding. filter is sent as given, and
         * Retrofit omits it when null.
         */
        @GET("audit/{host}/{beginTime}/{endTime}")
        Single<AuditEvent.EventsList> audit(
                @Path("host") String host,
                @Path("beginTime") AxxonNextDateTime beginTime,
                @Path("endTime") AxxonNextDateTime endTime,
                @Query("filter") String filter
        );

    }

    interface GroupsApi {

        @GET("group")
        Observable<Group> getTree();

        /**
         * encoded = false is explicit, so a group id containing slashes stays a single escaped
         * segment.
         */
        @GET("group/contains/{id}")
        Observable<GroupContains> contains(
                @Path(value = "id", encoded = false) String id
        );

        @GET("group/{id}")
        Observable<GroupMembers> members(
                @Path(value = "id", encoded = false) String id
        );

    }

    interface PushNotifications {

        /**
         * The subscription is posted as a JSON-converted body and the raw response is returned.
         */
        @POST("notifications/subscription")
        Single<ResponseBody> register(@Body PushRegistrationData data);

        /**
         * Result is used here, so a failed unsubscribe does not terminate the Single with an
         * error.
         */
        @DELETE("notifications/subscription/{deviceId}")
        Single<Result<ResponseBody>> unregister(@Path("deviceId") String deviceId);

    }

    interface MediaUrl {

        String archiveScreenshot(String id, int width, int height, String beginTime, String ARM, String arhive); // TODO

        /**
         * Holds the Server that every built URL reads from. setServer must be called before
         * buildCommon, or buildCommon throws IllegalArgumentException. The returned object keeps a
         * reference to this Server and reads it on each call, so later changes to the Server show
         * up in later URLs.
         */
        class Builder {

            private Server server;

            public Builder() {
            }

            public Builder setServer(Server server) {
                this.server = server;
                return this;
            }

            public MediaUrl build() {
                if (server == null) {
                    throw new IllegalArgumentException("serverInfo can't be null");
                }
                return (id, width, height, beginTime, ARM, arhive) -> null; // todo implement
            }

            /**
             * Returns an anonymous CommonApi.MediaUrl whose methods all read the captured server
             * field, so the same Builder must not be handed a different server while the result is
             * in use.
             */
            public CommonApi.MediaUrl buildCommon() {
                if (server == null) {
                    throw new IllegalArgumentException("serverInfo can't be null");
                }

                return new CommonApi.MediaUrl() {

                    // Each call starts a fresh builder, so URLs never share query parameters. The
                    // server path is added as already encoded, and later segments are appended
                    // after it.
                    private HttpUrl.Builder preBuildedUrl() {
                        return authorize(
                                new HttpUrl.Builder()
                                        .scheme(server.getScheme())
                                        .host(server.getHost())
                                        .port(server.getEffectivePort())
                                        .encodedPath(server.getPath())
                        );
                    }

                    // A non-null cloud token, even an empty one, takes the query-parameter branch.
                    // Only a null token falls back to embedding login and password as URL user
                    // info, which percent-encodes special characters.
                    private HttpUrl.Builder authorize(HttpUrl.Builder builder) {
                        if (server.getCloudAuthToken() != null) {
                            builder.addQueryParameter("authToken", server.getCloudAuthToken());
                        } else {
                            builder.username(server.getUserInfoLogin())
                                    .password(server.getUserInfoPassword());
                        }
                        return builder;
                    }

                    @Override
                    public String snapshot(String cameraId, int width) {
                        HttpUrl.Builder urlBuilder = preBuildedUrl()
                                // http://server.example:8000/system/NEXT/live/media/snapshot/hosts/System.DefaultName/DeviceIpint.1/SourceEndpoint.video:0:0?w=800&h=0&_=1512284630521
                                .addPathSegment("live")
                                .addPathSegment("media")
                                .addPathSegment("snapshot");

                        // The id is split on "/" and each piece is added without re-encoding. For
                        // example hosts/S/DeviceIpint.1/SourceEndpoint.video:0:0 gives four
                        // segments, and the colons stay literal.
                        for (String component : cameraId.split("/")) {
                            urlBuilder.addEncodedPathSegment(component);
                        }

                        return urlBuilder
                                .addQueryParameter("w", String.valueOf(width))                      // "scaled frame width" ...Width of returned image in pixels. If not specified, image is returned with original resolution
                                .addQueryParameter("h", String.valueOf(0))                          // "scaled frame height" ...Height of returned image in pixels. If specified zero, height is calculated to keep aspect ratio.
                                .addQueryParameter("_", String.valueOf(new Date().getTime()))       // disable mobile client caching...
                                .build().toString();
                    }

                    @Override
                    public String snapshot(String cameraId, int width, long beginTime, String arm) {
                        HttpUrl.Builder urlBuilder = preBuildedUrl()
                                .addPathSegment("archive")
                                .addPathSegment("media");

                        for (String component : cameraId.split("/")) {
                            urlBuilder.addEncodedPathSegment(component);
                        }

                        // The begin time becomes one path segment after the camera segments, in
                        // the format produced by AxxonNextDateTime. The timestamp query ensures no
                        // two calls yield the same URL.
                        return urlBuilder
                                .addPathSegment(new AxxonNextDateTime(beginTime).toString())
                                .addQueryParameter("w", String.valueOf(width))
                                .addQueryParameter("h", String.valueOf(0))
                                .addQueryParameter("_", String.valueOf(new Date().getTime()))
                                .build().toString();
                    }

                    @Override
                    public String video(String cameraId, int fps, float scale, String encoding) {
                        HttpUrl.Builder urlBuilder = preBuildedUrl()
                                .addPathSegment("live")
                                .addPathSegment("media");

                        // Unlike the snapshot and play methods, this uses addPathSegment, so
                        // OkHttp percent-encodes characters in each piece that are not allowed in
                        // a path.
                        for (String component : cameraId.split("/")) {
                            urlBuilder.addPathSegment(component);
                        }

                        String videoUrl = urlBuilder
                                .addQueryParameter("format", encoding)
                                .addQueryParameter("_", String.valueOf(new Date().getTime()))
                                .build().toString();

                        return (("mp4".equals(encoding)
                                && !StringUtils.isEmpty(server.getCloudAuthToken()))) ?
                                videoUrl.replace("http:", "https:")
                                : videoUrl;
                    }

                    @Override
                    public String videoRTSP(int port, @NotNull String serverId) {
                        // For servers at 4.0 or above, an RTSP URL is built from the server host
                        // and the given port. It omits the server's base path from preBuildedUrl
                        // but still applies authorize.
                        if (server.isServerVersionGreaterOrEqualTo("4.0")) {
                            // rtsp:///hosts/platform0/video0/0/video.srv
                            String serverUrl = authorize(new HttpUrl.Builder()
                                .scheme("http")
                                .host(server.getHost())
                                .port(port)
                                .addPathSegment("hosts")
                                .addPathSegment(serverId)
                            ).toString();

                            // serverId was added as one segment, so its slashes became %2F. The
                            // second replace turns them back; for example platform0%2Fvideo0
                            // becomes platform0/video0. The first replace turns the leading http
                            // scheme into rtsp.
                            return serverUrl.replace("http", "rtsp").replace("%2F", "/");
                        } else {
                            // Older servers get the HTTP live URL in MJPEG format instead, with
                            // serverId used as the camera id.
                            return video(serverId, 0, 0f, "mjpeg");
                        }
                    }

                    @Override
                    public String play(String cameraId, int fps, long beginTime, double speed, String encoding, String playId, String arm) {
                        HttpUrl.Builder urlBuilder = preBuildedUrl()
                                .addPathSegment("archive")
                                .addPathSegment("media");

                        for (String component : cameraId.split("/")) {
                            urlBuilder.addEncodedPathSegment(component);
                        }

                        // The fps argument is sent as the w query value. The double speed is
                        // truncated by the int cast, so 1.9 becomes 1 and 0.5 becomes 0.
                        urlBuilder
                                .addPathSegment(new AxxonNextDateTime(beginTime).toString())
                                .addQueryParameter("w", String.valueOf(fps))
                                .addQueryParameter("h", String.valueOf(0))
                                .addQueryParameter("speed", String.valueOf((int) speed))
                                .addQueryParameter("format", encoding)
                                .addQueryParameter("id", playId);

                        // arhive is added only when arm is not null, empty or whitespace, so an
                        // absent archive leaves the parameter out entirely.
                        if (!StringUtils.isBlank(arm)) {
                            urlBuilder.addQueryParameter("arhive", arm);
                        }

                        // The cache-busting timestamp is appended last, after the optional arhive.
                        urlBuilder.addQueryParameter("_", String.valueOf(new Date().getTime()));

                        return urlBuilder.build().toString();
                    }

                    @Override
                    public String playRtsp(String serverId, long beginTime, double speed, int port, String playId, String arm) {
                        // This follows the same RTSP construction as videoRTSP, with
                        // archive/hosts/serverId/time segments plus speed (truncated to int) and
                        // the play id as queries. The query string survives the later http-to-rtsp
                        // and %2F-to-slash replacements unchanged.
                        if (server.isServerVersionGreaterOrEqualTo("4.0")) {
                            // rtsp://203.0.113.10:1235/archive/hosts/platform0/video0/0/video.srv/20180924T000000.820?speed=1&id=_axxon_company_mobile_0_0_video_20180924T141744.552457_6c4622f25584f0680b4c3cd4c4e8f4b9
                            String serverUrl = authorize(new HttpUrl.Builder()
                                .scheme("http")
                                .host(server.getHost())
                                .port(port) // or default 554?
                                .addPathSegment("archive")
                                .addPathSegment("hosts")
                                .addPathSegment(serverId)
                                .addPathSegment(new AxxonNextDateTime(beginTime).toString())
                                .addQueryParameter("speed", String.valueOf((int) speed))
                                .addQueryParameter("id", playId)
                            ).toString();

                            return serverUrl.replace("http", "rtsp").replace("%2F", "/");
                        } else {
                            // The fallback reuses the HTTP archive URL with w=0 and MJPEG format,
                            // passing arm through so arhive may appear.
                            return play(serverId, 0, beginTime, speed, "mjpeg", playId, arm);
                        }
                    }

                    @Override
                    public String timestamps(String serverId) {
                        // http://hostname:8000/system/NEXT/archive/media/time-on/hosts/platform0/video0/0/video.srv?interval=2018-07-09+11:10:47.344%2C2018-07-09+13:10:47.344&resolution=8
                        return preBuildedUrl()
                                .addPathSegment("archive")
                                .addPathSegment("media")
                                .addPathSegment("time-on")
                                .addPathSegment(serverId)
                                .build().toString();
                    }

                    @Override
                    public String timestamps(String cameraId, String agentOrHostName) {
                        // http://hostname:8000/system/NEXT/archive/media/hosts/{someHost}/time-on/hosts/platform0/video0/0/video.srv
                        return preBuildedUrl()
                                .addPathSegment("archive")
                                .addPathSegment("media")
                                .addEncodedPathSegment(agentOrHostName)
                                .addPathSegment("time-on")
                                .addPathSegment(cameraId)
                                .build().toString();
                    }

                };
            }

        }

    }

}
