// Stand-in for the TileView library (not served): only what this app calls, written from its callers.
package com.qozix.tileview.detail;

/** A set of tiles cut at one scale of the full-size picture (1 = full size). */
public class DetailLevel {

    private final float scale;

    public DetailLevel(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }
}
