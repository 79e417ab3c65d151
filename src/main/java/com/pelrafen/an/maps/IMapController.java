/*
 * Defines the map operations a screen can use: bind a Google map and later unbind it, fit the
 * camera to one point, two points or a list of points, read the current camera position, and show
 * cameras as map items. The methods are meant to be called between bind and unbind.
 */
package com.pelrafen.an.maps;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pelrafen.an.model.Camera;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface IMapController {

    void bindMap(@NonNull Context context, @NonNull GoogleMap googleMap);

    void unbind();

    void clear();

    void adjustMap(@NonNull LatLng firstPosition,
                   @NonNull LatLng secondPosition);

    void adjustMap(@NonNull LatLng firstPosition,
                   @NonNull LatLng secondPosition,
                   boolean isAnimated);

    void adjustMap(@NonNull List<LatLng> positions);

    void adjustMap(@NonNull List<LatLng> positions, boolean isAnimated);

    void adjustMap(@NonNull LatLng position, float zoom);

    void adjustMap(@NonNull LatLng position);

    CameraPosition currentPosition();

    void showCameras(List<Camera> cameras);

}
