// Stand-in for the TextDrawable library (not served): only what this app calls, written from its callers.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round shape filled with a colour, with a text centred on it in white and an optional border
 * in a darker shade of the fill. It has no size of its own and fills its bounds.
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final int borderWidth;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color, int borderWidth) {
        super(new OvalShape());
        this.text = text;
        this.borderWidth = borderWidth;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        borderPaint.setColor(Color.HSVToColor(Color.alpha(color), hsv));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (borderWidth > 0) {
            RectF oval = new RectF(r);
            oval.inset(borderWidth / 2f, borderWidth / 2f);
            canvas.drawOval(oval, borderPaint);
        }
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    /** Builds round drawables; its config part (beginConfig ... endConfig) sets the border. */
    public static class Builder {
        private int borderWidth;

        public Builder beginConfig() {
            return this;
        }

        public Builder withBorder(int thickness) {
            borderWidth = thickness;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color, borderWidth);
        }
    }
}
