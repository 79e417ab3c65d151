package com.pelrafen.an.util;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Map tiles from the OpenStreetMap tile server, 256 pixels square, in the usual zoom/x/y scheme.
 */
public class OpenStreetMapTileProvider extends UrlTileProvider {

    private static final int TILE_SIZE = 256;
    private static final int MAX_ZOOM = 19;
    private static final String URL_FORMAT = "https://tile.openstreetmap.org/%d/%d/%d.png";

    public OpenStreetMapTileProvider() {
        super(TILE_SIZE, TILE_SIZE);
    }

    /**
     * Returns null, meaning no tile, for coordinates outside the 2^zoom by 2^zoom grid or zoom
     * levels the server does not serve.
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        if (zoom < 0 || zoom > MAX_ZOOM) return null;
        int tiles = 1 << zoom;
        if (x < 0 || x >= tiles || y < 0 || y >= tiles) return null;
        try {
            return new URL(String.format(Locale.US, URL_FORMAT, zoom, x, y));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
