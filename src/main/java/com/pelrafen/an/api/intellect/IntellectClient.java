/*
 * Adapts an Intellect server to the AxxonClient interface by building one API service per area
 * (configuration and actions as JSON, archive, telemetry, push and audio as XML) in the
 * constructor. connect() fetches the entity list from the cache or the network, cleans entity
 * names that carry a location, records the RTSP port and keeps the list in the objects field.
 * cameras(), events(), grouping() and the mic and speaker maps all read that list, so they only
 * see data after connect() has succeeded. Floor plans are fetched once and held in mapsCache.
 * Features the server lacks return empty streams, error streams, or throw.
 */
package com.pelrafen.an.api.intellect;

import android.util.ConfigCache;
import android.util.LocationParser;

import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.AxxonClientException;
import com.pelrafen.an.api.common.ArchiveIntervalsLoader;
import com.pelrafen.an.api.common.ArchiveIntervalsLoaderImpl;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.common.Grouping;
import com.pelrafen.an.api.util.ApiServiceFactory;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.ErrorIndicator;
import com.pelrafen.an.model.Group;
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
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.model.axxonnext.FaceSearchRequestBody;
import com.pelrafen.an.model.axxonnext.FaceSearchType;
import com.pelrafen.an.model.axxonnext.HardwareStatistic;
import com.pelrafen.an.model.axxonnext.SourceEndpoint;
import com.pelrafen.an.model.axxonnext.Statistic;
import com.pelrafen.an.model.axxonnext.WebserverStatistic;
import com.pelrafen.an.model.intellect.Entity;
import com.pelrafen.an.model.intellect.IntellectAction;
import com.pelrafen.an.model.intellect.IntellectDateTime;
import com.pelrafen.an.model.intellect.IntellectEventType;
import com.pelrafen.an.model.intellect.map.BuildingMap;
import com.pelrafen.an.model.intellect.map.BuildingMapLayer;
import com.pelrafen.an.model.intellect.map.BuildingMapPoint;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;

import retrofit2.adapter.rxjava2.Result;

/**
 * Keeps per-connection state (entities, locations, floor plans, RTSP port, grouping and archive
 * loaders) in plain fields, filled by connect() and by the first calls to maps() and grouping().
 */
public class IntellectClient implements AxxonClient {
    /**
     * Holds the last floor-plan list from maps(); while it is non-empty, maps() answers from it
     * without a request.
     */
    private List<BuildingMap> mapsCache = new ArrayList<>();
    /**
     * Null until connect() succeeds, then the full entity list from the server or cache, with
     * names already cleaned of location data.
     */
    private List<Entity> objects;
    /**
     * Created on the first grouping() call and reused, so its group maps survive between calls.
     */
    private Grouping mGrouping = null;
    /**
     * One archive-intervals loader per page id, created by archiveIntervals() on first use.
     */
    private Map<String, ArchiveIntervalsLoader> archiveIntervalsMap = new HashMap<>();
    /**
     * Stays 0 until connect() meets a STREAMING_SERVER entity that has a port.
     */
    private int rtspPort = 0;
    private LocationParser locationParser = new LocationParser();
    /**
     * Entity id to parsed location, filled in connect() only for names whose parsed location
     * validates; cameras() reads it.
     */
    private Map<String, Location> cameraLocations = new HashMap<>();
    private Server server;

    private IntellectApi.Configuration intellectConfigurationApi;
    private IntellectApi.Actions intellectActionsApi;
    private IntellectApi.MediaUrl intellectMediaUrlApi;
    private CommonApi.MediaUrl intellectCommonMediaUrlApi;
    private IntellectApi.Archive intellectArchiveApi;

    private IntellectApi.TelemetryIntl intellectTelemetryApi;
    private IntellectApi.PushNotifications intellectPushApi;
    private IntellectApi.Audio intellectAudioApi;
    /**
     * Stores the entity list per server on disk under the cache folder given to the constructor.
     */
    private final ConfigCache<List<Entity>> configCache;

