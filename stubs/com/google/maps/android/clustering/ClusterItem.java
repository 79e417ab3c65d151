// Stand-in for the clustering of android-maps-utils (it draws on the stand-in Google map): only what this app calls.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
