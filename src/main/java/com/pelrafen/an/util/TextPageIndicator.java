package com.pelrafen.an.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text form of a page indicator, for pagers with too many pages for dots. It is placed next to
 * the dot indicator in the layouts.
 */
public class TextPageIndicator extends AppCompatTextView {

    public TextPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
