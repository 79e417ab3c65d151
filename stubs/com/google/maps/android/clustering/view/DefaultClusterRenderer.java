// Stand-in for the clustering of android-maps-utils (it draws on the stand-in Google map): only what this app calls.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts one marker on the map for each cluster that shouldRenderAsCluster accepts, else one marker
 * per item; subclasses dress the markers in onBeforeClusterRendered / onBeforeClusterItemRendered.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, Cluster<T>> clusterOfMarker = new HashMap<>();
    private final Map<Marker, T> itemOfMarker = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /** Groups of four or more are drawn as one cluster marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 3;
    }

    /**
     * Replaces the markers of the previous clustering with those of these clusters; an item shown
     * alone before and after keeps its marker (and so its info window).
     */
    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        Map<T, Marker> previous = new HashMap<>();
        for (Map.Entry<Marker, T> e : itemOfMarker.entrySet()) previous.put(e.getValue(), e.getKey());
        clusterManager.getClusterMarkerCollection().clear();
        clusterOfMarker.clear();
        itemOfMarker.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterOfMarker.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = previous.remove(item);
                    if (marker == null) {
                        MarkerOptions options = new MarkerOptions().position(item.getPosition())
                                .title(item.getTitle()).snippet(item.getSnippet());
                        onBeforeClusterItemRendered(item, options);
                        marker = clusterManager.getMarkerCollection().addMarker(options);
                    }
                    itemOfMarker.put(marker, item);
                }
            }
        }
        for (Marker marker : previous.values()) clusterManager.getMarkerCollection().remove(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterOfMarker.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemOfMarker.get(marker);
    }
}
