// Stand-in for the TileView library (not served): only what this app calls, written from its callers.
package com.qozix.tileview.tiles;

import com.qozix.tileview.detail.DetailLevel;

/** One tile of a detail level: its column and row, its size in pixels and the level's data. */
public class Tile {

    private final int column;
    private final int row;
    private final int width;
    private final int height;
    private final Object data;
    private final DetailLevel detailLevel;

    public Tile(int column, int row, int width, int height, Object data, DetailLevel detailLevel) {
        this.column = column;
        this.row = row;
        this.width = width;
        this.height = height;
        this.data = data;
        this.detailLevel = detailLevel;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Object getData() {
        return data;
    }

    public DetailLevel getDetailLevel() {
        return detailLevel;
    }
}
