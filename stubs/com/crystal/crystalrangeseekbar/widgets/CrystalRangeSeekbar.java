// Stand-in for the crystal range seekbar library (not served): only what this app calls, written from its callers.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/** A bar with a minimum and a maximum thumb. */
public class CrystalRangeSeekbar extends ThumbBar {

    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 2);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxStartValue(float value) {
        maxStartValue = value;
    }

    /** The least distance kept between the two thumbs. */
    public void setGap(float gap) {
        this.gap = gap;
    }

    @Override
    void notifyListener() {
        if (listener != null) {
            listener.valueChanged(Math.round(values[0]), Math.round(values[1]));
        }
    }
}
