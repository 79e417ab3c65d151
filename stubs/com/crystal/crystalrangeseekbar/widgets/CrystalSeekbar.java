// Stand-in for the crystal range seekbar library (not served): only what this app calls, written from its callers.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

/** A bar with a single thumb. */
public class CrystalSeekbar extends ThumbBar {

    private OnSeekbarChangeListener listener;

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to the value and tells the listener. */
    public void setPosition(float value) {
        setValue(0, value);
        invalidate();
        notifyListener();
    }

    @Override
    void notifyListener() {
        if (listener != null) {
            listener.valueChanged(Math.round(values[0]));
        }
    }
}
