/*
 * Implements the AxxonClient contract for one video server over HTTP JSON services, a WebSocket
 * and server-sent events. The constructor builds one service proxy per server area, such as
 * configuration, archive, telemetry, groups, statistics, push, face search and export, all sharing
 * the same OkHttpClient, executor, Server and client version. connect() must run first. It takes
 * the camera configuration from a local cache or the network, whichever arrives first, parses it
 * into the shared cameras map and then reads the RTSP port. Later calls such as cameraById,
 * layouts, event conversion, stream lookup and grouping read that map. Comparisons against the
 * version-string constants choose between older and newer endpoints, argument orders and data
 * formats.
 */
package com.pelrafen.an.api.axxonnext;

import android.util.Base64;
import android.util.ConfigCache;
import android.util.LocationParser;

import com.annimon.stream.Stream;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.AxxonClientException;
import com.pelrafen.an.api.common.ArchiveIntervalsLoader;
import com.pelrafen.an.api.common.ArchiveIntervalsLoaderImpl;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.util.ApiServiceFactory;
import com.pelrafen.an.api.util.CameraNamesMaker;
import com.pelrafen.an.api.util.CameraNamesMaker2;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.CameraList;
import com.pelrafen.an.model.ErrorIndicator;
import com.pelrafen.an.model.Group;
import com.pelrafen.an.model.GroupContains;
import com.pelrafen.an.model.GroupMembers;
import com.pelrafen.an.model.Layout;
import com.pelrafen.an.model.Location;
import com.pelrafen.an.model.MacroAction;
import com.pelrafen.an.model.OnlineState;
import com.pelrafen.an.model.PushRegistrationData;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.archive.TimeIntervalList;
import com.pelrafen.an.model.axxonnext.AuditEvent;
import com.pelrafen.an.model.axxonnext.AxxonNextAlarmEvent;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.AxxonNextDetectorEvent;
import com.pelrafen.an.model.axxonnext.CameraState;
import com.pelrafen.an.model.axxonnext.CameraTelemetryConfig;
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.model.axxonnext.FaceSearchRequestBody;
import com.pelrafen.an.model.axxonnext.FaceSearchType;
import com.pelrafen.an.model.axxonnext.HardwareStatistic;
import com.pelrafen.an.model.axxonnext.MediaExportParams;
import com.pelrafen.an.model.axxonnext.MediaExportStatus;
import com.pelrafen.an.model.axxonnext.SourceEndpoint;
import com.pelrafen.an.model.axxonnext.Statistic;
import com.pelrafen.an.model.axxonnext.WebserverStatistic;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.adapter.rxjava2.Result;
import retrofit2.http.Body;
import retrofit2.http.Path;

/**
 * add org.apache.commons.lang3 to project before using this class
 */

public class AxxonNextClient implements AxxonClient
{
    /**
     * Matches the run of digits at the very end of a string, so "device12" yields "12" and
     * "device12a" yields nothing; getNumberStringEndsWith compiles it once through
     * patternLastNumber.
     */
    private static final String regexpLastNumber = "[0-9]+$";

    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(AxxonNextClient.class.getName());
    private static final Pattern patternLastNumber = Pattern.compile(regexpLastNumber);

    // We use Map in order to avoid duplicate camera entities
    private Map<String, Camera> cameras = new HashMap<>();
    /**
     * Cache of validated stream lists keyed by camera id, filled by getVideoStreams. Once a camera
     * has an entry, later calls return it without asking the statistics service again. Only
     * non-empty lists are ever stored.
     */
    private Map<String, List<VideoStreamInfo>> videoSreams = new HashMap<>();
    /**
     * First active PTZ entry per camera id. Only parseConfig2 fills it and getPtzConfig2 reads it,
     * so after an old-method connect it stays empty.
     */
    private Map<String, CameraList.Ptz> ptzs = new HashMap<>();
    /**
     * Group ids per camera id from the new camera list. connectNew hands this same map object to
     * AxxonNextGrouping2, whose containsCamera reads it directly. That grouping builds its
     * group-to-cameras view only once, when it is constructed.
     */
    private Map<String, Set<String>> cameraToGroupsMap = new HashMap<>();

    /**
     * Stays 0 until requestRtspPort stores the port reported by the server. Servers below version
     * 4.0 never overwrite it.
     */
    private int rtspPort = 0;

    /**
     * When true, connect uses the old video-sources method even on servers that support the camera
     * list. It only affects connect calls made after setUseOldConnectMethod.
     */
    private boolean prefUseOldConnectMethod = false;

    /**
     * Each constant is the lowest server version at which a feature or format is used, and is
     * checked with server.isServerVersionGreaterOrEqualTo. This one selects connectNew in connect,
     * and AN_CAMERA_STATE_BY_WEBSOCKETS selects the WebSocket feed in camerasState.
     */
    public final static String AN_CONNECT_METHOD = "4.1.1.7200";
    public final static String AN_PTZ_CONFIG = "4.3.0.8268";
    public final static String AN_CAMERA_STATE_BY_WEBSOCKETS = "4.3.0.8031";

    /**
     * AN_EVENTS_SORTING_ORDER swaps the from and to bounds in events. AN_GROUPS gates every groups
     * request, AN_GROUPS_CONTAINS_DEPRECATED switches grouping to AxxonNextGrouping2, and
     * AN_CAMERA_LIST_GROUP_FILTER makes getCamerasOfGroup filter the camera list by group.
     */
    public final static String AN_EVENTS_SORTING_ORDER = "4.1.0.5678";
    public final static String AN_PTZ_COORD_FORMAT = "4.1.1.7323";
    public final static String AN_GROUPS = "4.0.2.4535";
    public final static String AN_GROUPS_CONTAINS_DEPRECATED = "4.2.0.7940";
    public final static String AN_CAMERA_LIST_GROUP_FILTER = "4.3.0.8472";

    /**
     * Servers at or above this version get a timestamps URL that includes the stream id, as chosen
     * in archive().time.
     */
    public final static String AN_ARCHIVE_STREAM_TIMESTAMPS_UPDATE = "4.3.0.8095";
    public final static String AN_ARCHIVE_STREAM_TIMESTAMPS = "4.1.1.7389";

    /**
     * Service proxies are created once in the constructor and reused by every call, including the
     * anonymous API objects handed out by actions(), archive() and telemetry().
     */
    private final AxxonNextApi.Configuration axxonNextConfigurationApi;
    private final AxxonNextApi.Actions axxonNextActionsApi;
    private final CommonApi.MediaUrl axxonNextCommonMediaUrlApi;
    private final AxxonNextApi.Archive axxonNextArchiveApi;
    private final AxxonNextApi.TelemetryNext axxonNextTelemetryApi;
    private final AxxonNextApi.GroupsApi axxonNextGroupsApi;
    private final AxxonNextApi.PushNotifications axxonNextPushApi;
    private final AxxonNextApi.Statistics axxonNextStatisticsApi;
    private final AxxonNextApi.FaceSearch faceSearchApi;
    private final AxxonNextApi.ExportVideo videoExportApi;

    /**
     * Besides feeding the service factories, the server supplies host, port, path and user info
     * for the hand-built WebSocket and SSE requests, and it stores the cloud token from
     * setAuthToken.
     */
    private Server server;

    /**
     * One ArchiveIntervalsLoader per key built in archiveIntervals, so repeated requests for the
     * same camera and storage share a loader and whatever it has loaded.
     */
    private Map<String, ArchiveIntervalsLoader> archiveIntervalsMap = new HashMap<>();
    /**
     * Starts as the tree-and-request based AxxonNextGrouping. connectNew replaces it with
     * AxxonNextGrouping2 on newer servers, so a caller that fetched grouping() before connect
     * finished keeps the earlier object.
     */
    private com.pelrafen.an.api.common.Grouping mGrouping = new AxxonNextGrouping();
    /**
     * Written on every getCameraNamePrefixById call. Only lastDeviceId is read back, to decide
     * whether the next prefix includes the source number, so prefixes depend on the order of
     * calls.
     */
    private int lastSubserverId = -1;
    private int lastDeviceId = -1;
    private int lastSourceId = -1;

    /**
     * Last layout list received from the server. It is empty until layouts() first succeeds and is
     * then offered as the saved candidate.
     */
    private List<Layout> layouts = Collections.emptyList();

