/*
 * Probes a server for its version and builds the client that matches its kind. It then passes
 * nearly every call on to that client. testConnection tries a JSON version endpoint and then two
 * plain-text ones, one after another, and stops at the first usable answer. connect turns that
 * version into a ServerKind, updates the shared Server, and creates realClient. Every delegating
 * method except updateConfiguration uses realClient directly, so it must run only after a
 * successful connect(). The Server object is shared with the request interceptors, which read its
 * credentials and token on each request.
 */
package com.pelrafen.an.api.internal;

import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.axxonnext.AxxonNextClient;
import com.pelrafen.an.api.common.ArchiveIntervalsLoader;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.common.Grouping;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.api.util.ApiServiceFactory;
import com.pelrafen.an.api.util.AuthentificationException;
import com.pelrafen.an.api.util.RedirectedException;
import com.pelrafen.an.api.util.WrongServerKindException;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.Layout;
import com.pelrafen.an.model.MacroAction;
import com.pelrafen.an.model.OnlineState;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.VideoStreamInfo;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.HttpException;

public class AxxonClientImpl implements AxxonClient {
    /**
     * Set only by connect(). It stays null before the first connect and becomes null again when
     * the version maps to a kind with no client here.
     */
    private AxxonClient realClient;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private String authError = "com.pelrafen.an.authorization_error";
    /**
     * Read only inside connect(), where it is copied to a new AxxonNextClient. Setting it after
     * connect does not change the current realClient.
     */
    private boolean useOldConnectMethod = false;
    /**
     * Filled on the first grouping() call and kept across reconnects. After connect() switches
     * clients it still holds the first client's value.
     */
    private Grouping grouping;

    private CommonApi.ProductOld productApiOld;
    private CommonApi.Product productApi;
    private Server server;
    private OkHttpClient client;
    private ExecutorService executor;
    private String userAgent;

    private String configCacheDir;

    public AxxonClientImpl(Server server,
                           OkHttpClient client,
                           ExecutorService executor,
                           String userAgent,
                           String configCacheDir
    ) {
        this.server = server;
        this.client = client;
        this.executor = executor;
        this.userAgent = userAgent;
        this.configCacheDir = configCacheDir;
        // Both services are built here rather than in connect(), so testConnection can reach the
        // server before any kind-specific client exists.
        productApi =  ApiServiceFactory.createJsonService(CommonApi.Product.class,
                client,
                executor,
                server,
                userAgent);
        productApiOld = ApiServiceFactory.createTxtService(CommonApi.ProductOld.class,
                client,
                executor,
                server,
                userAgent);
    }

    @Override
    public AxxonClient realClient() {
        return realClient;
    }

    @Override
    public Server serverInfo() {
        return server;
    }

    @Override
    public ServerKind serverKind() {
        return realClient.serverKind();
    }

    @Override
    public String serverVersion() {
        return realClient.serverVersion();
    }

    @Override
    public Observable<Map<String, OnlineState>> camerasState() {
        return realClient.camerasState();
    }

    /**
     * Turns a probe error into a string so the concat chain keeps going instead of failing. A 401
     * gives authError. A 301 gives its Location header, or "" if that is missing or empty. Any
     * other error also gives "", which testConnection filters out, so the next endpoint is tried.
     */
    private String alterError(Throwable e) {
        if ((e instanceof HttpException)
                && (((HttpException) e).code() == 401)) {
            return authError;
        }
        if ((e instanceof HttpException)
                && (((HttpException) e).code() == 301)) {
            String body = ((HttpException)e).response().headers().get("location");
            if (body != null && !body.isEmpty())
                return body;

            return "";
        }
        return "";
    }

    @Override
    public Single<String> testConnection() {
        // concat subscribes to the three probes one at a time. firstOrError takes the first
        // non-empty string and ends the chain, so later endpoints are not called. If all three
        // give "", the Single fails with NoSuchElementException.
        return Observable.concat(productApi.version()
                        .map(version -> version.version)
                        .onErrorReturn(this::alterError),
                productApiOld.versionOld1().onErrorReturn(this::alterError),
                productApiOld.versionOld2().onErrorReturn(this::alterError))
                .doOnNext(s -> {
                    // An exception thrown here ends the chain as an error, so a 401 or an https
                    // redirect on the first probe stops the fallbacks from running.
                    if (s.equals(authError)) {
                        throw new AuthentificationException();
                    } else if (s.startsWith("https://")) {
                        throw new RedirectedException(s);
                    }
                })
                .filter((s) -> !s.isEmpty())
                .firstOrError();
    }