    /**
     * Only builds service objects and the cache; no request is sent until a method such as
     * connect() is subscribed.
     */
    public IntellectClient(Server server, OkHttpClient httpClient,
                           ExecutorService serviceBlockingThreadPool,
                           String authToken, String cacheFolder) {
        this.server = server;

        intellectConfigurationApi = ApiServiceFactory.createJsonService(
                IntellectApi.Configuration.class,
                httpClient,
                serviceBlockingThreadPool,
                server,
                authToken);

        intellectActionsApi = ApiServiceFactory.createJsonService(
                IntellectApi.Actions.class,
                httpClient,
                serviceBlockingThreadPool,
                server,
                authToken);

        // The media URL services are produced by a builder from the server alone, without the HTTP
        // client or token, and one builder yields both the Intellect and the common variant.
        IntellectApi.MediaUrl.Builder mediaUrlBuilder = new IntellectApi.MediaUrl.Builder().setServer(server);
        intellectMediaUrlApi = mediaUrlBuilder.build();
        intellectCommonMediaUrlApi = mediaUrlBuilder.buildCommon();

        intellectArchiveApi = ApiServiceFactory.createXmlService(
                IntellectApi.Archive.class,
                httpClient,
                serviceBlockingThreadPool,
                server,
                authToken);

        intellectTelemetryApi = ApiServiceFactory.createXmlService(
                IntellectApi.TelemetryIntl.class,
                httpClient,
                serviceBlockingThreadPool,
                server,
                authToken);

        intellectPushApi = ApiServiceFactory.createXmlService(
                IntellectApi.PushNotifications.class,
                httpClient,
                serviceBlockingThreadPool,
                server,
                authToken);

        intellectAudioApi = ApiServiceFactory.createXmlService(
                    IntellectApi.Audio.class,
                    httpClient,
                    serviceBlockingThreadPool,
                    server,
                    authToken);

        // The anonymous TypeToken subclass keeps the generic type List<Entity> at runtime so Gson
        // can rebuild the list from the cache.
        configCache = new ConfigCache<List<Entity>>(cacheFolder, new TypeToken<List<Entity>>() {
        });
    }

    /**
     * Has no effect for this server kind.
     */
    @Override
    public void setUseOldConnectMethod(boolean old) {
    }

    @Override
    public Server serverInfo() {
        return server;
    }

    @Override
    public ServerKind serverKind() {
        return ServerKind.Intellect;
    }

    @Override
    public String serverVersion() {
        return server.getServerVersion();
    }

    /**
     * Completes at once with no items, so callers get no per-camera online states.
     */
    @Override
    public Observable<Map<String, OnlineState>> camerasState() {
        return Observable.empty();
    }

    /**
     * Always fails with an AxxonClientException whose message points to AxxonClientBuilder.
     */
    @Override
    public Single<String> testConnection() {
        return Single.error(new AxxonClientException("use AxxonClientBuilder to create instance"));
    }

    /**
     * Merges the cached and the network Single and keeps only the first value; an error from
     * either source before that value fails the whole result. When the cache wins, a reload is
     * scheduled after 1 second for fewer than 16 cached entities, else after 8 seconds: 10
     * entities wait 1 s, 40 wait 8 s. Each entity is then parsed for a location, scanned for the
     * RTSP port and collected into objects; the Single yields true only when that list is
     * non-empty, and false for an empty one.
     */
    @Override
    public Single<Boolean> connect() {
        // Network configuration is written to the cache on success; a failure leaves the cache as
        // it was.
        Single<List<Entity>> networkConfig = intellectConfigurationApi
                .objects()
                .doOnSuccess(list -> configCache.put(server, list));

        // whichever configuration arrives first wins; after a cached one the server config is reloaded silently
        return Single.merge(
                configCache
                        .getConfigIntellect(server)
                        .doOnSuccess(cached -> Single
                                .timer(cached.size() < 16 ? 1 : 8, TimeUnit.SECONDS)
                                .flatMap(tick -> networkConfig)
                                .doOnSuccess(list -> System.out.println("configuration silently loaded from SERVER"))
                                .doOnSubscribe(ConfigCache::setSilentConfigLoading)
                                .subscribe(list -> {}, Throwable::printStackTrace))
                        .doOnSuccess(list -> System.out.println("configuration loaded from CACHE")),
                networkConfig
                        .doOnSuccess(list -> System.out.println("configuration loaded from NETWORK"))
        )
        .subscribeOn(Schedulers.io())
        .firstOrError()
        .toObservable()
        .flatMapIterable(list -> list)
        .map(entity -> {
            // When the name parses to a valid location, the location is kept by entity id and the
            // name is rewritten in place with the location part removed; other names stay as they
            // are.
            Location location = locationParser.parse(entity.name);
            if (location.validate()) {
                cameraLocations.put(entity.id, location);
                entity.name = locationParser.cleanName(entity.name);
            }
            return entity;
        })
        .doOnNext(entity -> {
            // The constant goes first so a null type does not throw; if several streaming servers
            // carry a port, the last one in the list sets rtspPort.
            if ("STREAMING_SERVER".equals(entity.type) && entity.port != null) {
                setRtspPort(entity.port);
            }
        })
        .toList()
        .doOnSuccess(objectsResponse -> objects = objectsResponse)
        .map(objects -> !objects.isEmpty());
    }