    /**
     * The cache key chooses where both configuration caches persist. The executor and client
     * version are passed on to every service proxy.
     */
    public AxxonNextClient(Server server, OkHttpClient client, ExecutorService executor, String clientVersion, String cameraCacheKey)
    {
        this.server = server;
        axxonNextConfigurationApi = ApiServiceFactory.createJsonService(AxxonNextApi.Configuration.class, client, executor, server, clientVersion);
        axxonNextActionsApi = ApiServiceFactory.createJsonService(AxxonNextApi.Actions.class, client, executor, server, clientVersion);
        axxonNextCommonMediaUrlApi = new AxxonNextApi.MediaUrl.Builder().setServer(server).buildCommon();
        axxonNextArchiveApi = ApiServiceFactory.createJsonService(AxxonNextApi.Archive.class, client, executor, server, clientVersion);
        axxonNextTelemetryApi = ApiServiceFactory.createJsonService(AxxonNextApi.TelemetryNext.class, client, executor, server, clientVersion);
        axxonNextGroupsApi = ApiServiceFactory.createJsonService(AxxonNextApi.GroupsApi.class, client, executor, server, clientVersion);
        axxonNextPushApi = ApiServiceFactory.createJsonService(AxxonNextApi.PushNotifications.class, client, executor, server, clientVersion);
        axxonNextStatisticsApi = ApiServiceFactory.createJsonService(AxxonNextApi.Statistics.class, client, executor, server, clientVersion);
        faceSearchApi = ApiServiceFactory.createJsonService(AxxonNextApi.FaceSearch.class, client, executor, server, clientVersion);
        videoExportApi = ApiServiceFactory.createJsonService(AxxonNextApi.ExportVideo.class, client, executor, server, clientVersion);

        locationParser = new LocationParser();

        // Both caches use the same cameraCacheKey but hold different shapes: the old video-source
        // map and the new camera list. Each connect method reads and writes only its own cache.
        configCache = new ConfigCache<>(cameraCacheKey, new TypeToken<Map<String,SourceEndpoint>>() {});
        configCache2 = new ConfigCache<>(cameraCacheKey, new TypeToken<CameraList>() {});

        // The comparator lambdas return true only when the entry counts differ. A cached map of 10
        // sources against a fetched map of 12 returns true, while two different maps of 10 sources
        // return false.
        configCache.setConfigComparator((t1, t2) -> t1.size() != t2.size());
        configCache2.setConfigComparator((t1, t2) -> t1.cameras.size() != t2.cameras.size());

        // Client for the server-sent-event timestamp stream used by archive().timeInternal.
        okSse = ApiServiceFactory.makeOkSse(client, server, clientVersion);

        log.config("FEI");
    }

    @Override
    public Server serverInfo()
    {
        return server;
    }

    @Override
    public ServerKind serverKind()
    {
        return ServerKind.AxxonNext;
    }

    @Override
    public String serverVersion()
    {
        return server.getServerVersion();
    }

