/*
 * Draws white outlines on a scene image around objects whose bounds are given as fractions of the
 * image size. The list version feeds each result into the next call, so every rectangle lands on
 * the copy from the step before and the input bitmap itself is not drawn on.
 */
package com.pelrafen.an.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pelrafen.an.model.axxonnext.Bounds;

import java.util.List;

public class BitmapUtils {

    public static Bitmap curveObjectBounds(Bitmap sceneBitmap, List<Bounds> rectFs ) {
        // With an empty list, the input bitmap is returned as is, not copied.
        final Bitmap[] b = {sceneBitmap};
        for (int i=0; i< rectFs.size();i++){
            b[0] = curveObjectBounds(b[0], rectFs.get(i));
        }
        return b[0];
    }
    public static Bitmap curveObjectBounds(Bitmap sceneBitmap, Bounds rectF ) {
        // Canvas needs a mutable bitmap, so drawing happens on a mutable ARGB_8888 copy.
        sceneBitmap = sceneBitmap.copy(Bitmap.Config.ARGB_8888,true);
        Canvas canvas = new Canvas(sceneBitmap);

        // Fractions become pixels: left 0.25 on an 800-pixel-wide image gives 200.
        RectF boundsPrc = new RectF(
                rectF.left.floatValue()*sceneBitmap.getWidth(),
                rectF.top.floatValue()*sceneBitmap.getHeight(),
                rectF.right.floatValue()*sceneBitmap.getWidth(),
                rectF.bottom.floatValue()*sceneBitmap.getHeight()
        );

        // The stroke is a fiftieth of the shorter side: 600 by 400 gives 8 pixels.
        float lineSize = Math.min(sceneBitmap.getWidth(), sceneBitmap.getHeight())/50f;
        Paint alarmRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alarmRectPaint.setColor(Color.WHITE);
        alarmRectPaint.setStrokeWidth(lineSize);
        alarmRectPaint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(boundsPrc, alarmRectPaint);
        return sceneBitmap;
    }


}