    @Override
    public Observable<Camera> cameras() {
        // Before connect() has stored a non-empty list there is nothing to map, so the stream
        // completes empty.
        if (objects == null || objects.size() == 0) {
            return Observable.empty();
        }

        // Only entities whose type equals CAM, ignoring case, become cameras.
        return Observable
                .fromIterable(objects)
                .filter(item -> item.type.equalsIgnoreCase("CAM"))
                .map(entity -> {
                    Camera camera = new Camera();
                    camera.id = entity.id;
                    camera.name = entity.name;
                    camera.location = cameraLocations.get(entity.id);
                    camera.telemetryId = entity.telemetryId;
                    // A camera without a parsed location gets a new empty Location, so location is
                    // never null on cameras built here.
                    if (camera.location == null) {
                        camera.location = new Location();
                    }
                    return camera;
                });
    }

    @Override
    public List<Camera> camerasList() {
        // Blocks the calling thread until the list is collected; the source is an in-memory list,
        // so no network wait is involved.
        return cameras().toList().blockingGet();
    }

    @Override
    public Observable<Layout> layouts() {
        return Observable.empty();
    }

    /**
     * Scans the cameras in list order and returns the first whose id matches ignoring case.
     */
    @Override
    public Camera cameraById(String id) {
        try {
            Camera camera = cameras()
                    .filter(item -> item.id.equalsIgnoreCase(id))
                    .blockingFirst();
            return camera;
        } catch (NoSuchElementException e) {
            // blockingFirst() throws NoSuchElementException when no camera matches, including
            // before connect(); that case is mapped to null.
            return null;
        }
    }

    @Override
    public Observable<VideoStreamInfo> getVideoStreams(String cameraId) {
        // No request is made: exactly one stream entry is returned for the camera, built from a
        // Statistic whose width and height are set to 1.
        Statistic stat = new Statistic();
        stat.width = 1;
        stat.height = 1;
        VideoStreamInfo info = VideoStreamInfo.create(cameraId, stat);
        List<VideoStreamInfo> list = new ArrayList<>();
        list.add(info);
        return Observable.fromIterable(list);
    }

    @Override
    public Single<Boolean> hasFloorPlan() {
        // Yields true only when maps() delivers a non-null, non-empty list; because maps() turns a
        // missing answer into an empty list, that case yields false, and errors from maps() are
        // passed on.
        return Single.create(emitter -> {
            maps().subscribe(
                    result -> emitter.onSuccess(result != null && !result.isEmpty()),
                    emitter::onError);
        });
    }

    /**
     * Sends the two times, converted to IntellectDateTime, together with eventsCount to the
     * configuration API and turns each returned event into an AlarmEvent.
     */
    @Override
    public Observable<AlarmEvent> events(long dayUTC, long timeoutUTC, int firstEvent, int eventsCount) {
        IntellectDateTime from = new IntellectDateTime(dayUTC);
        IntellectDateTime to = new IntellectDateTime(timeoutUTC);

        return intellectConfigurationApi
                .events(from, to, eventsCount)
                .flatMap(Observable::fromIterable)
                .map(ev -> {
                    AlarmEvent e = new AlarmEvent();
                    e.id = ev.id;
                    e.entityId = ev.objectId;
                    // getSourceId may run cameraById(), which scans all cameras for every event.
                    e.sourceId = getSourceId(ev.objectId);
                    if (objects != null) {
                        // Takes the name of the first entity whose id matches the event entity or
                        // its source id; with no match the entity id itself is used, and before
                        // connect() entityName stays unset.
                        String name = Observable.fromIterable(objects)
                                .filter(item -> item.id.equalsIgnoreCase(e.entityId) || item.id.equalsIgnoreCase(e.sourceId))
                                .map(item -> item.name)
                                .blockingFirst(e.entityId);
                        e.entityName = name;
                    }
                    e.title = ev.description;
                    // The event type is derived from the description text through
                    // IntellectEventType.valueByName.
                    e.type = IntellectEventType.valueByName(ev.description).name();
                    // Joins the non-null params in order, each of the first three followed by a
                    // space: params0 "A", params2 "B" and the rest null give "A B " with a
                    // trailing space.
                    StringBuilder b = new StringBuilder();
                    if (ev.params0 != null) {
                        b.append(ev.params0);
                        b.append(" ");
                    }
                    if (ev.params1 != null) {
                        b.append(ev.params1);
                        b.append(" ");
                    }
                    if (ev.params2 != null) {
                        b.append(ev.params2);
                        b.append(" ");
                    }
                    if (ev.params3 != null) {
                        b.append(ev.params3);
                    }
                    e.description = b.toString();
                    // An unparsable timestamp does not drop the event: it gets the current UTC
                    // time and its description is replaced by "invalid event date".
                    try {
                        IntellectDateTime evts = new IntellectDateTime(ev.ts);
                        e.dateUtc = evts.getDateUtc();
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        e.dateUtc = IntellectDateTime.nowUtc().getDateUtc();
                        e.description = "invalid event date";
                    }
                    return e;
                });
    }

