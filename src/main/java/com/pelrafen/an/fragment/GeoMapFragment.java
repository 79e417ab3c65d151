/*
 * Shows cameras that have valid coordinates as markers on a Google MapView and plays a small muted
 * live MJPEG preview when a marker is tapped. The map is bound only once it is ready and the
 * MapView has been laid out. If the view is already laid out inside the getMapAsync callback it is
 * bound at once. Otherwise the map is pushed into a BehaviorSubject and zipped with the layout
 * watcher. After binding, camera states are loaded and onMapReadyAfterDelay places the markers,
 * then either centres on a target camera and selects it, or fits all cameras. Tapping the preview
 * grows and fades it, then posts a ShowCameraEvent. Lifecycle callbacks are forwarded to the
 * MapView, and saved state carries its nested bundle, the zoom and the playing camera id.
 */
package com.pelrafen.an.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.events.ShowCameraEvent;
import com.pelrafen.an.maps.MapController;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.players.PlayerBase;
import com.pelrafen.an.util.players.PlayerLiveMJPEG;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.iconics.view.IconicsButton;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.utility.RxGlobalLayoutWatcher;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class GeoMapFragment extends BaseFragment implements MapController.MapInteractionInterface {
    /**
     * Key under which the MapView's own state bundle is nested inside the fragment's outState;
     * onCreateView reads it back and passes only that bundle to mapView.onCreate.
     */
    private static final String STATE_MAP_VIEW = "state_map_view";
    @BindView(R.id.btn_geo_map_zoom_in) IconicsButton btn_geo_map_zoom_in;
    @BindView(R.id.btn_geo_map_zoom_out) IconicsButton btn_geo_map_zoom_out;
    @BindView(R.id.empty_view) protected View emptyView;
    @BindView(R.id.message_no_coords) protected TextView emptyViewMessage;
    @BindView(R.id.map) protected MapView mapView;
    @BindView(R.id.cameraImage) public ImageView imageView;
    @BindView(R.id.camera_image_container) FrameLayout videoContainer;
    @BindView(R.id.geo_map_zoom_btns) View geo_map_zoom_btns;
    private String targetCameraId;
    /**
     * Camera to centre on and auto-select once markers exist. onCreate resolves it from saved
     * state first, and from the "CAMERA" argument only if that gave nothing.
     */
    private Camera targetCamera;
    /**
     * Zoom used when centring on targetCamera; starts at 17 and is replaced by "ARG_MAP_ZOOM" from
     * saved state when present.
     */
    private float mapZoom = 17;
    /**
     * Kept in a field so onPause can cancel an expand animation that is still running.
     */
    private AnimatorSet cameraMiniatureZoomAnimator;
    private RxPermissions rxPermissions;
    /**
     * Preview player for the tapped marker; set only in the stream-lookup success handler and
     * cleared by resetVideoView, so at most one exists at a time.
     */
    private PlayerBase player;
    /**
     * Pending stream lookup from onMarkerClick; disposing it in resetVideoView stops a late result
     * for an older marker from creating a player.
     */
    private Disposable videoStreamDisposable;
    private MapController mapController;
    /**
     * Polling period in milliseconds used by waitForMappointsShown for both the initial delay and
     * the interval.
     */
    private final int mapReadyWaiterInterval = 100;
    private PlayerBase.PlayerListener playerListener = new PlayerBase.SimplePlayerListener() {
        @Override
        public void onVideoStart(PlayerBase player) {
            Timber.d("onPlayerStart [%s]", player.getCameraName());
        }

        @Override
        public void onPlayerError(PlayerBase player, int errorCode, String message) {
            Timber.d("onPlayerError: [%s] [%d]", player.getCameraName(), errorCode);
            Toast.makeText(getContext(),
                    String.format(getContext().getString(R.string.errorPlayVideoFromCamera) + " %s",
                            player.getCameraName(), message),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSnapshotShown(PlayerBase player) {
            Timber.d("onSnapshotShown [%s]", player.getCameraName());
        }

        @Override
        public void onPlayerStop(PlayerBase player) {
            Timber.d("onPlayerStop [%s]", player.getCameraName());
        }
    };

    public GeoMapFragment() {
    }

    public static GeoMapFragment create() {
        GeoMapFragment fragment = new GeoMapFragment();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    /**
     * The camera id goes under "CAMERA", the same key onCreate reads from arguments and saved
     * state, so the map opens centred on that camera.
     */
    public static GeoMapFragment create(String cameraId) {
        GeoMapFragment fragment = new GeoMapFragment();
        Bundle arguments = new Bundle();
        arguments.putString("CAMERA", cameraId);
        fragment.setArguments(arguments);
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no client, mapController stays null; the other callbacks either return early on
        // App.hasClient or null-check the controller.
        if (!checkHasClient()) return;

        mapController = new MapController();

        // Saved state takes precedence: a camera found here leaves targetCamera non-null, so the
        // argument lookup below is skipped.
        if (savedInstanceState != null) {
            String cameraId = savedInstanceState.getString("CAMERA", null);
            if (cameraId != null)
                targetCamera = App.getClient().cameraById(cameraId);
            // Falls back to the current field value (17) when no zoom was saved.
            mapZoom = savedInstanceState.getFloat("ARG_MAP_ZOOM", mapZoom);
        }

        if (targetCamera == null && getArguments() != null) {
            String cameraId = getArguments().getString("CAMERA", null);
            if (cameraId != null)
                targetCamera = App.getClient().cameraById(cameraId);
        }

        rxPermissions = new RxPermissions(getActivity());
    }

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_geo_map, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // Views are bound but no map is set up without a client, so the fragment shows only the
        // inflated layout.
        if (!App.hasClient()) return rootView;

        // Emits once the MapView reaches a non-zero measured area, logging its size and mapping
        // each emission to true; the zip below uses it as the layout signal.
        Observable<Boolean> layoutObservable = RxGlobalLayoutWatcher.instance()
                .addGlobalLayoutWatch(mapView, new RxGlobalLayoutWatcher.Mission(RxGlobalLayoutWatcher.OBJECTIVE_NONZEROAREA))
                .flatMap(view -> {
                    Timber.d("RxGlobalLayoutWatcher measured: %dx%d", view.getMeasuredWidth(), view.getMeasuredHeight());
                    return Observable.just(true);
                });
        unsubscribeOnDestroyView(layoutObservable.subscribe());

        // The MapView receives only its nested bundle, not the whole fragment state; null on first
        // creation, which is also what makes withAdjustZoom true later.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(STATE_MAP_VIEW) : null;
        mapView.onCreate(mapViewSavedInstanceState);

        BehaviorSubject<GoogleMap> googleMapObservable = BehaviorSubject.create();
        // Exactly one of two paths binds the map: directly here when the view is already laid out,
        // or through googleMapObservable and the zip below.
        mapView.getMapAsync(googleMap -> {
            // MAP_TYPE_NONE draws no base map tiles.
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            // My-location and buildings are enabled only if both location permissions are granted;
            // on denial the map stays without them.
            rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setBuildingsEnabled(true);
                        }
                    });

            // Returning false lets the map's default my-location behaviour run after the
            // controller has been moved to the last known fix.
            googleMap.setOnMyLocationButtonClickListener(() -> {
                Location myLocation = getLocation();
                if (myLocation != null)
                    mapController.adjustMap(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                return false;
            });
            // When binding happens here, googleMapObservable never emits, so the zip below never
            // fires and the map is not bound twice.
            if (mapView != null && ViewCompat.isLaidOut(mapView)) {
                bindMapInternal(googleMap);
                onMapReadyAfterDelay(mapViewSavedInstanceState == null);
            } else
                googleMapObservable.onNext(googleMap);
        });
        // zip pairs the first map with the first layout emission, and take(1) limits binding to
        // once. Errors are swallowed, and the subscription is tied to the view's lifetime.
        unsubscribeOnDestroyView(Observable.zip(googleMapObservable, layoutObservable, (googleMap, laidOut) -> googleMap)
                .take(1)
                .subscribe(googleMap -> {
                    // Layout is checked again before binding; if it fails, only a log is written
                    // and the map stays unbound.
                    if (ViewCompat.isLaidOut(mapView)) {
                        bindMapInternal(googleMap);
                        onMapReadyAfterDelay(mapViewSavedInstanceState == null);
                    } else
                        Timber.wtf("ViewCompat.isLaidOut(mapView) == false");
                }, error -> {
                }));

        return rootView;
    }

    /**
     * Prefers the last GPS fix and falls back to the passive provider; returns null when there is
     * no LocationManager or neither has a fix. It is reached from the my-location button, which is
     * only enabled after the permissions were granted.
     */
    public Location getLocation() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
                return location;
            return lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!App.hasClient()) return;

        mapView.onResume();
        setupArrowButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!App.hasClient()) return;

        // AnimatorSet.cancel also calls onAnimationEnd, so a ShowCameraEvent is still posted if a
        // player exists.
        if (cameraMiniatureZoomAnimator != null && cameraMiniatureZoomAnimator.isStarted())
            cameraMiniatureZoomAnimator.cancel();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Null when onCreate returned early for lack of a client.
        if (mapController != null)
            mapController.unbind();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Starts the MapView's bundle as a copy of outState, fills it through the MapView, then
        // nests it under STATE_MAP_VIEW.
        Bundle mapViewSaveState = new Bundle(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle(STATE_MAP_VIEW, mapViewSaveState);
            if (mapController != null)
                outState.putFloat("ARG_MAP_ZOOM", mapController.getZoom());
        }
        // Saves the camera that is currently playing, not targetCamera; when nothing plays, null
        // is stored, so a restore falls back to the "CAMERA" argument.
        outState.putString("CAMERA", player != null ? player.getCameraId() : null);

        //this should be last
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Needs an attached context and throws without one. It registers this fragment for map and
     * marker clicks before loading camera states.
     */
    private void bindMapInternal(GoogleMap googleMap) {
        if (getContext() == null)
            throw new IllegalStateException("context == null");

        mapController.bindMap(getContext(), googleMap);
        mapController.setMapInteractionInterface(this);
        loadCamerasState();
    }

    @SuppressLint("CheckResult")
    private void loadCamerasState() {
        App.getClient().camerasState()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disp -> unsubscribeOnDestroyView(disp))
                .subscribe(cameraStates -> {
                    mapController.setCameraStates(cameraStates);
                    onMapReadyAfterDelay(true);
                }, Timber::e);
    }

    @SuppressLint("CheckResult")
    protected void onMapReadyAfterDelay(boolean withAdjustZoom) {
        if (!App.hasClient()) return;

        // blockingGet waits on the calling thread until cameras() completes.
        List<Camera> camerasWithCoordinates = App.getClient().cameras().filter(camera -> camera.location.validate()).toList().blockingGet();

        if (!camerasWithCoordinates.isEmpty()) {
            mapController.showCameras(camerasWithCoordinates);
            // A target camera always wins over fitting the bounds, whatever withAdjustZoom is.
            com.pelrafen.an.model.Location targetLocation = targetCamera != null ? targetCamera.location : null;
            if (targetLocation != null) {
                LatLng latLng = new LatLng(targetLocation.latitude, targetLocation.longitude);
                mapController.adjustMap(latLng, mapZoom);

                // Once the marker collection is non-empty, finds the marker at the target
                // position, starts its preview through onMarkerClick and opens its info window. If
                // no marker matches, map yields null, which RxJava turns into an error that is
                // logged.
                waitForMappointsShown().map(v -> mapController.getMarkerAtPosition(latLng))
                        .doOnSuccess(this::onMarkerClick)
                        .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                        .subscribe(Marker::showInfoWindow,
                                throwable -> Timber.e(throwable, "error on marker click"));
            } else if (withAdjustZoom) {
                // Collects the positions of every camera with a valid location for the bounds fit.
                List<LatLng> latLngs = App.getClient().cameras()
                        .map(camera -> camera.location)
                        .filter(location -> location.validate())
                        .map(location -> new LatLng(location.latitude, location.longitude))
                        .map(latLng -> new LatLng(latLng.latitude, latLng.longitude))
                        .toList()
                        .blockingGet();

                mapController.adjustMap(latLngs, false);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyViewMessage.setText(Html.fromHtml(getString(R.string.message_no_coords)));
            geo_map_zoom_btns.setVisibility(View.GONE);
        }
    }

    /**
     * Ticks every 100 ms after an initial 100 ms delay and checks markers on the main thread. It
     * emits the index of the first tick with markers (for example 2 if they appear by 300 ms) and
     * never emits if no marker appears.
     */
    private Maybe<Long> waitForMappointsShown() {
        return Observable.interval(mapReadyWaiterInterval, mapReadyWaiterInterval, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(v -> !mapController.getClusterManager().getMarkerCollection().getMarkers().isEmpty())
                .first(0l)
                .toMaybe();
    }

    /**
     * Hides the container, cancels any pending stream lookup, and stops and destroys the player,
     * so the next tap starts clean.
     */
    private void resetVideoView() {
        if (videoContainer != null)
            videoContainer.setVisibility(View.INVISIBLE);

        if (videoStreamDisposable != null)
            videoStreamDisposable.dispose();

        if (player != null) {
            player.stop();
            player.destroy();
            player = null;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        resetVideoView();
    }

    @SuppressLint("CheckResult")
    @Override
    public boolean onMarkerClick(Marker marker) {
        resetVideoView();

        // The "defaultShowLiveOnMap" preference defaults to true; when it is off, or the marker
        // maps to no camera, no preview starts.
        final boolean isLiveVisible = App.getInstance().getPreferences().load("defaultShowLiveOnMap", true);
        Camera camera = mapController.getEntityOfMarker(marker);
        // Returning false keeps the map's default marker handling, which centres the marker and
        // opens its info window.
        if (!isLiveVisible || camera == null)
            return false;

        // The container is shown before the stream arrives, and it stays empty if the lookup
        // fails.
        videoContainer.setVisibility(View.VISIBLE);
        // Takes the first stream whose info validates; firstOrError errors when there is none, and
        // the error is only logged.
        App.getClient().getVideoStreams(camera.id)
                .filter(appVideoStream -> appVideoStream.info.validate())
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    videoStreamDisposable = disposable;
                    compositeDisposable.add(disposable);
                })
                .subscribe(appVideoStream -> {
                    // The player is configured (scale, size, mute, listener) before init attaches
                    // it to the container; the stream and fps are then set before play.
                    player = new PlayerLiveMJPEG();
                    player.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    player.setVideoSize(App.getInstance().getImageWidthMulticam());
                    player.setMute(true);
                    player.setListener(playerListener);
                    player.init(videoContainer);
                    player.setTargetFps(App.getInstance().getFpsMulticam());
                    player.setVideoStream(appVideoStream, "");
                    player.play();
                }, error -> Timber.e("error get videostreams of camera [%s]",
                        camera.name));

        return false;
    }

    @OnClick(R.id.camera_image_container) public void onCameraImageContainerClick() {
        // The container grows from its current size to 90% of the fragment root while fading from
        // 1 to 0 over 1 s with acceleration; for a 1080x1920 root it ends at 972x1728.
        ValueAnimator widthAnimator = ValueAnimator.ofFloat((float) videoContainer.getWidth(),
                (float) getView().getWidth() * 0.9f);
        widthAnimator.addUpdateListener(valueAnimator -> {
            ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();
            layoutParams.width = Math.round((Float) valueAnimator.getAnimatedValue());
            videoContainer.setLayoutParams(layoutParams);
        });
        ValueAnimator heightAnimator = ValueAnimator.ofFloat((float) videoContainer.getHeight(),
                (float) getView().getHeight() * 0.9f);
        heightAnimator.addUpdateListener(valueAnimator -> {
            ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();
            layoutParams.height = Math.round((Float) valueAnimator.getAnimatedValue());
            videoContainer.setLayoutParams(layoutParams);
        });
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1f, 0f);
        alphaAnimator.addUpdateListener(valueAnimator -> videoContainer.setAlpha((Float) valueAnimator.getAnimatedValue()));
        cameraMiniatureZoomAnimator = new AnimatorSet();
        cameraMiniatureZoomAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Clicks, map input and marker callbacks are cut off so nothing can reset the
                // player mid-animation. The player is stopped but kept, so onAnimationEnd can
                // still read its camera id.
                videoContainer.setOnClickListener(null);
                videoContainer.setClickable(false);
                mapView.setEnabled(false);
                mapController.setMapInteractionInterface(null);
                if (player != null)
                    player.stop();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Opens the tapped camera in Live state; with no player (already reset), nothing
                // is posted.
                if (player != null)
                    postEvent(new ShowCameraEvent(player.getCameraId(), CameraViewState.Live, 0));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        cameraMiniatureZoomAnimator.setDuration(1000);
        cameraMiniatureZoomAnimator.playTogether(widthAnimator, heightAnimator, alphaAnimator);
        cameraMiniatureZoomAnimator.setInterpolator(new AccelerateInterpolator());
        cameraMiniatureZoomAnimator.start();
    }

    @OnClick(R.id.btn_geo_map_zoom_in) public void onMapBtnZoomInClick() {
        // No-op when onCreate returned early without a client.
        if (mapController != null) mapController.zoomIn();
    }

    @OnClick(R.id.btn_geo_map_zoom_out) public void onMapBtnZoomOutClick() {
        if (mapController != null) mapController.zoomOut();
    }
}