    /**
     * Supplies the live camera-state feed over a WebSocket. camerasState uses it on servers at or
     * above AN_CAMERA_STATE_BY_WEBSOCKETS.
     */
    private final com.pelrafen.an.api.common.CommonApi.CameraStateApi cameraStateApi = new com.pelrafen.an.api.common.CommonApi.CameraStateApi()
    {
        private String makeUrl()
        {
            return String.format(Locale.getDefault(), "ws://%s@%s:%d%sevents",
                    server.getUserInfo(), server.getHost(), server.getPort(), server.getPath());
        }

        // Builds the JSON subscription that lists every camera as "hosts/" plus its id, because
        // camera ids in this client lack the prefix the server uses. Camera "1/2/3" becomes
        // "hosts/1/2/3".
        private String makeConnectionMessage(List<Camera> list)
        {
            CameraState.Request request = new CameraState.Request();
            List<String> camerasId = Stream.of(list).map(camera -> "hosts/" + camera.id).toList();
            request.includeCameraIds.addAll(camerasId);
            return new Gson().toJson(request);
        }

        // The socket is created eagerly but connects only on subscribe. When the connection opens
        // it sends the subscription for all known cameras. Each text frame becomes one map of
        // camera id to state. Disposing the subscription disconnects the socket.
        private Observable<Map<String, OnlineState>> makeEventsObservable()
        {
            WebSocketFactory factory = new WebSocketFactory();
            // A one-element array lets the listener and the cancellable swap in the socket created
            // by reconnect while the captured variable stays effectively final. Both then always
            // act on the newest socket.
            final WebSocket[] ws = new WebSocket[1];
            try
            {
                // A failure to create the socket is returned as an error Observable at call time,
                // before anyone subscribes.
                ws[0] = factory.createSocket(makeUrl());
            }
            catch (Exception e)
            {
                ThrowableExtension.printStackTrace(e);
                return Observable.error(e);
            }
            return Observable.create(emitter ->
            {
                WebSocketAdapter listener = new WebSocketAdapter()
                {
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception
                    {
                        super.onConnected(websocket, headers);
                        WebSocket webSocket = ws[0];
                        // Blocks this callback thread to read the cameras map as it is at connect
                        // time. With no cameras loaded, the subscription is sent with an empty id
                        // list.
                        List<Camera> list = cameras().toList().blockingGet();
                        String connectionMessage = makeConnectionMessage(list);
                        webSocket.sendText(connectionMessage);
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception
                    {
                        super.onTextMessage(websocket, text);
                        Gson gson = new Gson();
                        // Each text frame is decoded into an EventsList and turned into a fresh
                        // map. If one frame reports the same camera twice, the later event's state
                        // wins.
                        CameraState.EventsList list = gson.fromJson(text, new TypeToken<CameraState.EventsList>() {}.getType());
                        Map<String, OnlineState> map = new HashMap<>();
                        Stream.of(list.events).forEach(u -> map.put(u.getCameraId(), u.getState()));
                        emitter.onNext(map);
                    }

                    @Override
                    public void onError(WebSocket websocket, WebSocketException cause) throws Exception
                    {
                        super.onError(websocket, cause);
                        // Protocol errors, unexpected errors and server-side closes all go to
                        // reconnect. Only a close started on the client side completes the stream.
                        reconnect();
                    }

                    // Replaces ws[0] with a recreated socket and connects it synchronously. If
                    // that connect fails, the stream ends with an error, and camerasState then
                    // falls back to a single poll.
                    private void reconnect()
                    {
                        try
                        {
                            ws[0] = ws[0].recreate().connect();
                        }
                        catch (WebSocketException e)
                        {
                            emitter.onError(e);
                        }
                        catch (IOException e)
                        {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception
                    {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        if (closedByServer)
                        {
                            reconnect();
                        }
                        else
                        {
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception
                    {
                        super.onUnexpectedError(websocket, cause);
                        reconnect();
                    }
                };
                // The listener and cancellable are attached before connect, so onConnected cannot
                // fire unobserved. Disposing calls disconnect on the current socket, which leads
                // to onDisconnected with closedByServer false.
                ws[0].addListener(listener);
                emitter.setCancellable(() -> ws[0].disconnect());
                ws[0].connect();
            });
        }

        @Override
        public Observable<Map<String, OnlineState>> observeChanges()
        {
            // Runs on the io scheduler because connect and the blocking camera read in onConnected
            // both wait on the network.
            return makeEventsObservable().subscribeOn(Schedulers.io());
        }

    };

    /**
     * Older servers get a one-shot Observable that emits a single state map and completes. Newer
     * servers get a map per WebSocket frame, and if that feed fails the one-shot poll is used in
     * its place.
     */
    @Override
    public Observable<Map<String, OnlineState>> camerasState()
    {
        if (!server.isServerVersionGreaterOrEqualTo(AN_CAMERA_STATE_BY_WEBSOCKETS))
        {
            return camerasStateOld().toObservable();
        }
        else
        {
            return cameraStateApi.observeChanges().onErrorResumeNext(camerasStateOld().toObservable());
        }
    }


    /**
     * Polls videoOrigins once and maps each endpoint's origin to its OnlineState. The pairs are
     * sorted by state before insertion, so when several endpoints share an origin, the map keeps
     * the one whose state sorts last.
     */
    private Single<Map<String, OnlineState>> camerasStateOld()
    {
        return axxonNextConfigurationApi.videoOrigins().flatMapIterable(Map::values).map(endpoint ->
        {
            OnlineState onlineState = OnlineState.from(endpoint.state);
            return Pair.of(endpoint.origin, onlineState);
        }).toList().map(list ->
        {
            Map<String, OnlineState> map = new HashMap<>();
            Stream.of(list).sortBy(Pair::getValue).forEach(e -> map.put(e.getKey(), e.getValue()));
            return map;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Flattens the host-name list into one emission per host, fetched on the io scheduler.
     */
    public Observable<String> hosts()
    {
        return axxonNextConfigurationApi.hosts().subscribeOn(Schedulers.io()).flatMap(Observable::fromIterable);
    }

    /**
     * Always fails, since connection testing goes through the builder named in the message.
     */
    @Override
    public Single<String> testConnection()
    {
        return Single.error(new AxxonClientException("use AxxonClientBuilder to create instance"));
    }
    /**
     * Returns the text before the last delimiter, so "a/b/c" with "/" gives "a/b". Without the
     * delimiter, lastIndexOf gives -1, substring throws, and null is returned.
     */
    private String getPart(@NotNull String source, String delimiter)
    {
        try
        {
            int index = source.lastIndexOf(delimiter);
            return source.substring(0, index);
        }
        catch (Exception ignored)
        {

        }
        return null;
    }


    /**
     * Fetches the old-style video-source map and stores it in configCache for the next start.
     * Errors are logged at FINE and still passed downstream.
     */
    private Single<Map<String, SourceEndpoint>> networkConfiguration()
    {
        return axxonNextConfigurationApi.videoSources().doOnSuccess(value ->
        {
            System.out.println(String.format("video sources loaded: %d items", value.size()));
            configCache.put(server, value);
        }).doOnError(e -> log.log(Level.FINE, e.getMessage()));
    }

    /**
     * Emits the cached source map if one exists and then schedules a silent network refresh: after
     * 1 second for fewer than 16 entries, otherwise after 8 seconds (20 cached sources wait 8
     * seconds). The refresh's Disposable is handed to ConfigCache.setSilentConfigLoading. A cache
     * failure becomes Single.never, so in connectOld's merge it can never win and never ends the
     * merge with an error.
     */
    private Single<Map<String, SourceEndpoint>> cachedConfiguration()
    {
        return configCache.getConfigNext(server).doOnSuccess(t ->
        {
            int delay = t.size() < 16 ? 1 : 8;
            Single.timer(delay, TimeUnit.SECONDS)
                    .flatMap(l -> networkConfiguration())
                    .doOnSuccess(config -> System.out.println("configuration silently loaded from SERVER"))
                    .doOnSubscribe(d -> {
                        ConfigCache.setSilentConfigLoading(d);
                        System.out.println("silent loading configuration..");

                    })
                    .subscribe(__ -> {}, ThrowableExtension::printStackTrace);

        }).onErrorResumeNext(e -> Single.never());

    }

    /**
     * Camera-list counterpart of networkConfiguration. It fetches the full camera list with fixed
     * arguments and stores it in configCache2.
     */
    private Single<CameraList> networkConfiguration2()
    {
        return axxonNextConfigurationApi.cameraList("","","",1000000).doOnSuccess(value -> {
            System.out.println(String.format("video sources loaded: %d items", value.cameras.size()));
            configCache2.put(server, value);
        }).doOnError(e -> log.log(Level.FINE, e.getMessage()));
    }

    /**
     * Same cache-then-silent-refresh scheme as cachedConfiguration, with the 16-camera threshold
     * applied to cameras.size() of the cached list.
     */
    private Single<CameraList> cachedConfiguration2()
    {
        return configCache2.getConfigNext(server).doOnSuccess(t ->
        {
            int delay = t.cameras.size() < 16 ? 1 : 8;
            Single.timer(delay, TimeUnit.SECONDS)
                    .flatMap(l -> networkConfiguration2())
                    .doOnSuccess(config -> System.out.println("configuration silently loaded from SERVER"))
                    .doOnSubscribe(d -> {
                        ConfigCache.setSilentConfigLoading(d);
                        System.out.println("silent loading configuration..");

                    })
                    .subscribe(__ -> {}, ThrowableExtension::printStackTrace);

        }).onErrorResumeNext(e -> Single.never());
    }

    public Collection<Camera> parseConfig(Map<String, SourceEndpoint> rawCameras)
    {
        // keep only stream entries, their keys include the source name
        Map<String, SourceEndpoint> cameras_normalized = new HashMap<>();
        for (String s : rawCameras.keySet())
        {
            if (s.contains(":"))
                cameras_normalized.put(s, rawCameras.get(s));
        }

        // Clearing drops cameras from a previous configuration. Every camera is then rebuilt as a
        // new object, so earlier references and uuids are not carried over.
        cameras.clear();
        Map<String, List<String>> streamsOfCamera = new HashMap<>();
        for (String cameraStream : cameras_normalized.keySet())
        {
            SourceEndpoint sourceEndpoint = cameras_normalized.get(cameraStream);
            String cameraId = sourceEndpoint.origin;
            if (cameras.get(cameraId) == null)
            {
                cameras.put(cameraId, new Camera());
            }
            if (streamsOfCamera.get(cameraId) == null)
            {
                streamsOfCamera.put(cameraId, new ArrayList<>());
            }
            // Stream keys are grouped by their origin field, so several "...:n" stream entries
            // with the same origin become one camera with several streams.
            streamsOfCamera.get(cameraId).add(cameraStream);
        }

        // Names are derived from the filtered map as a whole, so a camera's name can depend on the
        // other sources present.
        Map<String, String> camerasName = CameraNamesMaker.make(cameras_normalized);

        // fill cameras
        for (String cameraId : cameras.keySet())
        {
            Camera camera = cameras.get(cameraId);
            camera.id = cameraId;
            camera.name = camerasName.get(cameraId);
            // A fresh random uuid is set on every parse. updateUuid can overwrite it later.
            camera.uuid = UUID.randomUUID().toString();
            camera.streams.addAll(streamsOfCamera.get(cameraId));

            // If the name carries a valid location, the location is stored and cleanName strips it
            // from the displayed name.
            Location location = locationParser.parse(camera.name);
            if (location.validate())
            {
                camera.name = locationParser.cleanName(camera.name);
                camera.location = location;
            }
        }
        // The returned list is sorted by id, while the cameras map and cameras() keep HashMap
        // order.
        List<Camera> list = Stream.of(cameras.values()).sorted((o1, o2) -> compare(o1.id, o2.id)).toList();
        return list;
    }
    /**
     * Orders null before any string and treats two identical references as equal. compare(null,
     * "a") is -1, compare("b", null) is 1, and otherwise String.compareTo decides.
     */
    private static int compare(String s1, String s2)
    {
        return (s1 == s2) ? 0 : (s1 == null) ? -1 : (s2 == null) ? 1 : s1.compareTo(s2);
    }
    /**
     * Keeps only activated cameras that have at least one video stream. For each, it rebuilds a
     * Camera from the list entry, strips the first "hosts/" from stream and PTZ ids, and records
     * PTZ and group data. Entries are added to ptzs and cameraToGroupsMap; neither map is cleared
     * here.
     */
    public Collection<Camera> parseConfig2(CameraList cameraList)
    {
        cameras.clear();
        List<CameraList.CameraFromList> list = Stream.of(cameraList.cameras)
                .filter(c -> c.isActivated)
                .filter(c -> !c.videoStreams.isEmpty())
                .toList();

        Map<String, String> camerasName = CameraNamesMaker2.make(list);

        for (CameraList.CameraFromList cameraFromList : list)
        {
            Camera camera = new Camera();
            camera.id = cameraFromList.getId();
            camera.name = camerasName.get(camera.id);
            camera.streams = Stream.of(cameraFromList.videoStreams).map(stream -> stream.id.replaceFirst("hosts/", "")).toList();
            camera.archives = cameraFromList.archives;
            camera.uuid = UUID.randomUUID().toString();

            // Coordinates from the camera list take priority. Only when they fail validation is
            // the location parsed out of the name, which is then cleaned the same way parseConfig
            // does.
            Location location = new Location(cameraFromList.latitude, cameraFromList.longitude);
            if (location.validate())
            {
                camera.location = location;
            }
            else
            {
                location = locationParser.parse(camera.name);
                if (location.validate())
                {
                    camera.name = locationParser.cleanName(camera.name);
                    camera.location = location;
                }
            }

            // Only the first PTZ entry is considered. If it is inactive, the camera gets no
            // telemetryId and no ptzs entry, even when a later entry is active.
            if(!cameraFromList.ptzs.isEmpty()){
                CameraList.Ptz ptz = cameraFromList.ptzs.get(0);
                if(ptz.isActive){
                    camera.telemetryId = ptz.id.replaceFirst("hosts/", "");
                    ptzs.put(camera.id, ptz);
                }
            }

            if(cameraFromList.groups != null && !cameraFromList.groups.isEmpty()){
                cameraToGroupsMap.put(camera.id, new HashSet<>(cameraFromList.groups));
            }

            cameras.put(camera.id, camera);
        }

        List<Camera> cameraList1 = Stream.of(cameras.values()).sorted((o1, o2) -> compare(o1.id, o2.id)).toList();
        return cameraList1;
    }

    /**
     * This returns the trailing number matched by "[0-9]+$". If nothing matches, it returns -1.
     */
    private int getNumberStringEndsWith(String str)
    {
        Matcher mat2 = patternLastNumber.matcher(str);
        if(mat2.find())
        {
            // A trailing digit run too large for an int, such as "x9999999999", makes
            // Integer.valueOf throw NumberFormatException instead of returning -1.
            return Integer.valueOf(str.substring(mat2.start(), mat2.end()));
        }
        return -1;
    }

    /**
     * Expects an id of exactly three slash-separated parts with a ':' in the third; any other part
     * count returns "". Trace for "S1/D2/V3:0" with lastDeviceId -1: subserver 1 and device 2 give
     * "1.2. ". A following "S1/D2/V4:0" repeats device 2, so the source is added: "1.2.4. ".
     * Numbers of 0, or parts without trailing digits (-1), are left out.
     */
    public String getCameraNamePrefixById(String id)
    {
        StringBuilder str = new StringBuilder();
        String[] patterns = id.split("/");
        int subServerId, deviceId, sourceId;

        if (patterns.length != 3) return "";
        String subserver = patterns[0];
        String device = patterns[1];
        // A third part without ':' makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String source = patterns[2].substring(0, patterns[2].lastIndexOf(":"));
        subServerId = getNumberStringEndsWith(subserver);
        deviceId = getNumberStringEndsWith(device);
        sourceId = getNumberStringEndsWith(source);

        if (subServerId > 0)
        {
            str.append(subServerId).append(".");
        }
        if (deviceId > 0)
        {
            str.append(deviceId).append(".");
        }
        if (sourceId > 0 && deviceId == lastDeviceId)
        {
            str.append(sourceId).append(".");
        }
        if (str.length() > 0)
        {
            str.append(" ");
        }

        lastSubserverId = subServerId;
        lastDeviceId = deviceId;
        lastSourceId = sourceId;

        return str.toString();
    }

    /**
     * Never emits an error: every failure becomes false. After the configuration loads, the first
     * camera from cameras() is used to ask for RTSP parameters. With no cameras, blockingFirst
     * throws inside flatMap, so connect yields false even though the configuration itself loaded.
     */
    @Override
    public Single<Boolean> connect()
    {
        Single<Collection<Camera>> connect;
        if (server.isServerVersionGreaterOrEqualTo(AN_CONNECT_METHOD) && !prefUseOldConnectMethod)
        {
            connect = connectNew();
        }
        else
        {
            connect = connectOld();
        }

        return connect.flatMap(cameras -> requestRtspPort(cameras().blockingFirst())).map(__->true).onErrorReturnItem(false);
    }

    /**
     * Throws at call time rather than returning a failed Single.
     */
    @Override
    public Single<Boolean> updateConfiguration()
    {
        throw new NotImplementedException("not here");
    }

    /**
     * Races the cached and network configurations and parses whichever succeeds first. A network
     * error ends the merge, so the call fails unless the cached value has already arrived.
     */
    private Single<Collection<Camera>> connectOld()
    {
        return Single.merge(cachedConfiguration().doOnSuccess(c -> log.info("configuration loaded from CACHE")),
                networkConfiguration().doOnSuccess(c -> log.info("configuration loaded from NETWORK")))
                .subscribeOn(Schedulers.io()).doOnEach(e -> log.info("loaded configuration old method"))
                .firstOrError()
                .map(this::parseConfig);
    }

    /**
     * Same race over the camera-list caches. After parsing, servers at or above
     * AN_GROUPS_CONTAINS_DEPRECATED switch grouping to AxxonNextGrouping2, built on the group data
     * that parseConfig2 just recorded.
     */
    private Single<Collection<Camera>> connectNew()
    {
        return Single.merge(cachedConfiguration2().doOnSuccess(c -> log.info("configuration loaded from CACHE")),
                networkConfiguration2().doOnSuccess(c -> log.info("configuration loaded from NETWORK")))
                .subscribeOn(Schedulers.io())
                .doOnEach(e -> log.info("loaded configuration new method"))
                .firstOrError()
                .map(this::parseConfig2)
                .doOnSuccess(camList -> {
                    if(server.isServerVersionGreaterOrEqualTo(AN_GROUPS_CONTAINS_DEPRECATED))
                    {
                        mGrouping = new AxxonNextGrouping2(cameraToGroupsMap);
                    }
                });
    }

    /**
     * Each subscriber gets a new TimeoutException from the supplier.
     */
    public Single<Collection<Camera>> connectFail()
    {
        return Single.error(TimeoutException::new);
    }

    /**
     * Servers at or above 4.0 report the port as a string in rtspParams, which is parsed and
     * stored through setRtspPort. Older servers yield 0 and leave rtspPort unchanged.
     */
    private Single<Integer> requestRtspPort(@NotNull Camera camera)
    {
        if (this.serverInfo().isServerVersionGreaterOrEqualTo("4.0"))
            return axxonNextConfigurationApi.rtspParams(camera.id)
                    .map(rtspParams -> Integer.parseInt(rtspParams.rtsp.port))
                    .doOnSuccess(this::setRtspPort);
        else return Single.just(0);
    }

    /**
     * Looks the camera up through cameraById, so a stream id also works. When nothing matches, it
     * does nothing.
     */
    void updateUuid(String cameraId, String uuid)
    {
        Camera camera = cameraById(cameraId);
        if (null != camera)
        {
            camera.uuid = uuid;
        }
    }


    /**
     * Emits the live map values in HashMap order, read at subscription time, so a later connect
     * changes what new subscribers see.
     */
    @Override
    public Observable<Camera> cameras()
    {
        return Observable.fromIterable(cameras.values());
    }

    @Override
    public List<Camera> camerasList()
    {
        // Returns a copy, so callers can change the list without touching the cameras map.
        return new ArrayList<>(cameras.values());
    }


    /**
     * Takes the first non-empty layout list from the saved layouts or the server. If both are
     * empty, firstOrError fails with NoSuchElementException. Server layouts are rebuilt on each
     * fetch and replace the saved list.
     */
    @Override
    public Observable<Layout> layouts()
    {
        Observable<List<Layout>> savedLayouts = Observable.just(layouts);
        Observable<List<Layout>> serverLayouts = axxonNextConfigurationApi.layouts()
                .flatMapIterable(l -> l)
                .map(lay ->
                {
                    // The numeric layout id is the hashCode of the server's layout id string.
                    // Cells whose camera id, after stripping the first "hosts/", is not in the
                    // cameras map are dropped from the layout.
                    Layout layout = new Layout(lay.layoutId.hashCode(), lay.displayName);
                    for (com.pelrafen.an.model.axxonnext.layouts.Cell c : lay.cells)
                    {
                        String cameraId = c.value.cameraAdapter.replaceFirst("hosts/", "");
                        Camera camera = cameras.get(cameraId);
                        if (camera != null)
                        {
                            layout.addCamera(camera);
                        }
                    }
                    return layout;
                })
                .toList()
                .doOnSuccess(value -> this.layouts = value)
                .toObservable()
                .subscribeOn(Schedulers.io());
        return Observable.merge(savedLayouts, serverLayouts)
                .filter(list -> !list.isEmpty())
                .firstOrError().toObservable().flatMapIterable(list -> list);
    }

    /**
     * Tries an exact id match first, then the first camera for which hasVideoSource accepts the
     * id. When no camera matches, blockingFirst throws, and that or any other Throwable is turned
     * into null.
     */
    @Nullable
    @Override
    public Camera cameraById(@NotNull String cameraId)
    {
        try
        {
            Camera camera = cameras.get(cameraId);
            if (camera != null)
                return camera;
            //TODO: не всегда может работать так как хотелось бы
            return cameras().filter(c -> c.hasVideoSource(cameraId)).blockingFirst();
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Resolves the camera, possibly from a stream id, and answers from videoSreams when it can.
     * Otherwise it requests statistics for every stream, builds sorted VideoStreamInfo entries and
     * drops those whose info fails validation. A failure for any single stream fails the whole
     * call. An all-invalid result completes with no items and is not cached.
     */
    @Override
    public Observable<VideoStreamInfo> getVideoStreams(String cameraId)
    {
        Camera camera = cameraById(cameraId);
        if (null == camera)
        {
            return Observable.empty();
        }
        if (videoSreams.containsKey(camera.id))
        {
            return Observable.fromIterable(videoSreams.get(camera.id));
        }

        return Observable.fromIterable(camera.streams)
                .flatMap(stream ->
                        getCameraStatistic(stream).toObservable().map(statistic ->
                                VideoStreamInfo.create(stream, statistic)))
                .sorted(VideoStreamInfo::compare)
                .filter(v -> v.info.validate())
                .toList()
                .filter(l -> !l.isEmpty())
                .doOnSuccess(l ->
                {
                    log.info("loaded streams of camera " + cameraId);
                    // The cache key is the resolved camera.id rather than the argument, so a
                    // lookup by stream id and one by camera id share the entry.
                    videoSreams.put(camera.id, l);
                })
                .doOnError(e ->
                {
                    log.log(Level.FINE, e.getMessage());
                    ThrowableExtension.printStackTrace(e);
                })
                .flatMapObservable(Observable::fromIterable);
    }

    private Single<Statistic> getCameraStatistic(String stream)
    {
        return statistics().forCamera(stream);
    }

    @Override
    public Single<Boolean> hasFloorPlan()
    {
        return Single.just(false);
    }

    /**
     * Loads the first page of detector events over the whole archive.
     * @param pageSize page size
     */
    public Observable<AxxonNextDetectorEvent> detectors(int pageSize)
    {
        // from is the later bound and to the earlier one, the same order events uses on servers
        // with the newer sorting. The first page with offset 0 therefore spans the whole archive.
        AxxonNextDateTime from = AxxonNextDateTime.DistantFuture;
        AxxonNextDateTime to = AxxonNextDateTime.DistantPast;
        return axxonNextArchiveApi.eventsDetectorsAll(from, to, pageSize, 0)
                .subscribeOn(Schedulers.io())
                .flatMap(eventList -> Observable.fromIterable(eventList.events));
    }

    /**
     * Merges one page of alert events and one page of detector events into a single list, sorted
     * by date with the newest first. A page can hold up to twice pageSize events.
     */
    @Override
    public Observable<AlarmEvent> events(long startDate, long endDate, int page, int pageSize)
    {
        boolean versionOfSorting = serverInfo().isServerVersionGreaterOrEqualTo(AN_EVENTS_SORTING_ORDER);
        AxxonNextDateTime from, to;
        // Servers at or above AN_EVENTS_SORTING_ORDER take the later time first, so startDate and
        // endDate are swapped for them.
        if (versionOfSorting)
        {
            from = AxxonNextDateTime.from(endDate);
            to = AxxonNextDateTime.from(startDate);
        }
        else
        {
            from = AxxonNextDateTime.from(startDate);
            to = AxxonNextDateTime.from(endDate);
        }

        // The same offset applies to both lists: page 2 with pageSize 20 skips 40 alerts and 40
        // detector events.
        int skip = page * pageSize;

        // Each source event is converted to an AlarmEvent right away, which needs the cameras map
        // to resolve names.
        Observable<AlarmEvent> alertsEvents = axxonNextArchiveApi
                .eventsAlertsAll(from, to, pageSize, skip)
                .flatMap(eventList -> Observable.fromIterable(eventList.events))
                .map(this::toAlarmEvent);

        Observable<AlarmEvent> detectorsEvents = axxonNextArchiveApi
                .eventsDetectorsAll(from, to, pageSize, skip)
                .flatMap(eventList -> Observable.fromIterable(eventList.events))
                .map(this::toAlarmEvent);

        // newest events first
        Observable<AlarmEvent> mixedEvents = Observable.concat(alertsEvents, detectorsEvents)
                .onErrorResumeNext(Observable.<AlarmEvent>empty())
                .filter(ae -> ae != null)
                .toSortedList((o1, o2) -> o2.dateUtc < o1.dateUtc ? -1 : o2.dateUtc == o1.dateUtc ? 0 : 1)
                .toObservable()
                .flatMap(Observable::fromIterable);

        return mixedEvents;
    }

    /**
     * Converts an alert: zone, without its "hosts/" prefix, becomes both entityId and sourceId.
     * The name is the camera whose "hosts/" plus id equals the zone ignoring case, or the raw zone
     * when none matches.
     */
    private AlarmEvent toAlarmEvent(AxxonNextAlarmEvent e)
    {
        AlarmEvent ae = new AlarmEvent();
        ae.id = e.id;
        // hosts/ prefix removed to maintain compatibility
        ae.entityId = e.zone.startsWith("hosts/") ? e.zone.replaceFirst("hosts/", "") : e.zone;
        ae.sourceId = ae.entityId;
        ae.entityName = cameras().filter(c -> ("hosts/" + c.id).equalsIgnoreCase(e.zone))
                .map(c -> c.name).blockingFirst(e.zone);
        List<String> messages = e.reasons;
        // The title is "userAlert" when that reason is present, otherwise the event type, and only
        // when the type is null the initiator.
        if (messages.contains(AxxonNextAlarmEvent.EventReason.userAlert.name()))
        {
            ae.title = AxxonNextAlarmEvent.EventReason.userAlert.name();
        }
        else if (e.type != null)
        {
            ae.title = e.type;
        }
        else
        {
            ae.title = e.initiator;
        }

        try
        {
            // A date that cannot be parsed is replaced by the current time, and the description is
            // set to mark it.
            AxxonNextDateTime date = new AxxonNextDateTime(e.raisedAt);
            ae.dateUtc = date.getDateUtc();
        }
        catch (ParseException ex)
        {
            ThrowableExtension.printStackTrace(ex);
            ae.dateUtc = AxxonNextDateTime.nowUtc().getDateUtc();
            ae.description = "invalid event date";
        }
        ae.type = e.type;

        return ae;
    }

    /**
     * Converts a detector event. origin gives entityId and source gives sourceId, each without its
     * "hosts/" prefix. When the camera name cannot be resolved, it falls back to the raw source.
     */
    private AlarmEvent toAlarmEvent(AxxonNextDetectorEvent e)
    {
        AlarmEvent ae = new AlarmEvent();
        ae.id = e.id;
        // hosts/ prefix removed to maintain compatibility
        ae.entityId = e.origin.startsWith("hosts/") ? e.origin.replaceFirst("hosts/", "") : e.origin;
        ae.sourceId = e.source.startsWith("hosts/") ? e.source.replaceFirst("hosts/", "") : e.source;

        // While scanning cameras, if one has the sourceId but not the entityId, the two ids are
        // swapped so entityId names a camera. With origin "X" and source "cam1", reaching camera
        // "cam1" swaps them, and the filter then matches "cam1". The swap happens during the scan,
        // so it only applies when that camera is reached before a match on the original entityId.
        ae.entityName = cameras().doOnNext(c ->
        {
            if (c.id.equals(ae.sourceId) && !c.id.equals(ae.entityId))
            {
                String temp = ae.sourceId;
                ae.sourceId = ae.entityId;
                ae.entityId = temp;
            }
        }).filter(c -> c.id.equalsIgnoreCase(ae.entityId))
                .map(c -> c.name)
                .blockingFirst(e.source);


        ae.title = e.type;
        // Set before the date parse, so a parse failure overwrites the alert state with the
        // invalid-date text.
        ae.description = e.alertState;

        ae.duration = parseEventDuration(e.duration);

        try
        {
            AxxonNextDateTime date = new AxxonNextDateTime(e.timestamp);
            ae.dateUtc = date.getDateUtc();
        }
        catch (ParseException ex)
        {
            ThrowableExtension.printStackTrace(ex);
            ae.dateUtc = AxxonNextDateTime.nowUtc().getDateUtc();
            ae.description = "invalid event date";
        }
        ae.type = e.type;
        ae.rectangles = e.rectangles;

        return ae;
    }

    /**
     * Parses a duration in seconds and rounds it to whole seconds, bumping values strictly between
     * 0 and 0.5 by one so a short positive duration never rounds to 0. "0.3" gives 1.3 and then 1,
     * "0.5" gives 1, "2.6" gives 3, "-1.2" gives -1, and null or "abc" throw inside the try and
     * give 0.
     */
    public int parseEventDuration(String rawDuration)
    {
        try
        {
            float temp = Float.parseFloat(rawDuration);
            float temp2 = temp > 0 && temp < 0.5f ? temp + 1 : temp;
            int sec = Math.round(temp2);

            return sec;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public Observable<MacroAction> macroActions()
    {
        // Flattens the macro list into one emission per macro command.
        return axxonNextConfigurationApi.macroActions()
                .flatMap(l -> Observable.fromIterable(l.macroCommands));
    }


    @Override
    public CommonApi.MediaUrl commonMediaUrl()
    {
        return axxonNextCommonMediaUrlApi;
    }

    @Override
    public CommonApi.Actions actions()
    {
        // A new adapter is made on every call. executeMacro reports true for any successful
        // response, and executeAction sends nothing and always reports false.
        return new CommonApi.Actions()
        {
            @Override
            public Observable<Boolean> executeMacro(String macroName)
            {
                return axxonNextActionsApi.executeMacro(macroName).map(b -> true);
            }

            @Override
            public Observable<Boolean> executeAction(String action, String target)
            {
                return Observable.just(false);
            }
        };
    }

    @Override
    public CommonApi.Archive archive(String storageId)
    {
        // The returned adapter is bound to storageId. The days, hours, minutes and intervals
        // requests pass `to` before `from`, the later bound first, while the resulting
        // TimeIntervalList keeps the caller's from and to.
        return new CommonApi.Archive()
        {
            @Override
            public Observable<TimeInterval> depth(String cameraId)
            {
                return archiveApi().depth(cameraId, storageId).map(r ->
                {
                    // Depth runs from the first interval's begin to the last interval's end, which
                    // assumes the list is in order. An empty or missing list, or an unparseable
                    // time, gives TimeInterval.empty().
                    if (null != r && null != r.intervals && 0 != r.intervals.size())
                    {
                        try
                        {
                            AxxonNextDateTime begin = new AxxonNextDateTime((r.intervals.get(0)).begin);
                            AxxonNextDateTime last = new AxxonNextDateTime((r.intervals.get(r.intervals.size() - 1)).end);
                            return TimeInterval.create(begin.getDateUtc(), last.getDateUtc());
                        }
                        catch (ParseException ignored)
                        {

                        }
                    }
                    return TimeInterval.empty();
                });
            }

            @Override
            public Observable<TimeIntervalList> days(String cameraId, long from, long to)
            {
                return archiveApi().days(cameraId,
                        new AxxonNextDateTime(to),
                        new AxxonNextDateTime(from), storageId)
                        .map(r -> TimeIntervalList.create(from, to,
                                r.intervalsAsTimeIntervals(),
                                r.isComplete()));
            }

            @Override
            public Observable<TimeIntervalList> hours(String cameraId, long from, long to)
            {
                return archiveApi().hours(cameraId,
                        new AxxonNextDateTime(to),
                        new AxxonNextDateTime(from), storageId)
                        .map(r -> TimeIntervalList.create(from, to,
                                r.intervalsAsTimeIntervals(),
                                r.isComplete()));
            }

            @Override
            public Observable<TimeIntervalList> minutes(String cameraId, long from, long to)
            {
                return archiveApi().minutes(cameraId,
                        new AxxonNextDateTime(to),
                        new AxxonNextDateTime(from), storageId)
                        .map(r -> TimeIntervalList.create(from, to,
                                r.intervalsAsTimeIntervals(),
                                r.isComplete()));
            }


            @Override
            public Observable<TimeIntervalList> intervals(String cameraId, long from, long to, int pageSize, int pagesAhead, int pageNumber)
            {
                return archiveApi()
                        .intervals(cameraId, new AxxonNextDateTime(to), new AxxonNextDateTime(from), pageSize, pagesAhead, pageNumber, storageId)
                        .map(r -> TimeIntervalList.create(from, to,
                                r.intervalsAsTimeIntervals(),
                                r.isComplete()));
            }

            @Override
            public Observable<String> time(String cameraId, String streamId)
            {
                // Servers at or above AN_ARCHIVE_STREAM_TIMESTAMPS_UPDATE take a timestamps URL
                // that names the stream. Older ones use the camera-only URL.
                boolean isUpdatedTimeUrl = serverInfo().isServerVersionGreaterOrEqualTo(AN_ARCHIVE_STREAM_TIMESTAMPS_UPDATE);
                if (isUpdatedTimeUrl)
                {
                    String url = commonMediaUrl().timestamps(cameraId, streamId);
                    return timeInternal(url);
                }
                else
                {
                    String url = commonMediaUrl().timestamps(cameraId);
                    return timeInternal(url);
                }
            }

            // Opens a server-sent-event stream and emits each message's data as a string. Encoded
            // "%2F" sequences are turned back into slashes before the request. Basic auth is built
            // from the server's user info with Base64 NO_WRAP. setCancellable is registered before
            // request() so disposal always closes the stream.
            private Observable<String> timeInternal(String url)
            {
                return Observable.create(e ->
                {
                    Request request = new Request.Builder()
                            .url(url.replace("%2F", "/"))
                            .addHeader("Authorization", "Basic " + Base64.encodeToString(server.getUserInfo().getBytes(), Base64.NO_WRAP).trim())
                            .addHeader("Accept", "text/event-stream")
                            .addHeader("Cache-Control", "no-cache")
                            .build();

                    ServerSentEvent sse = makeServerSentEvent(request, e);
                    sse.setTimeout(10, TimeUnit.SECONDS);
                    e.setCancellable(sse::close);
                    sse.request();
                });
            }

            // Messages pass straight to onNext, a close completes the stream, and a retry error is
            // forwarded with tryOnError. Returning false from onRetryError stops further attempts,
            // and onPreRetry returns null.
            private ServerSentEvent makeServerSentEvent(Request request, ObservableEmitter<String> e)
            {
                return okSse.newServerSentEvent(request, new ServerSentEvent.Listener()
                {
                    @Override
                    public void onOpen(ServerSentEvent sse, Response response)
                    {
                        log.log(java.util.logging.Level.INFO, "onOpen");
                    }

                    @Override
                    public void onMessage(ServerSentEvent sse, String id, String event, String message)
                    {
                        e.onNext(message);
                    }

                    @Override
                    public boolean onRetryTime(ServerSentEvent sse, long milliseconds)
                    {
                        return true;
                    }

                    @Override
                    public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response)
                    {
                        log.log(java.util.logging.Level.INFO, "onRetryError");
                        e.tryOnError(throwable);
                        return false;
                    }

                    @Override
                    public void onComment(ServerSentEvent sse, String comment)
                    {
                    }

                    @Override
                    public void onClosed(ServerSentEvent sse)
                    {
                        log.log(java.util.logging.Level.INFO, "onClosed");
                        e.onComplete();
                    }

                    @Override
                    public Request onPreRetry(ServerSentEvent sse, Request originalRequest)
                    {
                        log.log(java.util.logging.Level.INFO, "onPreRetry");
                        return null;
                    }
                });
            }
        };
    }

    @Override
    public CommonApi.Media media(String cameraId)
    {
        // A new media object is made per call and shares this client, its server and the archive
        // service.
        return new AxxonNextMedia(this, server, cameraId, archiveApi());
    }

    /**
     * Wraps the telemetry service so that each call runs on the io scheduler. Most calls report
     * errors to ErrorIndicator and then return a fallback such as false or an empty preset map.
     * info swallows errors without reporting them, and sessionAcquire is the only call that passes
     * its error on to the caller.
     */
    public CommonApi.TelemetryNext telemetry()
    {
        return new CommonApi.TelemetryNext()
        {

            @Override
            public Single<String[]> list(@NotNull String cameraId)
            {
                return telemetryApi().list(cameraId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).onErrorReturn(m -> null);
            }

            @Override
            public Single<CameraTelemetryConfig> info(@NotNull String cameraId)
            {
                return telemetryApi().info(cameraId).subscribeOn(Schedulers.io()).onErrorReturn(m -> null);
            }

            @Override
            public Single<Map<Integer, String>> presetInfo(@NotNull String cameraId)
            {
                return telemetryApi().presetInfo(cameraId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).onErrorReturnItem(new HashMap<>());
            }

            @Override
            public Single<ResponseBody> presetGo(@NotNull String cameraId, int presetId, int sessionId)
            {
                return telemetryApi().presetGo(cameraId, presetId, sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).onErrorReturn(e -> null);
            }

            @Override
            public Single<ResponseBody> presetRemove(@NotNull String cameraId, int presetId, int sessionId)
            {
                return telemetryApi().presetRemove(cameraId, presetId, sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).onErrorReturn(e -> null);
            }

            @Override
            public Single<ResponseBody> presetSet(@NotNull String cameraId, int presetId, String presetName, int sessionId)
            {
                return telemetryApi().presetSet(cameraId, presetId, presetName, sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).onErrorReturn(e -> null);
            }

            @Override
            public Single<Integer> sessionAcquire(@NotNull String cameraId, int timeoutSeconds)
            {
                return telemetryApi().sessionAcquire(cameraId, timeoutSeconds).map(response -> response.sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<Boolean> sessionRelease(@NotNull String cameraId, String sessionId)
            {
                return telemetryApi().sessionRelease(cameraId, sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).map(r -> true).onErrorReturn(e -> false);
            }

            @Override
            public Single<Boolean> sessionKeepalive(@NotNull String cameraId, String sessionId)
            {
                // Succeeds only when a Result arrives and its HTTP response is successful, so a
                // 404 keepalive yields false without going through the error path.
                return telemetryApi()
                        .sessionKeepalive(cameraId, sessionId)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError)
                        .map(result -> null != result && result.response().isSuccessful())
                        .onErrorReturn(e -> false);
            }

            @Override
            public Single<Boolean> zoomStart(@NotNull String cameraId, int sessionId, String duration, String zoom)
            {
                return telemetryApi().moveDOF("zoom", cameraId, duration, zoom, sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).map(r -> true).onErrorReturn(e -> false);
            }

            @Override
            public Single<Boolean> zoomStop(@NotNull String cameraId, int sessionId, String action)
            {
                // Stopping a zoom reuses moveDOF with "zoom", the action string in the duration
                // position and "0" as the value.
                return telemetryApi().moveDOF("zoom", cameraId, action, "0", sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).map(r -> true).onErrorReturn(e -> false);
            }

            @Override
            public Single<Boolean> moveDof(@NotNull String cameraId, int sessionId, String action, String speed, String direction)
            {
                return telemetryApi().moveDOF(action, cameraId, speed, direction, sessionId).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).map(r -> true).onErrorReturn(e -> false);
            }

            @Override
            public Single<Boolean> movePanTilt(@NotNull String cameraId, int sessionId,
                                               String speedPanAngle,
                                               String speedTiltAngle,
                                               String speedZoom)
            {
                return telemetryApi().movePanTilt(cameraId, sessionId, speedPanAngle, speedTiltAngle, speedZoom).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).map(r -> true).onErrorReturn(e -> false);
            }

            @Override
            public Single<Boolean> moveStop(@NotNull String cameraId, int sessionId, String action)
            {
                // Stopping pan and tilt reuses movePanTilt with the action in the pan-speed
                // position and "0" for tilt and zoom.
                return movePanTilt(cameraId, sessionId, action, "0", "0");
            }

            @Override
            public Single<Boolean> moveToPoint(@NotNull String cameraId, int sessionId, float x, float y)
            {
                return telemetryApi().moveToPoint(cameraId, sessionId, x, y).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).map(r -> true).onErrorReturn(e -> false);
            }

            @Override
            public Single<Boolean> zoomArea(@NotNull String cameraId, int sessionId, float x1, float y1, float x2, float y2)
            {
                return telemetryApi().zoomArea(cameraId, sessionId, x1, y1, x2, y2).subscribeOn(Schedulers.io()).doOnError(ErrorIndicator::onError).map(r -> true).onErrorReturn(e -> false);
            }
        };
    }


    @Override
    public ArchiveIntervalsLoader archiveIntervals(String cameraId, String storageId)
    {
        // The key is cameraId followed by the decimal hashCode of storageId: "cam1" with a storage
        // hashing to 12345 gives "cam112345". The loader is created on first use and returned on
        // every later call.
        String key = cameraId + storageId.hashCode();
        if (!archiveIntervalsMap.containsKey(key))
        {
            archiveIntervalsMap.put(key, new ArchiveIntervalsLoaderImpl(archive(storageId), cameraId));
        }
        return archiveIntervalsMap.get(key);
    }

    @Override
    public CommonApi.Statistics statistics()
    {
        return statisticsApi;
    }

    /**
     * Single statistics adapter shared by statistics() and getVideoStreams. Every request runs on
     * the io scheduler, and list results are flattened to one emission per item.
     */
    private final CommonApi.Statistics statisticsApi = new CommonApi.Statistics()
    {
        @Override
        public Single<Statistic> forCamera(String cameraId)
        {
            return axxonNextStatisticsApi.videoSource(cameraId).subscribeOn(Schedulers.io());
        }

        @Override
        public Single<WebserverStatistic> webserver()
        {
            return axxonNextStatisticsApi.webserver().subscribeOn(Schedulers.io());
        }

        @Override
        public Observable<HardwareStatistic> hardware()
        {
            return axxonNextStatisticsApi.domain().subscribeOn(Schedulers.io()).flatMapObservable(Observable::fromIterable);
        }

        @Override
        public Observable<AuditEvent> audit(String id, long from, long to, String navigation)
        {
            // Audit bounds are passed in from-then-to order, unlike the archive calls, and the
            // response's events are emitted one by one.
            AxxonNextDateTime f = new AxxonNextDateTime(from);
            AxxonNextDateTime t = new AxxonNextDateTime(to);
            return axxonNextStatisticsApi.audit(id, f, t, navigation).subscribeOn(Schedulers.io()).flatMapObservable((r) -> Observable.fromIterable(r.events));
        }
    };

    public AxxonNextApi.Archive archiveApi()
    {
        return axxonNextArchiveApi;
    }

    private AxxonNextApi.TelemetryNext telemetryApi()
    {
        return axxonNextTelemetryApi;
    }

    private AxxonNextApi.GroupsApi groupsApiAxxonNext()
    {
        return axxonNextGroupsApi;
    }

    /**
     * A new adapter is made on every call. Servers below AN_GROUPS get an empty placeholder object
     * without any request. On newer servers, each request is retried up to 10 more times, errors
     * are reported to ErrorIndicator, and a fallback is returned instead.
     */
    private CommonApi.GroupsApi groupsApi()
    {
        return new CommonApi.GroupsApi()
        {
            private boolean checkServerVersion()
            {
                return serverInfo().isServerVersionGreaterOrEqualTo(AN_GROUPS);
            }

            @Override
            public Observable<Group> getTree()
            {
                if(!checkServerVersion()) return Observable.just(new Group());

                return groupsApiAxxonNext().getTree()
                        .retry(10)
                        .doOnError(ErrorIndicator::onError)
                        .onErrorReturn(e -> null);
            }

            @Override
            public Observable<GroupMembers> members(String id)
            {
                if(!checkServerVersion()) return Observable.just(new GroupMembers());

                return groupsApiAxxonNext().members(id)
                        .retry(10)
                        .doOnError(ErrorIndicator::onError)
                        .onErrorReturn(e -> new GroupMembers());
            }

            @Override
            public Observable<GroupContains> contains(String id)
            {
                if(!checkServerVersion()) return Observable.just(new GroupContains());

                return groupsApiAxxonNext().contains(id)
                        .retry(10)
                        .doOnError(ErrorIndicator::onError)
                        .onErrorReturn(e -> new GroupContains());
            }
        };
    }

    @Override
    public com.pelrafen.an.api.common.Grouping grouping()
    {
        // Returns whichever grouping is current, which can change once connectNew completes.
        return mGrouping;
    }

    @Override
    public int getRtspPort()
    {
        return rtspPort;
    }

    @Override
    public void setRtspPort(int port)
    {
        rtspPort = port;
    }

    @Override
    public void setUseOldConnectMethod(boolean value)
    {
        prefUseOldConnectMethod = value;
    }

    @Override
    public Map<String, String> camerasVsMic()
    {
        // Returns a new empty map each time, since no microphone or speaker mapping is loaded.
        return new HashMap<>();
    }

    @Override
    public Map<String, String> camerasVsSpeaker()
    {
        return new HashMap<>();
    }

    @Override
    public CommonApi.FaceSearch faceSearch()
    {
        return new CommonApi.FaceSearch()
        {

            // Starts a face search and returns its id, taken from the last path segment of the
            // Location header: "/a/search/abc" gives "abc". retry(5) sits before the status check,
            // so transport errors are retried, while 400 and 500 replies become errors that are
            // not retried. Other codes pass through like 200.
            @Override
            public Single<String> search(FaceSearchType type, long from, long to, FaceSearchRequestBody body)
            {
                AxxonNextDateTime begin = AxxonNextDateTime.from(from);
                AxxonNextDateTime end = AxxonNextDateTime.from(to);

                return faceSearchApi.search(type, begin, end, body).subscribeOn(Schedulers.io())
                        .retry(5)
                        .flatMap(r ->
                        {
                            switch (r.response().code())
                            {
                                case 400:
                                    return Single.error(new Exception("invalid request"));
                                case 200:
                                    return Single.just(r);
                                case 500:
                                    return Single.error(new Exception("internal server error"));
                                default:
                                    return Single.just(r);
                            }
                        }).map(r ->
                        {
                            String location = r.response().headers().get("Location");
                            return location.split("/")[location.split("/").length - 1];
                        });
            }


            @Override
            public Single<List<FaceSearchEvent>> getResult(FaceSearchType type, String id)
            {
                // Drops null events and strips the first "hosts/" from each origin so it matches
                // camera ids in this client. The count and offset arguments are fixed.
                return faceSearchApi.getResult(type, id, 100500, 0).subscribeOn(Schedulers.io()).toObservable()
                        .flatMap(faceSearchEventList -> Observable.fromIterable(faceSearchEventList.events))
                        .filter(faceSearchEvent -> faceSearchEvent != null)
                        .map(faceSearchEvent ->
                        {
                            if (faceSearchEvent.origin.startsWith("hosts/"))
                                faceSearchEvent.origin = faceSearchEvent.origin.replaceFirst("hosts/", "");
                            return faceSearchEvent;
                        }).toList();
            }

            @Override
            public Single<Result<ResponseBody>> cancel(FaceSearchType type, String id)
            {
                return faceSearchApi.cancel(type, id).subscribeOn(Schedulers.io());
            }
        };
    }

    /**
     * Export adapter shared by mediaExport(). start converts both times to the server's time
     * format and returns the export id: the text after the last '/' in the Location header, or the
     * whole header when it has no '/'. download hands back the body's byte stream, and finish maps
     * any reply to 0.
     */
    private final CommonApi.VideoExport videoExport = new CommonApi.VideoExport()
    {
        @Override
        public Single<String> start(String cameraId, long from, long to, MediaExportParams params)
        {
            return videoExportApi
                    .start(cameraId, AxxonNextDateTime.from(from).toServerTimeString(), AxxonNextDateTime.from(to).toServerTimeString(), params)
                    .subscribeOn(Schedulers.io())
                    .map(r ->
                    {
                        String location = r.response().headers().get("Location");
                        return location.substring(location.lastIndexOf("/") + 1);
                    });
        }

        @Override
        public Single<MediaExportStatus> status(String id)
        {
            return videoExportApi.status(id).subscribeOn(Schedulers.io());
        }

        @Override
        public Single<InputStream> download(String id, String suffix)
        {
            return videoExportApi
                    .download(id, suffix)
                    .map(ResponseBody::byteStream)
                    .subscribeOn(Schedulers.io());
        }

        @Override
        public Single<Integer> finish(String id)
        {
            return videoExportApi.finish(id).map(r -> 0).subscribeOn(Schedulers.io());
        }
    };

    @Override
    public CommonApi.VideoExport mediaExport()
    {
        return videoExport;
    }

    /**
     * Grouping backed by the groups service. It caches camera ids per group and group ids per
     * camera in its own maps, which are cleared whenever a new tree load arrives.
     */
    private class AxxonNextGrouping extends com.pelrafen.an.api.common.Grouping
    {
        private Map<String, Set<String>> groupToCamerasMap = new HashMap<>();
        private Map<String, Set<String>> cameraToGroupsMap = new HashMap<>();
        private Disposable loading = Disposables.disposed();

        BehaviorSubject<Group> groupsSubject = BehaviorSubject.create();

        @Override
        public Observable<Group> rootGroup()
        {
            // A new tree load starts only while the subject has no observers. Callers arriving
            // while someone observes get the latest group the BehaviorSubject replays.
            if(!groupsSubject.hasObservers())
            {
                loading = groupsApi().getTree()
                        .subscribeOn(Schedulers.io())
                        .onErrorReturn(throwable -> new Group())
                        .doOnNext(Group::fillParents)
                        .doOnNext(Group::sortAllChilds)
                        .flatMap(group ->
                        {
                            cameraToGroupsMap.clear();
                            groupToCamerasMap.clear();
                            // If the root has exactly one child, that child becomes the tree.
                            // Otherwise the root itself is used and given an empty Group as
                            // parent.
                            if (group.childs().size() == 1)
                                return Observable.fromIterable(group.childs()).firstElement().toObservable();
                            else
                            {
                                group.withParent(new Group());
                                return Observable.just(group);
                            }
                        })
                        .doOnNext(g -> treeGroup = g)
                        .flatMap(__ -> cameras())
                        .map(c -> c.id)
                        .toList()
                        .toObservable()
                        .doOnNext(cameras -> groupToCamerasMap.put(treeGroup.id(), new HashSet<>(cameras)))
                        .map(__ -> treeGroup)
                        .subscribe(group -> groupsSubject.onNext(group), throwable -> groupsSubject.onError(throwable));
            }

            // The running load is disposed only after a group has been received. Disposal before
            // any value leaves the load running.
            return groupsSubject.doOnDispose(() ->
            {
                if (groupsSubject.hasValue())
                {
                    loading.dispose();
                }
            });
        }

        @Override
        public Observable<String> getCamerasOfGroup(String groupId)
        {
            // Newer servers filter the camera list by group and keep activated cameras that have
            // streams. Older ones read the group's members.
            Observable<Set<String>> network = null;
            // Newer servers filter the camera list by group, and older ones ask for group members.
            if(server.isServerVersionGreaterOrEqualTo(AN_CAMERA_LIST_GROUP_FILTER)){
                network = axxonNextConfigurationApi.cameraList("",groupId,"", 100500)
                        .map(list -> Stream.of(list.cameras).filter(c -> c.isActivated).filter(c -> !c.videoStreams.isEmpty()).map(CameraList.CameraFromList::getId).toList())
                        .<Set<String>>map(HashSet::new)
                        .toObservable();

            }else{
                network = groupsApi().members(groupId)
                        .map(groupMembers -> groupMembers.cameras)
                        .map(HashSet::new);
            }

            network = network.doOnNext(cameras -> groupToCamerasMap.put(groupId, new HashSet<>(cameras)));
            Observable<Set<String>> cache = valueOrEmpty(groupToCamerasMap, groupId);

            // A non-empty cached set is emitted first and taken; otherwise the network result is
            // used, and it is stored for the next call.
            return Observable.merge(cache, network)
                    .firstElement()
                    .toObservable()
                    .flatMapIterable(c -> c);
        }

        @Override
        public Observable<String> containsCamera(String cameraId)
        {

            // Blocks until the root group is available, or until rootGroup ends without one, which
            // yields an empty Group. The network answer keeps only group ids found in that tree.
            Group root = rootGroup().first(new Group()).blockingGet();
            Observable<Set<String>> cache = valueOrEmpty(cameraToGroupsMap, cameraId);
            Observable<List<String>> network = groupsApi().contains(cameraId)
                        .subscribeOn(Schedulers.io())
                        .flatMap(contains -> Observable.fromIterable(contains.groupIds))
                        .filter(groupIds -> root.findChildById(groupIds) != null)
                        .toList()
                        .toObservable()
                        .doOnNext(groups -> cameraToGroupsMap.put(cameraId, new HashSet<>(groups)));

            // Concat subscribes to the network only when the cache is empty, so a cached camera
            // never triggers a request.
            Observable<Collection<String>> observable = Observable.<Collection<String>>concat(cache, network).firstElement().toObservable();
            return observable.flatMapIterable(c->c);
        }

        /**
         * An empty set counts as missing, so empty results are fetched again on the next call.
         */
        private Observable<Set<String>> valueOrEmpty(Map<String, Set<String>> dataMap, String key)
        {
            if(dataMap.containsKey(key) && !dataMap.get(key).isEmpty())
            {
                return Observable.just(dataMap.get(key));
            }
            else
            {
                return Observable.empty();
            }
        }
    }

    /**
     * Returns null for cameras without an active first PTZ entry, and for every camera after an
     * old-method connect.
     */
    public CameraList.Ptz getPtzConfig2(String cameraId)
    {
        return ptzs.get(cameraId);
    }

    @Override
    public AxxonClient realClient()
    {
        return this;
    }

    private final LocationParser locationParser;
    private final ConfigCache<Map<String, SourceEndpoint>> configCache;
    private final ConfigCache<CameraList> configCache2;
    private final OkSse okSse;

    /**
     * updates subscribed on this observable must be reloaded
     */
    @Override
    public Observable<Boolean> configurationUpdated()
    {
        // Signals from both caches are merged because connect uses only one of them, depending on
        // the method. Subscribers should reload on each emission.
        return Observable.merge(configCache.getUpdatedSubject(), configCache2.getUpdatedSubject());
    }

    @Override
    public void setAuthToken(String authToken)
    {
        // Stores the token on the same Server instance that the services and hand-built URLs here
        // were created from.
        server.setCloudAuthToken(authToken);
    }

    @Override
    public CommonApi.PushNotifications pushes()
    {
        return new CommonApi.PushNotifications()
        {
            @Override
            public Single<ResponseBody> register(@Body PushRegistrationData data)
            {
                // The predicate's attempt count starts at 1, so registration is retried while it
                // is 3 or less: up to four tries in all.
                return axxonNextPushApi.register(data)
                        .retry((attempt, e) -> attempt <= 3)
                        .subscribeOn(Schedulers.io());
            }

            @Override
            public Single<Result<ResponseBody>> unregister(@Path(encoded = false, value = "deviceId") String deviceId)
            {
                return axxonNextPushApi.unregister(deviceId).subscribeOn(Schedulers.io());
            }
        };
    }

    /**
     * Grouping built from the group ids listed per camera in the camera list. Its two maps shadow
     * the superclass fields of the same names, so the overridden methods answer from memory
     * without requests, while the inherited rootGroup still loads the tree and uses the superclass
     * maps.
     */
    private class AxxonNextGrouping2 extends AxxonNextGrouping
    {
        private Map<String, Set<String>> groupToCamerasMap;
        private Map<String, Set<String>> cameraToGroupsMap;

        AxxonNextGrouping2(Map<String, Set<String>> map){
            super();
            this.cameraToGroupsMap = map;
            // The camera-to-groups map is used as given, so later parseConfig2 writes show up in
            // containsCamera. The inverted map is a snapshot taken here.
            this.groupToCamerasMap = transformMap(map);
        }

        @Override
        public Observable<String> getCamerasOfGroup(String groupId)
        {
            if(groupToCamerasMap.containsKey(groupId))
                return Observable.fromIterable(groupToCamerasMap.get(groupId));
            else
                return Observable.empty();
        }

        @Override
        public Observable<String> containsCamera(String cameraId)
        {
            if(cameraToGroupsMap.containsKey(cameraId)){
                return Observable.fromIterable(cameraToGroupsMap.get(cameraId));
            } else{
                return Observable.empty();
            }
        }

        /**
         * Inverts camera-to-groups into group-to-cameras: {c1: {g1, g2}, c2: {g1}} becomes {g1:
         * {c1, c2}, g2: {c1}}. Groups with no cameras do not appear.
         */
        private Map<String, Set<String>> transformMap(Map<String, Set<String>> map){
            Map<String, Set<String>> transformed = new HashMap<>();
            for(Map.Entry<String, Set<String>> entry : map.entrySet()){
                String cameraId = entry.getKey();
                for(String groupId : entry.getValue()){
                    if(!transformed.containsKey(groupId)){
                        transformed.put(groupId, new HashSet<>());
                    }
                    transformed.get(groupId).add(cameraId);
                }
            }
            return transformed;
        }
    }
}
