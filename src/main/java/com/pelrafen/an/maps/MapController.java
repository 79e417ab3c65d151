/*
 * Wraps a Google map bound through bindMap, sets up marker clustering for camera items, and fits
 * the camera to points. While bound, marker clicks, info-window clicks and camera-idle events go
 * from the map to the ClusterManager. Clicks on single items are then passed to an optional
 * MapInteractionInterface. showCameras adds items both to the ClusterManager and to
 * myClusterItems, and that list is what getEntityOfMarker searches. unbind drops the map reference
 * and disposes registered subscriptions, so the next bindMap starts fresh.
 */
package com.pelrafen.an.maps;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelrafen.an.App;
import com.pelrafen.an.events.ShowCameraEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.OnlineState;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.OpenStreetMapTileProvider;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.Preconditions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.ClusterManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MapController implements IMapController {

    /**
     * Created anew on each bindMap and null before the first bind, which is why the item helpers
     * check it.
     */
    private ClusterManager<MyClusterItem> clusterManager;
    private OwnIconRenderer clusterRenderer;
    private MapInteractionInterface mapInteractionInterface;

    @NonNull
    private final CompositeDisposable subscriptionsToUnsubscribeOnUnbindView = new CompositeDisposable();
    @Nullable
    private volatile GoogleMap googleMap;

    /**
     * Mirrors the items added to clusterManager, so a marker can be traced back to its camera.
     */
    private ArrayList<MyClusterItem> myClusterItems = new ArrayList<>();

    @Override
    @CallSuper
    public void bindMap(@NonNull Context context, @NonNull GoogleMap map) {
        // A map that is still bound must be released with unbind first; binding twice without
        // unbind throws.
        if (googleMap != null) {
            throw new IllegalStateException("Previous mapController is not unbounded! previousView = " + googleMap);
        }

        clusterManager = new ClusterManager<>(context.getApplicationContext(), map);
        clusterRenderer = new OwnIconRenderer(context.getApplicationContext(), map, clusterManager);
        clusterManager.setRenderer(clusterRenderer);

        // The info window asks getEntityOfMarker which camera a marker belongs to, so it can load
        // that camera's snapshot.
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MarkerInfoWindowAdapter(context,
                marker ->
                        getEntityOfMarker(marker)));

        clusterManager.setOnClusterInfoWindowClickListener(cluster ->
                Timber.d("onClusterInfoWindowClick size=%d", cluster.getSize()));

        clusterManager.setOnClusterItemInfoWindowClickListener(item -> {
            Timber.d("onClusterItemInfoWindowClick %s", item.getCamera().name);
            Observable.just(true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(o -> {
                        final String cameraId = item.getCamera().id;
                        // Asks for the clicked camera to be opened in live view, starting at
                        // offset 0, posted on the main thread.
                        App.getEventBus().post(new ShowCameraEvent(cameraId, CameraViewState.Live, 0L));
                    })
                    .subscribe(o -> {
                    }, throwable -> {
                    });

        });
        clusterManager.setOnClusterClickListener(cluster -> {
            Timber.d("onClusterClick size=%d", cluster.getSize());
            // Zooms in 300 ms later on the main thread. Returning false lets the map's default
            // marker-click handling run first.
            Observable.timer(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> zoomIn());
            return false;
        });
        clusterManager.setOnClusterItemClickListener(item -> {
            Timber.d("onClusterItemClick %s", item.getCamera().name);
            if (mapInteractionInterface != null) {
                // The listener's return value decides whether the click is consumed. With no
                // listener set, false keeps the default behaviour.
                return mapInteractionInterface.onMarkerClick(getMarkerAtPosition(item.getPosition()));
            } else {
                return false;
            }
        });

        map.setOnMapClickListener(latLng -> {
            if (mapInteractionInterface != null) mapInteractionInterface.onMapClick(latLng);
        });

        // Routing these map callbacks through the ClusterManager and its MarkerManager is what
        // makes the cluster listeners above fire.
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);
        map.setInfoWindowAdapter(clusterManager.getMarkerManager());
        // Re-clusters after every pan or zoom, and that is also when newly added items first
        // appear.
        map.setOnCameraIdleListener(() -> clusterManager.cluster());

        // Assigned before configure(), because configure checks that the map is not null.
        googleMap = map;
        configure();
    }

    @Override
    public void unbind() {
        googleMap = null;
        // clear() disposes the current subscriptions but keeps the composite usable for later binds.
        subscriptionsToUnsubscribeOnUnbindView.clear();
    }

    /**
     * Registers one or more disposables to be disposed on the next unbind.
     */
    public final void unsubscribeOnUnbindView(@NonNull Disposable subscription, @NonNull Disposable... subscriptions) {
        subscriptionsToUnsubscribeOnUnbindView.add(subscription);
        for (final Disposable subscriptionToUnsubscribe : subscriptions) {
            subscriptionsToUnsubscribeOnUnbindView.add(subscriptionToUnsubscribe);
        }
    }

    @Nullable
    public GoogleMap map() {
        return googleMap;
    }

    private void configure() {
        Preconditions.checkNotNull(googleMap);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        // The stored index is used as an ordinal into MapSource.values(), so 0 selects Google and
        // 1 selects OSM.
        int index = App.getInstance().getPreferences().load("prefMapSourceIndex", Prefs.defaultMapSourceIndex);

        setUpMap(MapSource.values()[index]);

    }

    public void zoomIn() {
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    public void zoomOut() {
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    public float getZoom() {
        return googleMap.getCameraPosition().zoom;
    }

    private void setUpMap(MapSource mapSource) {
        switch (mapSource) {
            case Google:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case OSM:
            default:
                // MAP_TYPE_NONE hides the built-in base map, and the OpenStreetMap tiles are drawn
                // as an overlay at zIndex -10, beneath overlays with a higher zIndex. Sources
                // other than Google also end up here.
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                googleMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new OpenStreetMapTileProvider())
                        .zIndex(-10));
                break;
        }
    }

    @Override
    public void clear() {
        if (googleMap == null) {
            return;
        }
    }

    @Override
    public void adjustMap(@NonNull LatLng firstPosition,
                          @NonNull LatLng secondPosition) {
        adjustMap(firstPosition, secondPosition, true);
    }

    @Override
    public void adjustMap(@NonNull LatLng firstPosition,
                          @NonNull LatLng secondPosition,
                          boolean animated) {
        if (googleMap == null) {
            return;
        }

        Preconditions.checkNotNull(firstPosition);
        Preconditions.checkNotNull(secondPosition);
        final LatLngBounds.Builder boundBuilder = LatLngBounds.builder()
                .include(firstPosition)
                .include(secondPosition);

        if (animated) {
            // The bounds are fitted with 48 pixels of padding on each side, so markers at the
            // corners stay off the screen edge.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 48), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 48));
        }

    }

    @Override
    public void adjustMap(@NonNull List<LatLng> positions) {
        if (positions.isEmpty()) return;
        adjustMap(positions, true);
    }

    @Override
    public void adjustMap(@NonNull List<LatLng> positions, boolean isAnimated) {
        if (positions.isEmpty()) return;
        // The list is built on the calling thread, because fromIterable has no scheduler and
        // blockingGet waits for the result.
        List<Double> longitudes = Observable.fromIterable(positions)
                .map(latLng -> latLng.longitude)
                .toList()
                .blockingGet();
        List<Double> latitudes = Observable.fromIterable(positions)
                .map(latLng -> latLng.latitude)
                .toList()
                .blockingGet();
        Collections.sort(longitudes);
        Collections.sort(latitudes);

        // Sorting lets the two opposite corners be picked. For (10,20) and (30,5), latitudes sort
        // to [10,30] and longitudes to [5,20], giving the corners (30,5) and (10,20).
        adjustMap(new LatLng(latitudes.get(latitudes.size() - 1), longitudes.get(0)),
                new LatLng(latitudes.get(0), longitudes.get(longitudes.size() - 1)), isAnimated);
    }

    @Override
    public void adjustMap(@NonNull LatLng position, float zoom) {
        if (googleMap != null) {
            // Jumps straight to the given zoom with no animation.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        }
    }

    @Override
    public void adjustMap(@NonNull LatLng position) {
        if (googleMap != null) {
            // Animates the centre to the position and keeps the current zoom.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(position);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public CameraPosition currentPosition() {
        if (googleMap == null) {
            // With no bound map there is no camera to report.
            return null;
        }
        return googleMap.getCameraPosition();
    }

    @Override
    public void showCameras(List<Camera> cameras) {
        for (Camera camera : cameras) {
            // If no map has been bound, the items are dropped silently by addClusterItem.
            addClusterItem(new MyClusterItem(camera));
        }
    }

    private void addClusterItem(MyClusterItem clusterItem) {
        if (clusterManager != null) {
            clusterManager.addItem(clusterItem);
            myClusterItems.add(clusterItem);
        }
    }

    private void removeAllClusterItems() {
        for (MyClusterItem clusterItem : myClusterItems) {
            clusterManager.removeItem(clusterItem);
        }
        myClusterItems.clear();
    }

    /**
     * Finds the camera whose item has the marker's exact position and whose name equals the
     * marker's title. Both must match, because several cameras can share one location. Returns
     * null if there is no match or the marker is null.
     */
    public Camera getEntityOfMarker(Marker marker) {
        Camera camera = null;
        if (myClusterItems != null && marker != null) {
            for (MyClusterItem entityByMarker : myClusterItems) {
                if (entityByMarker.getPosition().equals(marker.getPosition())) {
                    if (entityByMarker.getCamera().name.equals(marker.getTitle())) {
                        camera = entityByMarker.getCamera();
                        break;
                    }
                }
            }
            return camera;
        } else {
            return null;
        }
    }

    /**
     * Only the single-item marker collection is searched, so cluster markers are never returned.
     * The first marker at exactly this position wins, and null means none was found.
     */
    public Marker getMarkerAtPosition(LatLng position) {
        Collection<Marker> markers = getClusterManager().getMarkerCollection().getMarkers();
        for (Marker marker : markers) {
            if (marker.getPosition().equals(position)) {
                return marker;
            }
        }
        return null;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setMapInteractionInterface(MapInteractionInterface mapInteractionInterface) {
        this.mapInteractionInterface = mapInteractionInterface;
    }


    public interface MapInteractionInterface {

        void onMapClick(LatLng latLng);

        boolean onMarkerClick(Marker marker);

    }

    /**
     * Clears the cluster items and myClusterItems, so marker lookups only find cameras shown again.
     */
    public void setCameraStates(Map<String, OnlineState> cameraStates) {
        if (clusterRenderer != null) {
            // The renderer gets the new states before the items are removed.
            clusterRenderer.setCameraStates(cameraStates);
        }

        if (googleMap != null) {
            clear();
        }

        if (clusterManager != null) {
            clusterManager.clearItems();
            myClusterItems.clear();
        }
    }
}
