package com.pelrafen.an.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;

/**
 * View helpers that read values from the current theme.
 */
public class ViewUtil {

    /**
     * Resolves a colour attribute of the context's theme, following references to colour
     * resources; an attribute the theme does not set gives a transparent colour.
     */
    @ColorInt
    public static int getThemeColorByAttr(Context context, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }
}