    /**
     * Returns the id itself when it names a known camera. Otherwise an id containing _FACECAPTURE
     * has that marker removed and is cut at its first dot, so "12_FACECAPTURE.3" becomes "12.3"
     * and then "12". Any other id yields null.
     */
    private String getSourceId(String entityId) {
        if (cameraById(entityId) != null) {
            return entityId;
        }
        if (entityId.contains("_FACECAPTURE")) {
            String byCameraId = entityId.replace( "_FACECAPTURE", "");
            return byCameraId.substring(0, byCameraId.indexOf("."));
        }
        return null;
    }

    /**
     * The cache is checked for emptiness rather than null, so an empty cached list does not stop a
     * new request.
     */
    public Single<List<BuildingMap>> maps() {
        if (!mapsCache.isEmpty()) {
            return Single.just(mapsCache);
        }
        
        // A null or empty server answer leaves the Maybe from filter empty, and toSingle puts an
        // empty list in its place; that empty list is also stored, so the next call asks the
        // server again.
        return intellectConfigurationApi
                .maps()
                .subscribeOn(Schedulers.io())
                .filter(maps -> maps != null && !maps.isEmpty())
                .toSingle(Collections.emptyList())
                .doOnSuccess(maps -> mapsCache = maps);
    }

    /**
     * Streams the stored entity list, or nothing before connect() has set it.
     */
    public Observable<Entity> objects() {
        if (objects == null) {
            return Observable.empty();
        }
        return Observable.fromIterable(objects);
    }

    /**
     * Drops every action whose id starts with SIP or MUX; all other actions of the object are
     * emitted one by one.
     */
    public Observable<IntellectAction> objectActions(String objectId) {
        return intellectConfigurationApi
                .objectActions(objectId)
                .flatMap(Observable::fromIterable)
                .filter(intellectAction -> !intellectAction.id.startsWith("SIP") && !intellectAction.id.startsWith("MUX"));
    }

    /**
     * Flattens the returned list into one emission per macro action.
     */
    @Override
    public Observable<MacroAction> macroActions() {
        return intellectConfigurationApi
                .macroActions()
                .flatMap(Observable::fromIterable);
    }

    /**
     * Searches maps, then layers, then points in order and returns the indexes of the first point
     * whose id equals entityId as {map, layer, point}. A match at the third point of the second
     * layer of the first map gives {0, 1, 2}.
     */
    public Single<Integer[]> findEntityOnFloorPlan(@NotNull String entityId) {
        return maps()
                .subscribeOn(Schedulers.io())
                .map(maps -> {
                    int mapIndex = -1;
                    int layerIndex = -1;
                    int entityIndex = -1;

                    // A break only leaves the innermost loop, so this flag carries the match out
                    // through the layer and map loops and makes each outer loop record its own
                    // index.
                    boolean stopLoop = false;

                    int mapPosition = 0;
                    for (BuildingMap map : maps) {
                        int layerPosition = 0;
                        for (BuildingMapLayer layer : map.layers) {
                            int pointPosition = 0;
                            for (BuildingMapPoint point : layer.points) {
                                if (point.id.equals(entityId)) {
                                    entityIndex = pointPosition;
                                    stopLoop = true;
                                    break;
                                }
                                pointPosition++;
                            }

                            if (stopLoop) {
                                layerIndex = layerPosition;
                                break;
                            }
                            layerPosition++;
                        }

                        if (stopLoop) {
                            mapIndex = mapPosition;
                            break;
                        }
                        mapPosition++;
                    }

                    // The three indexes are set together on a match, so checking two of them is
                    // enough; with no match the Single fails with NoSuchElementException.
                    if (mapIndex == -1 || layerIndex == -1) {
                        throw new NoSuchElementException("camera not from plan");
                    }

                    Integer[] indexes = new Integer[]{mapIndex, layerIndex, entityIndex};

                    return indexes;
        });
    }

