/*
 * Adds a 1-pixel gap on the left, right and bottom of every item. Items in the first grid row get
 * the configured space on top, and all others get 1.
 */
package com.pelrafen.an.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int columns;

    public SpacesItemDecoration(int space, int columns) {
        this.space = space;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = 1;
        outRect.right = 1;
        outRect.left = 1;
        // only items in the first row get the extra top space
        if (parent.getChildLayoutPosition(view) < columns) {
            // With columns 3, positions 0 to 2 get space and 3 onward get 1. NO_POSITION (-1) for
            // an item not yet laid out also falls here.
            outRect.top = space;
        } else {
            outRect.top = 1;
        }
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }
}
