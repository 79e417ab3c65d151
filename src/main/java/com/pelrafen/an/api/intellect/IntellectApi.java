/*
 * Declares the Retrofit service interfaces for this server type and a MediaUrl builder that
 * assembles media URLs by hand. The interfaces cover configuration, object and macro actions,
 * archive and live video, audio, PTZ telemetry and push subscriptions, and each returns an RxJava
 * Observable or Single. Methods whose type is wrapped in Result deliver network and HTTP failures
 * as values instead of stream errors, so callers must inspect them. MediaUrl.Builder needs
 * setServer before build or buildCommon, and the objects it returns read the builder's server
 * field on every call, so a later setServer on the same builder changes URLs from objects already
 * built.
 */
package com.pelrafen.an.api.intellect;

import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.model.AudioTypedOutput;
import com.pelrafen.an.model.PushRegistrationData;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.intellect.Entity;
import com.pelrafen.an.model.intellect.IntellectAction;
import com.pelrafen.an.model.intellect.IntellectDateTime;
import com.pelrafen.an.model.intellect.IntellectEvent;
import com.pelrafen.an.model.intellect.Records;
import com.pelrafen.an.model.intellect.map.BuildingMap;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava2.Result;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public class IntellectApi {
    public interface Configuration {
        @GET("secure/configuration/")
        Single<List<Entity>> objects();

        @GET("secure/configuration/{object}/state/actions/")
        Observable<List<IntellectAction>> objectActions(@Path("object") String id);

        @GET("secure/events")
        Observable<List<IntellectEvent>> events(@Query("to") IntellectDateTime to,
                                                @Query("from") IntellectDateTime from,
                                                @Query("count") int count);

        @GET("secure/actions/")
        Observable<List<IntellectAction>> macroActions();

        @GET("secure/kartas/")
        Single<List<BuildingMap>> maps();

        /**
         * Unlike the methods above, these carry no HTTP method annotation.
         */
        Observable<ResponseBody> objectState(String id);
        Observable<ResponseBody> object(String id);

        Observable<ResponseBody> objectClasses();
        Observable<ResponseBody> objectClasses(String type);
        Observable<ResponseBody> objectClassStates(String type);
        Observable<ResponseBody> objectClassState(String type, String state);
    }

    public interface Actions{
        /**
         * The object id and action name become path segments, and params is sent as the raw
         * request body; the Result wrapper means a failed execution arrives as a value with
         * isError or a non-2xx response instead of onError.
         */
        @PUT("secure/configuration/{object}/state/actions/{action}/execute")
        Observable<Result<ResponseBody>> executeAction(@Path("object") String object, @Path("action") String action, @Body String params);

        /**
         * Same contract as executeAction, but the macro is addressed directly under
         * secure/actions, with no owning object.
         */
        @PUT("secure/actions/{macro}/execute")
        Observable<Result<ResponseBody>> executeMacro(@Path("macro") String macro, @Body String params);
    }

    public interface Archive {
        /**
         * The command, version and session id are fixed in the URL, so only the camera and the
         * requested time vary; callers read the actual frame time from the response headers.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.frame&normalize=true")
        Observable<Result<ResponseBody>> frame(@Query("video_in") String cam, @Query("time") IntellectDateTime time);

        @GET("secure/video/action.do?version=4.10.0.0&sessionid=1234567890&normalize=true&command=frame.video")
        @Streaming
        Observable<ResponseBody> snapshot(@Query("video_in") String cam, @Query("width") Integer width);

        /**
         * Forward archive playback from timeFrom to timeTo; the body is a streamed multipart
         * response of frames, and null imageWidth or speed are omitted from the query.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.play&normalize=true")
        @Streaming
        Observable<Result<ResponseBody>> play(@Query("video_in") String cam,
                                              @Query("time_from") IntellectDateTime timeFrom,
                                              @Query("time_to") IntellectDateTime timeTo,
                                              @Query("imageWidth") Integer imageWidth,
                                              @Query("speed_factor") Double speed,
                                              @Query("fps") float fps);

        /**
         * Differs from play only by the reverse command in the URL and a primitive speed, so
         * speed_factor is always sent.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.play.reverse&normalize=true")
        @Streaming
        Observable<Result<ResponseBody>> playReverse(@Query("video_in") String cam,

                                                      @Query("time_from") IntellectDateTime timeFrom,
                                                      @Query("time_to") IntellectDateTime timeTo,
                                                      @Query("imageWidth") Integer imageWidth,
                                                      @Query("speed_factor") double speed,
                                                      @Query("fps") float fps);

        /**
         * No command is set in the URL, unlike the archive calls; the response is streamed
         * multipart frames for the given video input.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&normalize=true")
        @Streaming
        Observable<ResponseBody> live(@Query("video_in") String videoIn,
                                      @Query("imageWidth") Integer imageWidth,
                                      @Query("fps") float fps);

        /**
         * weeks, days, hours and minutes differ only in the split_threshold fixed in the URL
         * (604800, 86400, 3600 and 60), and each is capped at max_count=1000.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.intervals&split_threshold=604800&max_count=1000")
        Observable<Records> weeks(@Query("video_in") String cam,
                                  @Query("time_to") IntellectDateTime timeTo,
                                  @Query("time_from") IntellectDateTime timeFrom);

        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.intervals&split_threshold=86400&max_count=1000")
        Observable<Records> days(@Query("video_in") String cam,
                                  @Query("time_to") IntellectDateTime timeTo,
                                  @Query("time_from") IntellectDateTime timeFrom);

        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.intervals&split_threshold=3600&max_count=1000")
        Observable<Records> hours(@Query("video_in") String cam,
                                  @Query("time_to") IntellectDateTime timeTo,
                                  @Query("time_from") IntellectDateTime timeFrom);

        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.intervals&split_threshold=60&max_count=1000")
        Observable<Records> minutes(@Query("video_in") String cam,
                                  @Query("time_to") IntellectDateTime timeTo,
                                  @Query("time_from") IntellectDateTime timeFrom);

        /**
         * Both ends of the time range are fixed in the URL and max_count is 10, so only the camera
         * is passed in.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.intervals&split_threshold=315360000&max_count=10&time_from=2000-01-01T00:00:00.000+00:00&time_to=2038-01-19T03:14:07.000+00:00")
        Observable<Records> depth(@Query("video_in") String cam);

        /**
         * General form of the interval queries: the caller chooses the split threshold, the page
         * size through max_count and the starting position through offset.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=1234567890&command=arc.intervals")
        Observable<Records> intervals(@Query("video_in") String cam,
                                        @Query("time_to") IntellectDateTime timeTo,
                                        @Query("time_from") IntellectDateTime timeFrom,
                                        @Query("max_count") int maxCount,
                                        @Query("offset") int offset,
                                        @Query("split_threshold") int splitThreshold);

    }

    public interface Audio {
        /**
         * The body is declared as 16-bit linear PCM at 8000 Hz, one channel, and the connection is
         * asked to stay open between uploads.
         */
        @Headers({"Content-Type: audio/L16;rate=8000;channels=1",
                "Connection: keep-alive"})
        @POST("secure/video/action.do?version=4.9.0.0&sessionid=FC126734&command=audio.receive")
        Observable<ResponseBody> out(@Query(value="audio_out", encoded = false) String audioOut, @Body AudioTypedOutput audio);

        /**
         * Streams live audio in L16 format as a multipart body, which IntellectMedia splits into
         * frames.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=FC126734&command=audio.play&format=L16")
        @Streaming
        Observable<ResponseBody> liveIn(@Query("audio_in") String audioIn);

        /**
         * Uses a different session id from liveIn and out, which is fixed in the URL.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=29101F1&command=audio.stop&format=L16")
        Observable<ResponseBody> stop(@Query("audio_in") String audioIn);

        /**
         * Archive audio for the range timeFrom to timeTo, in the same streamed L16 multipart form
         * as liveIn.
         */
        @GET("secure/video/action.do?version=4.9.0.0&sessionid=29101F1&command=arc.play&format=L16")
        @Streaming
        Observable<ResponseBody> arcIn(@Query("audio_in") String audioIn, @Query("time_from") IntellectDateTime timeFrom, @Query("time_to") IntellectDateTime timeTo);
    }

    public interface Notification {

    }

    public interface TelemetryIntl {
        /**
         * Fields in an interface are implicitly static final, which makes this a compile-time
         * constant that can be concatenated inside the annotations below.
         */
        String base = "secure/video/action.do?version=4.7.8.0&sessionid=DEADBEEF&target=PTZ";

        /**
         * Generic PTZ call: the command name comes from the caller, while the methods below each
         * fix one command in the URL.
         */
        @GET(base + "")
        Single<ResponseBody> command(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed, @Query("command") String target);

        @GET(base + "&command=UP")
        Single<ResponseBody> moveUp(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed);

        @GET(base + "&command=DOWN")
        Single<ResponseBody> moveDown(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed);

        @GET(base + "&command=LEFT")
        Single<ResponseBody> moveLeft(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed);

        @GET(base + "&command=RIGHT")
        Single<ResponseBody> moveRight(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed);

        @GET(base + "&command=ZOOM_IN")
        Single<ResponseBody> zoomIn(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed);

        @GET(base + "&command=ZOOM_OUT")
        Single<ResponseBody> zoomOut(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed);

        /**
         * presetVal is sent as the preset query parameter alongside the speed.
         */
        @GET(base + "&command=GO_PRESET")
        Single<ResponseBody> presetGo(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed, @Query("preset") int presetVal);

        /**
         * Sends the rectangle x, y, w and h as float query values; their coordinate system is
         * whatever the server expects.
         */
        @GET(base + "&command=AREAZOOM")
        Single<ResponseBody> zoomArea(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed, @Query("x") float x, @Query("y") float y, @Query("w") float w, @Query("h") float h);

        @GET(base + "&command=POINTMOVE")
        Single<ResponseBody> moveToPoint(@Query("cam.id") String camId, @Query("targetid") String targetId, @Query("speed") int speed, @Query("x") float x, @Query("y") float y);

    }

    public interface PushNotifications {
        /**
         * A failed registration surfaces as a Single error, because the body is unwrapped.
         */
        @POST("notifications/subscription")
        Single<ResponseBody> register(@Body PushRegistrationData regData);

        /**
         * Wrapped in Result, so an HTTP failure on unsubscribe arrives as a value the caller must
         * check.
         */
        @DELETE("notifications/subscription/{deviceId}")
        Single<Result<ResponseBody>> unregister(@Path("deviceId") String deviceId);
    }

    public interface MediaUrl {
        String mapLayerImage(String mapId, String layerId);
        String objectStateImage(String objectId);
        String objectClassStateImage(String objectClass, String objectState);

        class Builder {

            /**
             * Placeholder used as login or password when the server has an empty one, so the
             * userinfo part of the URL is never blank.
             */
            private static String fakeUserData = "fake";
            private Server server;

            public Builder setServer(Server server) {
                this.server = server;
                return this;
            }

            public MediaUrl build() {
                // Every URL is built from the server's scheme, host, port and path, so a missing
                // server is rejected up front instead of causing a NullPointerException later.
                if (server == null) throw new IllegalArgumentException("serverInfo can't be null");

                return new MediaUrl() {

                    @Override
                    public String mapLayerImage(String mapId, String layerId) {
                        // encodedPath keeps the server's base path as given, and addPathSegment
                        // percent-encodes mapId and layerId, so ids containing slashes stay within
                        // one segment.
                        return new HttpUrl.Builder().scheme(server.getScheme()).host(server.getHost()).port(server.getEffectivePort())
                                .encodedPath(server.getPath()).addPathSegment("secure").addPathSegment("kartas").addPathSegment(mapId)
                                .addPathSegment("layers").addPathSegment(layerId).addPathSegment("image.png")
                                .build().toString();
                    }

                    @Override
                    public String objectStateImage(String objectId) {
                        // Same base as mapLayerImage, addressing the state image of one configured
                        // object.
                        return new HttpUrl.Builder().scheme(server.getScheme()).host(server.getHost()).port(server.getEffectivePort())
                                .encodedPath(server.getPath()).addPathSegment("secure").addPathSegment("configuration").addPathSegment(objectId)
                                .addPathSegment("state").addPathSegment("image.png")
                                .build().toString();
                    }

                    @Override
                    public String objectClassStateImage(String objectClass, String objectState) {
                        return null;
                    }
                };
            }

            public CommonApi.MediaUrl buildCommon() {
                if (server == null) throw new IllegalArgumentException("serverInfo can't be null");

                return new CommonApi.MediaUrl() {
                    @Override
                    public String video(String id, int width, float fps, String format) {
                        // An empty login or password is replaced by the placeholder; unlike play
                        // below, a null value here would throw on isEmpty.
                        String login = (server.getUserInfoLogin().isEmpty()) ? fakeUserData : server.getUserInfoLogin();
                        String password = (server.getUserInfoPassword().isEmpty()) ? fakeUserData : server.getUserInfoPassword();
                        // Servers at 4.10.0 or later get version 4.10.0 and older ones get
                        // 4.9.0.0.
                        String version = server.isServerVersionGreaterOrEqualTo("4.10.0") ? "4.10.0" : "4.9.0.0";

                        // Credentials go both into the URL's userinfo and into the login and
                        // password query parameters.
                        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(server.getScheme()).host(server.getHost()).port(server.getEffectivePort())
                                .encodedPath(server.getPath()).username(login).password(password)
                                .addPathSegment("secure").addPathSegment("video").addPathSegment("action.do")
                                .addQueryParameter("login", login)
                                .addQueryParameter("password", password)
                                .addQueryParameter("version", version)
                                .addQueryParameter("sessionid", "1234567890")
                                .addQueryParameter("normalize", "true")
                                .addQueryParameter("video_in", id);
                                // Zero or negative width and fps are left out so the server uses
                                // its defaults; for example, width 640 and fps 0 add only
                                // imageWidth=640.
                                if (width > 0) builder.addQueryParameter("imageWidth", String.valueOf(width));
                                if (fps > 0) builder.addQueryParameter("fps", String.valueOf(fps));

                                // The current time in milliseconds makes each built URL distinct,
                                // so an intermediate cache cannot return an earlier stream.
                                builder.addQueryParameter("_", String.valueOf(new Date().getTime()));
                                return builder.build().toString();

                    }

                    @Override
                    public String videoRTSP(int port, String id) {
                        String login = (server.getUserInfoLogin().isEmpty()) ? "fake" : server.getUserInfoLogin();
                        String password = (server.getUserInfoPassword().isEmpty()) ? "fake" : server.getUserInfoPassword();
                        String digitalId = "";
                        try {
                            // The id is expected to be colon-separated, and the part after the
                            // first colon becomes the RTSP path; for "X:5" the path is /5, and if
                            // there is no colon the index error is swallowed and the segment stays
                            // empty.
                            digitalId = id.split(":")[1];
                        } catch (Exception e) {}

                        // The port argument replaces the server's effective port, and the URL is
                        // built as http, then turned into rtsp by text replacement; %2F is turned
                        // back into "/" so a slash inside digitalId becomes a real path separator.
                        return new HttpUrl.Builder().scheme(server.getScheme()).host(server.getHost())
                                .port(port).username(login).password(password)
                                .addPathSegment(digitalId)
                                .toString().replace("http", "rtsp").replace("%2F", "/");
                    }

                    @Override
                    public String play(String id, int width, long date, double speed, String format, String trackId, String trackType) {
                        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(server.getScheme()).host(server.getHost()).port(server.getEffectivePort())
                                .encodedPath(server.getPath())
                                .addPathSegment("secure").addPathSegment("video").addPathSegment("action.do")
                                .addQueryParameter("version", "4.9.0.0")
                                .addQueryParameter("sessionid", "1234567890")
                                .addQueryParameter("video_in", id);

                        // Width 0 omits imageWidth, which is how playRtsp asks for the native
                        // size.
                        if (width != 0) builder.addQueryParameter("imageWidth", String.valueOf(width));

                        // The sign of speed selects direction. For example, 2.0 gives arc.play
                        // with speed_factor 2.0, -2.0 gives arc.play.reverse with speed_factor
                        // 2.0, and 1.0 or -1.0 sends no speed_factor; speed 0 falls into the
                        // reverse branch with speed_factor 0.0.
                        if (speed > 0) {
                            // progressive speed
                            builder.addQueryParameter("command", "arc.play");
                            if (speed != 1.0) builder.addQueryParameter("speed_factor", String.valueOf(speed));
                        } else {
                            // reverse speed
                            builder.addQueryParameter("command", "arc.play.reverse");
                            double reversedSpeed = Math.abs(speed);
                            if (reversedSpeed != 1.0) builder.addQueryParameter("speed_factor", String.valueOf(reversedSpeed));
                        }

                        // Only null credentials are skipped here, so empty strings are still sent,
                        // unlike the placeholder substitution in video and snapshot.
                        if (server.getUserInfoLogin() != null) builder.addQueryParameter("login", server.getUserInfoLogin());
                        if (server.getUserInfoPassword() != null) builder.addQueryParameter("password", server.getUserInfoPassword());
                        // Added as already encoded, so IntellectDateTime's text form goes into the
                        // query unchanged.
                        builder.addEncodedQueryParameter("time_from", new IntellectDateTime(date).toString());
                        builder.addQueryParameter("normalize", "true");
                        builder.addQueryParameter("_", String.valueOf(new Date().getTime()));
                        // Converts percent-encoded spaces in the final URL to "+", so a space in
                        // the time value or elsewhere reaches the server in form style.
                        return builder.build().toString().replaceAll("%20", "+");
                    }

                    @Override
                    public String playRtsp(String id, long date, double speed, int port, String format, String trackId) {
                        // Delegates to play with width 0; port, format and trackId are not used in
                        // the URL.
                        return play(id, 0 , date, speed, format, trackId, null);
                    }

                    @Override
                    public String snapshot(String id, int width) {
                        String login = (server.getUserInfoLogin().isEmpty()) ? fakeUserData : server.getUserInfoLogin();
                        String password = (server.getUserInfoPassword().isEmpty()) ? fakeUserData : server.getUserInfoPassword();

                        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(server.getScheme()).host(server.getHost()).port(server.getEffectivePort())
                                .encodedPath(server.getPath())
                                .addPathSegment("secure").addPathSegment("video").addPathSegment("image.jpg")
                                .addQueryParameter("login", login)
                                .addQueryParameter("password", password)
                                .addQueryParameter("video_in", id)
                                .addQueryParameter("version", "4.7.8.0");

                        // Width 0 leaves the server's default size, and a timestamp parameter
                        // follows so repeated snapshots are fetched fresh.
                        if (width != 0) builder.addQueryParameter("width", String.valueOf(width));
                        builder.addQueryParameter("_", String.valueOf(new Date().getTime()));
                        return builder.build().toString();

                    }

                    @Override
                    public String snapshot(String id, int width, long date, String format) {
                        return null;
                    }

                    @Override
                    public String timestamps(String id, String format) {
                        return null;
                    }

                    @Override
                    public String timestamps(String id) {
                        return null;
                    }
                };
            }

        }
    }
}