    /**
     * Returns the common media URL service built in the constructor from the same builder as
     * mediaUrl().
     */
    @Override
    public CommonApi.MediaUrl commonMediaUrl() {
        return intellectCommonMediaUrlApi;
    }

    /**
     * A new adapter is built on each call. Both calls pass an empty string as the last argument
     * and report success as an HTTP status from 200 to 299, so 204 gives true and 404 gives false.
     */
    @Override
    public CommonApi.Actions actions() {
        return new CommonApi.Actions() {
            @Override
            public Observable<Boolean> executeMacro(String macroId) {
                return actionsApi()
                    .executeMacro(macroId, "")
                    .subscribeOn(Schedulers.io())
                    .map(response -> {
                        int code = response.response().code();
                        return code >= 200 && code < 300;
                    });
            }

            @Override
            public Observable<Boolean> executeAction(String objectId, String actionId) {
                return actionsApi()
                        .executeAction(objectId, actionId, "")
                        .subscribeOn(Schedulers.io())
                        .map(response -> {
                            int code = response.response().code();
                            return code >= 200 && code < 300;
                        });
            }
        };
    }

    /**
     * Each call builds a new adapter over the shared XML archive service; every method takes the
     * camera id as its own argument.
     */
    @Override
    public CommonApi.Archive archive(String s) {
        return new CommonApi.Archive() {
            @Override
            public Observable<TimeInterval> depth(String cameraId) {
                return archiveApi()
                        .depth(cameraId)
                        .map(records -> {
                            // No records, a zero count or an empty record list give an empty
                            // interval instead of an error.
                            if (records == null || records.count == 0 || records.record == null || records.record.size() == 0) {
                                return TimeInterval.empty();
                            }

                            try {
                                // Only the first record is read; its from and to texts become the
                                // UTC bounds of the depth interval.
                                IntellectDateTime from = new IntellectDateTime(records.record.get(0).from);
                                IntellectDateTime to = new IntellectDateTime(records.record.get(0).to);

                                return TimeInterval.create(from.getDateUtc(), to.getDateUtc());
                            } catch (ParseException e) {
                                // A record whose dates cannot be parsed also gives an empty
                                // interval, so depth() does not fail on bad dates.
                                return TimeInterval.empty();
                            }
                        });
            }

            @Override
            public Observable<TimeIntervalList> days(String cameraId, long start, long stop) {
                IntellectDateTime from = new IntellectDateTime(stop);
                IntellectDateTime to = new IntellectDateTime(start);

                // The returned intervals are wrapped with the requested start and stop and the
                // completeness flag reported by the records.
                return archiveApi()
                        .days(cameraId, from, to)
                        .map(records ->TimeIntervalList.create(
                                        start, stop,
                                        records.intervalsAsTimeIntervals(),
                                        records.isComplete()));
            }

            @Override
            public Observable<TimeIntervalList> hours(String cameraId, long start, long stop) {
                IntellectDateTime from = new IntellectDateTime(stop);
                IntellectDateTime to = new IntellectDateTime(start);

                // Builds the result the same way as days(), only at hour granularity.
                return archiveApi()
                        .hours(cameraId, from, to)
                        .map(records ->TimeIntervalList.create(
                                start, stop,
                                records.intervalsAsTimeIntervals(),
                                records.isComplete()));
            }

            @Override
            public Observable<TimeIntervalList> minutes(String cameraId, long start, long stop) {
                IntellectDateTime from = new IntellectDateTime(stop);
                IntellectDateTime to = new IntellectDateTime(start);

                // Builds the result the same way as days(), only at minute granularity.
                return archiveApi()
                        .minutes(cameraId, from, to)
                        .map(records ->TimeIntervalList.create(
                                start, stop,
                                records.intervalsAsTimeIntervals(),
                                records.isComplete()));
            }

            @Override
            public Observable<TimeIntervalList> intervals(String cameraId, long start, long stop, int maxCount, int offset, int splitThreshold) {
                IntellectDateTime from = new IntellectDateTime(stop);
                IntellectDateTime to = new IntellectDateTime(start);

                // maxCount, offset and splitThreshold are forwarded to the server unchanged.
                return archiveApi()
                        .intervals(cameraId, from, to, maxCount, offset, splitThreshold)
                        .map(records ->TimeIntervalList.create(
                                start, stop,
                                records.intervalsAsTimeIntervals(),
                                records.isComplete()));
            }

            @Override
            public Observable<String> time(String snapshotUri, String entityId) {
                // Fails at once with NotImplementedException, as this server offers no time
                // lookup.
                return Observable.error(new NotImplementedException("Intellect has no this function"));
            }
        };
    }