    @Override
    public Single<Boolean> connect() {
        return testConnection()
                .flatMap((version) -> {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    ServerKind serverKind = Server.getServerKind(version);

                    // Rejects the version before the Server is changed, so an unrecognised server
                    // leaves lastSeen and the version untouched.
                    if (serverKind.equals(ServerKind.Unknown))
                        return Single.error(new WrongServerKindException());

                    // The Server is updated before the kind client connects. If
                    // realClient.connect() then fails, these new values stay in place.
                    server.setServerVersion(version);
                    server.updateLastSeenToNow();
                    server.setFailedToConnect(null);

                    if (serverKind == ServerKind.Intellect) {
                        realClient = new IntellectClient(server, client, executor, userAgent, configCacheDir);
                        return realClient.connect();
                    }

                    if (serverKind == ServerKind.AxxonNext) {
                        realClient = new AxxonNextClient(server, client, executor, userAgent, configCacheDir);
                        // The only place the old-connect option reaches a kind client.
                        // IntellectClient above does not receive it.
                        realClient.setUseOldConnectMethod(useOldConnectMethod);
                        return realClient.connect();
                    }

                    // Reached for any kind other than Unknown, Intellect or AxxonNext. It clears
                    // the client and reports false instead of an error.
                    realClient = null;
                    return Single.just(false);
                });
    }

    @Override
    public Single<Boolean> updateConfiguration() {
        // Re-runs connect() on the current kind client without probing the version again, so the
        // server kind cannot change here.
        if (realClient == null)
            return Single.error(new Exception("not connected"));
        return realClient.connect();
    }

    @Override
    public Observable<Camera> cameras() {
        return realClient.cameras();
    }

    @Override
    public List<Camera> camerasList() {
        return realClient.camerasList();
    }

    @Override
    public Observable<Layout> layouts() {
        return realClient.layouts();
    }

    @Override
    public Camera cameraById(String id) {
        return realClient.cameraById(id);
    }

    @Override
    public Observable<VideoStreamInfo> getVideoStreams(String id) {
        return realClient.getVideoStreams(id);
    }

    @Override
    public Single<Boolean> hasFloorPlan() {
        return realClient.hasFloorPlan();
    }

    @Override
    public Observable<AlarmEvent> events(long fromUTC, long toUTC, int filter, int maxAmount) {
        return realClient.events(fromUTC, toUTC, filter, maxAmount);
    }

    @Override
    public Observable<MacroAction> macroActions() {
        // StringUtils.isEmpty is true for null and for "", so actions with either kind of name are
        // dropped.
        return realClient.macroActions().filter((macroAction) -> !StringUtils.isEmpty(macroAction.getName()));
    }

    @Override
    public CommonApi.MediaUrl commonMediaUrl() {
        return realClient.commonMediaUrl();
    }

    @Override
    public CommonApi.Actions actions() {
        return realClient.actions();
    }

    @Override
    public CommonApi.Archive archive(String cameraId) {
        return realClient.archive(cameraId);
    }

    @Override
    public CommonApi.Media media(String id) {
        return realClient.media(id);
    }

    @Override
    public ArchiveIntervalsLoader archiveIntervals(String accessPoint, String session) {
        return realClient.archiveIntervals(accessPoint, session);
    }

    @Override
    public CommonApi.Statistics statistics() {
        return realClient.statistics();
    }

    @Override
    public Grouping grouping() {
        if (grouping == null)
            grouping = realClient.grouping();
        return grouping;
    }

    @Override
    public int getRtspPort() {
        return realClient.getRtspPort();
    }

    @Override
    public void setRtspPort(int port) {
        realClient.setRtspPort(port);
    }

    @Override
    public void setUseOldConnectMethod(boolean enable) {
        this.useOldConnectMethod = enable;
    }

    @Override
    public Map<String, String> camerasVsMic() {
        return realClient.camerasVsMic();
    }

    @Override
    public Map<String, String> camerasVsSpeaker() {
        return realClient.camerasVsSpeaker();
    }

    @Override
    public CommonApi.FaceSearch faceSearch() {
        return realClient.faceSearch();
    }

    @Override
    public CommonApi.VideoExport mediaExport() {
        return realClient.mediaExport();
    }

    @Override
    public Observable<Boolean> configurationUpdated() {
        return realClient.configurationUpdated();
    }

    @Override
    public void setAuthToken(String token) {
        // Set on the shared Server, which the requests read, so that it works before connect() too.
        server.setCloudAuthToken(token);
    }

    @Override
    public CommonApi.PushNotifications pushes() {
        return realClient.pushes();
    }
}
