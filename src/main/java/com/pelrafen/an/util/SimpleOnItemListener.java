/*
 * Empty OnItemListener to subclass when only one callback matters; long clicks return false.
 */
package com.pelrafen.an.util;

public class SimpleOnItemListener implements OnItemListener {
    @Override
    public void onClk(int pos) {

    }

    @Override
    public boolean onLongClick(int pos) {
        return false;
    }
}
