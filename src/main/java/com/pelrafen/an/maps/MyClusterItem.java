/*
 * Adapts a Camera to the clustering library's ClusterItem, giving the position the item is
 * clustered at and exposing the camera and its view angle.
 */
package com.pelrafen.an.maps;

import com.pelrafen.an.model.Camera;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyClusterItem implements ClusterItem {
    final public Camera camera;
    final public LatLng position;

    public MyClusterItem(Camera camera) {
        this.camera = camera;
        // The position is copied from the camera's location once, at construction, so later
        // changes to the location do not move the item.
        this.position = new LatLng(camera.location.latitude, camera.location.longitude);
    }

    public Camera getCamera() {
        return camera;
    }

    public double getAngle() {
        return camera.location.angle;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return "title";
    }

    @Override
    public String getSnippet() {
        return "snippet";
    }
}
