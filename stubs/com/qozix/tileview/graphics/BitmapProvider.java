// Stand-in for the TileView library (not served): only what this app calls, written from its callers.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/** Gives the picture of one tile; null leaves the tile empty. */
public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
