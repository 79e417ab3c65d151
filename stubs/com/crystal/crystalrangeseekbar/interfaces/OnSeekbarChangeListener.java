// Stand-in for the crystal range seekbar library (not served): only what this app calls, written from its callers.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
