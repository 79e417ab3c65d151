/*
 * Declares the operations a client offers against one server: connection and auth settings, server
 * metadata, camera, layout, macro and event listings, and accessors for sub-APIs such as archive,
 * media, actions, pushes, face search and statistics. Results that arrive once are RxJava Single,
 * streams and multi-item results are Observable, and plain getters return values directly.
 * AxxonClientBuilder creates instances, and the setters change settings on an existing client.
 */
package com.pelrafen.an.api;

import com.pelrafen.an.api.common.ArchiveIntervalsLoader;
import com.pelrafen.an.api.common.CommonApi;
import com.pelrafen.an.api.common.Grouping;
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

import org.jetbrains.annotations.Nullable;

public interface AxxonClient {

    public void setAuthToken(String token);

    public void setUseOldConnectMethod(boolean value);

    public int getRtspPort();

    public void setRtspPort(int port);

    public String serverVersion();

    public Server serverInfo();

    public ServerKind serverKind();

    public Map<String, String> camerasVsMic();

    public Map<String, String> camerasVsSpeaker();

    /**
     * Single yields one result for this request, while configurationUpdated is an Observable that
     * may emit many times.
     */
    public Single<Boolean> updateConfiguration();

    public Observable<Boolean> configurationUpdated();

    public Observable<Map<String, OnlineState>> camerasState();

    ArchiveIntervalsLoader archiveIntervals(String cameraId, String videoProtocol);

    public Observable<VideoStreamInfo> getVideoStreams(String strid);

    CommonApi.VideoExport mediaExport();

    public Single<String> testConnection();

    public List<Camera> camerasList();

    public Observable<Camera> cameras();

    public Observable<Layout> layouts();

    public Observable<MacroAction> macroActions();

    public Observable<AlarmEvent> events(long begin, long end, int firstEvent, int eventsCount);

    CommonApi.Archive archive(String cameraId);

    public Single<Boolean> connect();

    public Single<Boolean> hasFloorPlan();

    Grouping grouping();

    CommonApi.Media media(String cameraId);

    CommonApi.MediaUrl commonMediaUrl();

    CommonApi.Actions actions();

    CommonApi.PushNotifications pushes();

    CommonApi.FaceSearch faceSearch();

    CommonApi.Statistics statistics();

    /**
     * The annotation allows a null result, so callers must check it before use.
     */
    @Nullable
    public Camera cameraById(String id);

    AxxonClient realClient();
}
