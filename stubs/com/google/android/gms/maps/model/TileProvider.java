// Stand-in for Google Maps (needs the Play services app and Google's servers): only what this app calls.
package com.google.android.gms.maps.model;

/**
 * Gives the image of one map tile (x, y at a zoom level); the stand-in map draws no tiles itself.
 */
public interface TileProvider {
    /** The answer for a tile that has no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
