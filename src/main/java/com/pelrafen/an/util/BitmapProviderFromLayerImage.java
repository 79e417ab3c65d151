/*
 * Cuts one large bitmap into fixed-size tiles for the TileView library. getBitmap turns a tile's
 * column and row into a pixel region of the source and copies it into a new bitmap of tile size.
 * Tiles wholly past the image edge get a blank bitmap. The detail level's scale is read only for
 * logging, so tiles come from the full-size source at any zoom.
 */
package com.pelrafen.an.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import timber.log.Timber;

public class BitmapProviderFromLayerImage implements BitmapProvider {

    private final Bitmap bitmap;
    private final int bitmapHeight;
    private final int bitmapWidth;
    private final int tileHeight;
    private final int tileWidth;

    public BitmapProviderFromLayerImage(Bitmap bitmap, int bitmapWidth, int bitmapHeight, int tileWidth, int tileHeight) {
        this.bitmap = bitmap;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        // Tiles with no String data get null; the String is used as a format pattern for the
        // column and row in the log.
        if (!(tile.getData() instanceof String)) {
            return null;
        }
        Timber.d(String.format((String) tile.getData(), tile.getColumn(), tile.getRow()));

        int tileDstW = tile.getWidth();
        int tileDstH = tile.getHeight();
        float scale = tile.getDetailLevel().getScale();


        int bW = bitmap.getWidth();
        int bH = bitmap.getHeight();

        int row = tile.getRow();
        int col = tile.getColumn();

        int tileW = tileWidth;
        int tileH = tileHeight;
        // Counts whole tiles only, by integer division: width 250 with tile 100 gives 2.
        int colAll = bW / tileW;
        int rowAll = bH / tileH;
        // Last partial column: with width 250 and tile 100, col 2 gives 250 - 200 = 50 pixels.
        // Columns past the bitmap edge give zero or less and get a blank tile.
        int w = col < colAll ? tileW : bW - tileW * col;
        int h = row < rowAll ? tileH : bH - tileH * row;

        Bitmap scaled;
        if (w > 0 && h > 0) {
            scaled = getRegion(bitmap, tileW * col, tileH * row, w, h);
        } else {
            // The blank tile has the tile's display size, not tileWidth by tileHeight.
            scaled = Bitmap.createBitmap(tileDstW, tileDstH, Bitmap.Config.ARGB_4444);
        }
        Timber.d("scaled="+(scaled != null ? "ok" : "null") + " col=" + col + " row=" + row + " x="+(tileW*col) +" y="+(tileH * row) +" ["+tileDstW+","+tileDstH+"] w="+w + " h="+h+" scale="+scale);
        return scaled;
    }

    private Bitmap getRegion(Bitmap bitmap, int x, int y, int w, int h) {
        // The region is drawn at the top left of a full-size tile, so the rest of a partial edge
        // tile stays transparent.
        Bitmap scaledBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(Bitmap.createBitmap(bitmap, x, y, w, h), 0, 0, null);
        return scaledBitmap;
    }
}
