// Stand-in for the clustering of android-maps-utils (it draws on the stand-in Google map): only what this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Items that sit close together at the current zoom; its position is their mean.
 */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