    @Override
    public CommonApi.Media media(String s) {
        // cameraById() returns null for an unknown id, and that null is handed to IntellectMedia
        // as is.
        Camera camera = cameraById(s);
        return new IntellectMedia(camera, archiveApi(), audioApi());
    }

    /**
     * A new adapter is built on each call; every command addresses the device by the entity's
     * extId and telemetryId and runs on the io scheduler.
     */
    public CommonApi.TelemetryIntellect telemetry() {
        return new CommonApi.TelemetryIntellect() {
            @Override
            public Single<ResponseBody> moveRight(Entity entity, int speed) {
                return telemetryApi()
                        .moveRight(entity.extId, entity.telemetryId, speed)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> moveLeft(Entity entity, int speed) {
                return telemetryApi()
                        .moveLeft(entity.extId, entity.telemetryId, speed)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> moveUp(Entity entity, int speed) {
                return telemetryApi()
                        .moveUp(entity.extId, entity.telemetryId, speed)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> moveDown(Entity entity, int speed) {
                return telemetryApi()
                        .moveDown(entity.extId, entity.telemetryId, speed)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> command(Entity entity, int i, String s) {
                // The numeric and text arguments go to the server unchanged.
                return telemetryApi()
                        .command(entity.extId, entity.telemetryId, i, s)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> zoomIn(Entity entity, int speed) {
                return telemetryApi()
                        .zoomIn(entity.extId, entity.telemetryId, speed)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> zoomOut(Entity entity, int speed) {
                return telemetryApi()
                        .zoomOut(entity.extId, entity.telemetryId, speed)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> presetGo(Entity entity, int preset, int speed) {
                return telemetryApi()
                        .presetGo(entity.extId, entity.telemetryId, preset, speed)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> moveToPoint(Entity entity, int speed, float left, float top) {
                // The point coordinates are forwarded as given, with no scaling or range check
                // here.
                return telemetryApi()
                        .moveToPoint(entity.extId, entity.telemetryId, speed, left, top)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }

            @Override
            public Single<ResponseBody> zoomArea(Entity entity, int speed, float left, float top, float right, float bottom) {
                // The four area edges are forwarded as given, in left, top, right, bottom order.
                return telemetryApi()
                        .zoomArea(entity.extId, entity.telemetryId, speed, left, top, right, bottom)
                        .subscribeOn(Schedulers.io())
                        .doOnError(ErrorIndicator::onError);
            }
        };
    }

    /**
     * Keeps one loader per page id; a later call for the same page with another camera id returns
     * the loader made for the first camera.
     */
    @Override
    public ArchiveIntervalsLoader archiveIntervals(String pageId, String cameraId) {
        if (!archiveIntervalsMap.containsKey(pageId)) {
            archiveIntervalsMap.put(pageId, new ArchiveIntervalsLoaderImpl(archive(cameraId), pageId));
        }

        return archiveIntervalsMap.get(pageId);
    }

    @Override
    public CommonApi.Statistics statistics() {
        // Every statistics method fails at once with UnsupportedOperationException, so callers see
        // an error rather than empty data.
        return new CommonApi.Statistics() {
            @Override
            public Single<Statistic> forCamera(String s) {
                return Single.error(new UnsupportedOperationException("this server has no such api method"));
            }

            @Override
            public Single<WebserverStatistic> webserver() {
                return Single.error(new UnsupportedOperationException("this server has no such api method"));
            }

            @Override
            public Observable<HardwareStatistic> hardware() {
                return Observable.error(new UnsupportedOperationException("this server has no such api method"));
            }

            @Override
            public Observable<AuditEvent> audit(String s, long l, long l1, String s1) {
                return Observable.error(new UnsupportedOperationException("this server has no such api method"));
            }
        };
    }

    /**
     * The grouping object is created once; its maps and cached tree are private to it and persist
     * for the life of this client.
     */
    @Override
    public Grouping grouping() {
        if (mGrouping == null) {
            mGrouping = new Grouping() {
                // Group id to the ids of its cameras; "root" holds every camera, and region groups
                // hold theirs.
                private Map<String, Set<String>> groupToCamerasMap = new HashMap<>();
                // Camera id to its group ids, filled lazily by containsCamera().
                private Map<String, Set<String>> cameraToGroupsMap = new HashMap<>();
                private Group treeGroup = null;

                // Builds a fresh tree on each call; the field of the same name is set only by
                // rootGroup(). Every CAM entity goes into the root set, and a region id such as
                // "3.7" becomes "3-7", giving a first-level group "3" and below it a group with
                // the full id "3.7", with the camera added to both.
                private Observable<Group> buildGroups() {
                    Group treeGroup = new Group().withParent(new Group());
                    final Set<String> defaultGroup = new HashSet<>();
                    return objects()
                        .filter(object -> object != null && object.type.equals("CAM"))
                        .doOnNext(camera -> defaultGroup.add(camera.id))
                        .doOnNext(camera -> {
                            String id = camera.regionId;
                            String brief = "root";
                            String subBrief = "root";
                            if (id != null && !id.isEmpty()) {
                                try {
                                    // A region id without a second part throws on temp[1] after
                                    // brief is already set, so "5" leaves brief "5" and subBrief
                                    // "root".
                                    String[] temp = id.replace('.', '-').split("-");
                                    brief = temp[0];
                                    subBrief = temp[1];
                                } catch (Exception ignored) {
                                }
                            }
                            // Reuses an existing first-level group with this id, so cameras of one
                            // region share one node.
                            Group child1 = treeGroup.findChildById(brief);
                            if (child1 == null) {
                                child1 = new Group()
                                        .withId(brief)
                                        .withBrief(brief)
                                        .withParent(treeGroup);
                            }

                            // Only ids with a second part get a second-level group and entries in
                            // the group map; others are in the root set only.
                            if (!subBrief.equals("root")) {
                                Group child2 = child1.findChildById(id);
                                if (child2 == null) {
                                    child2 = new Group()
                                            .withId(id)
                                            .withBrief(id);
                                    child1.addChild(child2);
                                }

                                putToGroupContainsMap(brief, camera.id);
                                putToGroupContainsMap(child2.id(), camera.id);
                            }
                        })
                        .toList()
                        .toObservable()
                        .doOnNext(list -> groupToCamerasMap.put("root", defaultGroup))
                        .map(o -> treeGroup);
                }

                private void putToGroupContainsMap(String groupId, String cameraId) {
                    if (!groupToCamerasMap.containsKey(groupId)) {
                        groupToCamerasMap.put(groupId, new HashSet<>());
                    }
                    groupToCamerasMap.get(groupId).add(cameraId);
                }

                // concat subscribes to the build only after the cached tree completes, and take(1)
                // stops after the first group, so once a tree is cached the objects are not read
                // again. The first build sorts all children and stores the tree.
                @Override
                public Observable<Group> rootGroup() {
                    return Observable.concat(
                            treeGroup == null
                                    ? Observable.empty()
                                    : Observable.just(treeGroup),

                            buildGroups()
                                .doOnNext(Group::sortAllChilds)
                                .firstElement()
                                .toObservable()
                    )
                    .doOnNext(group -> treeGroup = group)
                    .take(1);
                }

                @Override
                public Observable<String> getCamerasOfGroup(String groupId) {
                    // Group contents exist only after rootGroup() has built the tree; unknown
                    // groups give an empty stream.
                    Set<String> set = groupToCamerasMap.get(groupId);

                    return Observable
                        .fromIterable(set == null ? new ArrayList<>() : set)
                        .onErrorReturn(error -> "");
                }

                @Override
                public Observable<String> containsCamera(String cameraId) {
                    // The result per camera is computed once from the group map and cached, so
                    // later changes to the group map are not seen for that camera.
                    if (!cameraToGroupsMap.containsKey(cameraId)) {
                        Set<String> set = new HashSet<>();
                        for (String groupId : groupToCamerasMap.keySet()) {
                            if (groupToCamerasMap.get(groupId).contains(cameraId)) {
                                set.add(groupId);
                            }
                        }
                        cameraToGroupsMap.put(cameraId, new HashSet<>(set));
                    }

                    return Observable.fromIterable(cameraToGroupsMap.get(cameraId));
                }
            };
        }

        return mGrouping;
    }

    /**
     * Returns 0 until connect() or setRtspPort() sets a port.
     */
    @Override
    public int getRtspPort() {
        return rtspPort;
    }

    @Override
    public void setRtspPort(int rtspPort) {
        this.rtspPort = rtspPort;
    }

    /**
     * Maps each CAM entity (type compared ignoring case) to its mic id, skipping null or empty
     * ids; it reads the list stored by connect().
     */
    @Override
    public Map<String, String> camerasVsMic() {
        Map<String, String> result = new HashMap<>();
        for (Entity entity : objects) {
            if (entity.type.equalsIgnoreCase("CAM")) {
                if (entity.micId != null && !entity.micId.isEmpty()) {
                    result.put(entity.id, entity.micId);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, String> camerasVsSpeaker() {
        // Built like camerasVsMic(), but from the speaker id.
        Map<String, String> result = new HashMap<>();
        for (Entity entity : objects) {
            if (entity.type.equalsIgnoreCase("CAM")) {
                if (entity.speakerId != null && !entity.speakerId.isEmpty()) {
                    result.put(entity.id, entity.speakerId);
                }
            }
        }
        return result;
    }

    @Override
    public CommonApi.FaceSearch faceSearch() {
        // search and cancel fail with one shared UnsupportedOperationException instance, while
        // getResult yields an empty list.
        return new CommonApi.FaceSearch() {
            private final Throwable notSupported = new UnsupportedOperationException("Intellect not support this features");

            @Override
            public Single<String> search(FaceSearchType faceSearchType, long l, long l1, FaceSearchRequestBody faceSearchRequestBody) {
                return Single.error(notSupported);
            }

            @Override
            public Single<List<FaceSearchEvent>> getResult(FaceSearchType faceSearchType, String s) {
                return Single.just(Collections.emptyList());
            }

            @Override
            public Single<Result<ResponseBody>> cancel(FaceSearchType faceSearchType, String s) {
                return Single.error(notSupported);
            }
        };
    }

    @Override
    public CommonApi.VideoExport mediaExport() {
        // Throws at the call rather than returning an object that fails later.
        throw new NoSuchElementException("Intellect has no VideoExpoert feature");
    }

    public IntellectApi.MediaUrl mediaUrl() {
        return intellectMediaUrlApi;
    }

    /**
     * Shared by archive() and media(), so they use the same XML archive service instance.
     */
    public IntellectApi.Archive archiveApi() {
        return intellectArchiveApi;
    }

    public IntellectApi.Audio audioApi() {
        return intellectAudioApi;
    }

    public IntellectApi.Actions actionsApi() {
        return intellectActionsApi;
    }

    private IntellectApi.TelemetryIntl telemetryApi() {
        return intellectTelemetryApi;
    }

    @Override
    public CommonApi.PushNotifications pushes() {
        // Both calls are passed straight to the push API with no scheduler or error handling added
        // here.
        return new CommonApi.PushNotifications() {
            @Override
            public Single<ResponseBody> register(PushRegistrationData data) {
                return intellectPushApi.register(data);
            }

            @Override
            public Single<Result<ResponseBody>> unregister(String deviceUID) {
                return intellectPushApi.unregister(deviceUID);
            }
        };
    }

    @Override
    public Observable<Boolean> configurationUpdated() {
        // Exposes the cache's updated subject, which callers can watch for configuration changes.
        return configCache.getUpdatedSubject();
    }

    @Override
    public void setAuthToken(String token) {
        // Always throws, so a token cannot be changed after construction.
        throw new NotImplementedException("Intellect not work with cloud");
    }

    @Override
    public Single<Boolean> updateConfiguration() {
        // Always throws NotImplementedException instead of returning a Single.
        throw new NotImplementedException("not here");
    }

    /**
     * Wraps nothing, so it returns itself.
     */
    @Override
    public AxxonClient realClient() {
        return this;
    }
}
