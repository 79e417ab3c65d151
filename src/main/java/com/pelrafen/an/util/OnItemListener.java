/*
 * Callback for a click or long click on the item at a list position.
 */
package com.pelrafen.an.util;

public interface OnItemListener {
    void onClk(int pos);
    boolean onLongClick(int pos);
}
