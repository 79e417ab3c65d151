// Stand-in for Google Maps (needs the Play services app and Google's servers): only what this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera changes on a Web Mercator map whose world is 256 dp wide at zoom 0.
 */
public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((p, w, h, d) -> new CameraPosition(p.target, clamp(p.zoom + 1)));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((p, w, h, d) -> new CameraPosition(p.target, clamp(p.zoom - 1)));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((p, w, h, d) -> new CameraPosition(latLng, p.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((p, w, h, d) -> new CameraPosition(latLng, clamp(zoom)));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding (pixels). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((p, w, h, d) -> {
            double south = mercatorY(bounds.southwest.latitude), north = mercatorY(bounds.northeast.latitude);
            double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double spanY = north - south;
            double freeW = Math.max(1, w - 2 * padding) / d, freeH = Math.max(1, h - 2 * padding) / d;
            double scale = Math.min(spanX > 0 ? freeW / (spanX * 256) : Double.MAX_VALUE,
                    spanY > 0 ? freeH / (spanY * 256) : Double.MAX_VALUE);
            float zoom = (float) (Math.log(scale) / Math.log(2));
            LatLng centre = new LatLng(latitude((south + north) / 2),
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            return new CameraPosition(centre, clamp(zoom));
        });
    }

    /** Mercator y of a latitude, in world widths. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY * 2 * Math.PI)) - Math.PI / 2);
    }

    private static float clamp(float zoom) {
        return Float.isNaN(zoom) ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
