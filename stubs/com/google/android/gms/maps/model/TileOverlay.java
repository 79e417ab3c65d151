// Stand-in for Google Maps (needs the Play services app and Google's servers): only what this app calls.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A tile layer kept by its map (the stand-in map fetches and draws no tiles).
 */
public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileOverlayOptions options;

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public TileProvider getTileProvider() {
        return options.tileProvider;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }
}
